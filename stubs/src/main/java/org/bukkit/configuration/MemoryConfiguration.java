// Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration (the real paper-api is not on Maven Central).
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    protected MemoryConfiguration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(MemoryConfiguration defaults) {
        // Accepts null, unlike Bukkit, which throws.
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
