// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions (the real paper-api is not on Maven Central).
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> value) {
        super.setHeader(value);
        return this;
    }

    @Override
    @Deprecated
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
