// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions (the real paper-api is not on Maven Central).
package org.bukkit.configuration.file;

import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = List.of();

    protected FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The header lines written above the values. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : List.copyOf(value);
        return this;
    }

    /** The header as one string, lines joined with '\n'; null when there is none. */
    @Deprecated
    public String header() {
        return header.isEmpty() ? null : String.join("\n", header);
    }

    /** Sets the header from one string, split into lines on '\n'. */
    @Deprecated
    public FileConfigurationOptions header(String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\n")));
    }
}
