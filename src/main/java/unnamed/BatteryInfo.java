package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Battery readings without a Context, taken from the output of "dumpsys battery". Each getter
 * returns -1 when the value cannot be read.
 */
public final class BatteryInfo {

    private BatteryInfo() {
    }

    /**
     * Temperature in whole degrees Celsius (dumpsys reports tenths: 300 gives 30).
     */
    public static int getBatteryTemperature() {
        int tenths = readInt("temperature");
        return tenths == -1 ? -1 : tenths / 10;
    }

    /**
     * Voltage in units of 10 mV (dumpsys reports mV: 4250 gives 425).
     */
    public static int getBatteryVoltage() {
        int millivolts = readInt("voltage");
        return millivolts == -1 ? -1 : millivolts / 10;
    }

    /**
     * BatteryManager status code: 2 charging, 3 discharging, 4 not charging, 5 full.
     */
    public static int getBatteryStatus() {
        return readInt("status");
    }

    private static int readInt(String key) {
        String value = readBattery().get(key);
        if (value == null) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The "key: value" lines of "dumpsys battery", keys as printed (e.g. "AC powered",
     * "voltage"). Empty when the command cannot run.
     */
    static Map<String, String> readBattery() {
        Map<String, String> values = new HashMap<String, String>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"dumpsys", "battery"});
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (key.length() > 0 && value.length() > 0) values.put(key, value);
                }
            } finally {
                reader.close();
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) process.destroy();
        }
        return values;
    }
}
