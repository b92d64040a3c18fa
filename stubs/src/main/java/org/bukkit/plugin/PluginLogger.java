// Stand-in for Paper's org.bukkit.plugin.PluginLogger: a plugin's java.util.logging logger, its lines prefixed
// "[NAME] " and passed to log4j's root logger (SEVERE→ERROR, WARNING→WARN, INFO→INFO, lower→DEBUG).
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.host.StandInServer;

public class PluginLogger extends Logger {
    private final String pluginName;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // A plugin.yml prefix is ignored here; Bukkit uses it when set.
        pluginName = "[" + context.getName() + "] ";
        setUseParentHandlers(false);
        addHandler(new StandInServer.Log4jHandler());
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }
}
