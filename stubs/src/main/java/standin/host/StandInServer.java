// Stand-in host runner (not part of Paper's API): the Server and PluginManager the plugins see: commands from
// plugin.yml and the built-ins, the console and RCON senders, event registration and dispatch.
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Server and PluginManager that plugins call. Player queries go to the host's Players, plugin
 * commands come from plugin.yml, and events use Bukkit's HandlerList. Far fewer vanilla commands
 * exist here than on a real server.
 */
public final class StandInServer implements Server, PluginManager {
    static final List<String> BUILT_INS = List.of("op", "deop", "say", "list", "stop");
    private static final org.apache.logging.log4j.Logger LOG = LogManager.getRootLogger();
    private final Host host;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginCommand> commands = new CopyOnWriteArrayList<>();
    private final Console console = new Console();
    private final Rcon rcon = new Rcon();
    private final Logger logger = Logger.getAnonymousLogger();

    StandInServer(Host host) {
        this.host = host;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Log4jHandler());
    }

    StandInScheduler scheduler() { return scheduler; }
    RemoteConsoleCommandSender rcon() { return rcon; }
    List<PluginCommand> commands() { return commands; }

    // ---- Server ----

    @Override public String getName() { return "Paper"; }
    /**
     * Name, version, online mode and player limit are fixed values here; a real server reports its
     * own build and takes online mode and the player limit from its settings.
     */
    @Override public String getVersion() { return "1.21.4-stand-in (MC: 1.21.4)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return host.players().online(); }
    @Override public Player getPlayerExact(String name) { return host.players().exact(name); }
    @Override @Deprecated public OfflinePlayer getOfflinePlayer(String name) { return host.players().offline(name); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return host.players().createInventory(owner, size, title);
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        String label = name.toLowerCase(Locale.ENGLISH);
        for (PluginCommand c : commands) {
            String prefix = c.getPlugin().getName().toLowerCase(Locale.ENGLISH) + ":";
            String bare = label.startsWith(prefix) ? label.substring(prefix.length()) : label;
            if (c.getName().equals(bare) || c.getAliases().contains(bare)) return c;
        }
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous Command Dispatched Async: " + commandLine + "!");
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ENGLISH);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = getPluginCommand(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (CommandException ex) {
                LOG.error(ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        String builtIn = label.startsWith("minecraft:") ? label.substring(10) : label;
        // Only these five vanilla commands exist. Each is handled by plain string checks, so usage
        // errors give a short "Usage:" line rather than the vanilla command parser's messages, and
        // any other non-plugin label is unknown.
        if (!BUILT_INS.contains(builtIn)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + builtIn)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        String rest = String.join(" ", args).strip();
        if (rest.isEmpty() && !builtIn.equals("list") && !builtIn.equals("stop")) {
            sender.sendMessage("Usage: /" + builtIn + (builtIn.equals("say") ? " <message>" : " <player>"));
            return true;
        }
        switch (builtIn) {
            case "op", "deop" -> {
                host.players().setOp(args[0], builtIn.equals("op"));
                sender.sendMessage("Made " + args[0] + (builtIn.equals("op") ? " a server operator" : " no longer a server operator"));
            }
            case "say" -> {
                String line = "[" + (sender instanceof ConsoleCommandSender ? "Server" : sender.getName()) + "] " + rest;
                host.log(line);
                host.players().broadcast(line);
            }
            case "list" -> {
                List<String> names = getOnlinePlayers().stream().map(Player::getName).toList();
                sender.sendMessage("There are " + names.size() + " of a max of " + getMaxPlayers() + " players online: "
                        + String.join(", ", names));
            }
            default -> host.requestStop();
        }
        return true;
    }

    // ---- PluginManager ----

    void addPlugin(Plugin plugin) { plugins.add(plugin); }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        if (commands.stream().noneMatch(c -> c.getPlugin() == plugin)) {
            for (Command c : PluginCommandYamlParser.parse(plugin)) commands.add((PluginCommand) c);
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(true);
        } catch (Throwable ex) {
            LOG.error("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(false);
        } catch (Throwable ex) {
            LOG.error("Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // Only the plugin's tasks and listeners are released here; Bukkit's plugin manager also
        // unregisters the plugin's services and plugin-message channels when disabling it.
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                LOG.error(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<?> type = params[0];
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                try {
                    if (type.isInstance(event)) method.invoke(l, event); // only events of the parameter's type
                } catch (ReflectiveOperationException ex) {
                    throw new EventException(ex instanceof InvocationTargetException t ? t.getCause() : ex);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class in the type's ancestry that declares a static getHandlerList(). */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ex) {
                // try the superclass
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException("Cannot get the handler list of " + c.getName() + ": " + ex);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !isPrimaryThread() && scheduler.isRunning()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                LOG.error("Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex instanceof EventException ? ex.getCause() : ex);
            }
        }
    }

    // ---- senders and logging ----

    /** The console and RCON: every permission; what they are told is plain text (§ codes stripped). */
    private abstract static class ServerSender implements CommandSender {
        abstract void tell(String text);

        @Override public void sendMessage(String message) { tell(message.replaceAll("§.", "")); }
        @Override public void sendMessage(Component message) { tell(PlainTextComponentSerializer.plainText().serialize(message)); }
        @Override @Deprecated public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
        /**
         * Any permission is granted here; on a real server the console is an operator, but a
         * registered permission whose default is false still reports false.
         */
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
        /**
         * Ignored in this stub; CraftBukkit's console sender throws UnsupportedOperationException
         * when its operator status is changed.
         */
        @Override public void setOp(boolean value) { }
    }

    private final class Console extends ServerSender implements ConsoleCommandSender {
        @Override void tell(String text) { LOG.info(text); }
        @Override public String getName() { return "CONSOLE"; }
    }

    private final class Rcon extends ServerSender implements RemoteConsoleCommandSender {
        @Override void tell(String text) { for (String line : text.split("\n")) host.print("[to Rcon] " + line); }
        @Override public String getName() { return "Rcon"; }
    }

    /** Passes java.util.logging records to log4j's root logger: SEVERE→ERROR, WARNING→WARN, INFO→INFO, lower→DEBUG. */
    public static final class Log4jHandler extends Handler {
        private static final SimpleFormatter FORMAT = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            int v = record.getLevel().intValue();
            Level level = v >= 1000 ? Level.ERROR : v >= 900 ? Level.WARN : v >= 800 ? Level.INFO : Level.DEBUG;
            LOG.log(level, FORMAT.formatMessage(record), record.getThrown());
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
