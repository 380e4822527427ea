/*
 * Starts the program through UnixLauncher: main sets two system properties, then hands fixed
 * strings, a settings table built by getProperties, and the command-line arguments to
 * UnixLauncher.start.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Pelnovia {

    /**
     * The private constructor keeps the class from being instantiated, leaving only the static
     * entry point.
     */
    private Pelnovia() {
    }

    public static void main(String[] args) {
        // Both properties are set before start runs, so they are already in place when it is
        // called.
        System.setProperty("install4j.launcherId", "4");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("Pelnovia", "launch", "e5bf2da3", getProperties(), args);
    }

    // Launcher settings for the install4j runtime, keyed by numeric option ids
    private static Properties getProperties() {
        // Each call builds a new Properties instance.
        Properties properties = new Properties();
        properties.setProperty("10005", "1");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "0");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // The only key that is not numeric; its value matches the name passed to start.
        properties.setProperty("executablePath", "Pelnovia");
        return properties;
    }
}
