// Stand-in for Paper's org.bukkit.configuration.ConfigurationOptions (the real paper-api is not on Maven Central).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
