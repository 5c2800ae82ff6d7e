package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class BuildPropReader {
    public static String path = "/system/build.prop";

    // Reads the value of a property from the build.prop file
    private static String findProperty(String key) {
        String value = "";
        File file = new File(BuildPropReader.path);
        // Read the file
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            String line;
            /* Check all the lines in a system property file to find (key)
               Also make sure that the (key) found is in the start of the line */
            while (in.available() > 0) {
                line = in.readLine();
                // Prefix match, so "ro.build" also matches a line starting "ro.build.id"; the
                // first matching line wins.
                if (!line.startsWith(key)) continue;
                // Extract the value from the file
                int start = line.indexOf("=") + 1;
                value = line.substring(start);
                in.close();
                return value;
            }
            in.close();
        }
        catch (Exception e) {e.printStackTrace();}
        // Empty string when the key is absent or the file cannot be read.
        return value;// Returns the value of the build property
    }

    public static String getProperty(String key) { return findProperty(key); }
}
