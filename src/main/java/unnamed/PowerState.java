package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Device state checks without a Context: whether a charger is connected (from "dumpsys battery")
 * and whether su grants root.
 */
public final class PowerState {

    private static final String[] POWER_SOURCES = {"AC powered", "USB powered", "Wireless powered"};

    private PowerState() {
    }

    /**
     * True when any power source (AC, USB or wireless) is connected.
     */
    public static boolean isPluggedIn() {
        Map<String, String> battery = BatteryInfo.readBattery();
        for (String source : POWER_SOURCES) {
            if ("true".equalsIgnoreCase(battery.get(source))) return true;
        }
        return false;
    }

    /**
     * Starts su with only "exit" as its script; root is granted when it exits with 0.
     */
    public static boolean isRooted() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            try {
                os.write("exit\n".getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
