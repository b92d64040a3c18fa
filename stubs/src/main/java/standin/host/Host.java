// Stand-in host runner (not part of Paper's API): starts like a Paper server, loads the plugin jars
// in <server folder>/plugins, and reads console and player lines from standard input (HOST.md section 2).
// Also used in-process by the plugin's tests: new Host(folder), start(), load(..) or loadPlugins(), line(..), stop().
package standin.host;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Host {
    private static final org.apache.logging.log4j.Logger LOG = LogManager.getRootLogger();
    private final File folder;
    private final StandInServer server;
    private final Players players;
    private final List<String> transcript = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<PluginLoader> loaders = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final AbstractAppender appender = new AbstractAppender("StandInTranscript", null, null, true, Property.EMPTY_ARRAY) {
        @Override public void append(LogEvent event) { record(event.getMessage().getFormattedMessage()); }
    };
    private volatile boolean started;
    private volatile boolean stopping;
    private boolean inLine;
    private boolean stopRequested;

    public Host(File folder) {
        this.folder = folder;
        this.server = new StandInServer(this);
        this.players = new PlayerWorld(this);
    }

    public static void main(String[] args) throws InterruptedException {
        Host host = new Host(new File(args.length > 0 ? args[0] : "."));
        host.start();
        host.loadPlugins();
        host.log("Done! For help, type \"help\"");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; !host.stopping && (line = in.readLine()) != null; ) host.line(line);
            } catch (IOException ignored) {
                // end of input
            }
            host.stop();
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        host.stopped.await();
        System.exit(0);
    }

    /** The server folder. */
    public File folder() { return folder; }

    /** The running server (Bukkit.getServer() gives the same one). */
    public Server server() { return server; }

    /** The players' side. */
    public Players players() { return players; }

    /** Prints a line to standard output and the transcript, not through log4j (e.g. "[to Alex] hi"). */
    public void print(String line) {
        synchronized (transcript) {
            System.out.println(line);
            record(line);
        }
    }

    /** A console line at INFO through log4j's root logger (e.g. "Alex joined the game"). */
    public void log(String message) { LOG.info(message); }

    private void record(String line) {
        synchronized (transcript) {
            transcript.add(line);
            transcript.notifyAll();
        }
    }

    /** Every console line logged through log4j and every print(..) line so far, in order. */
    public List<String> transcript() {
        synchronized (transcript) {
            return List.copyOf(transcript);
        }
    }

    /** Waits until some transcript line (one already there, or a later one) matches; false on timeout. */
    public boolean await(Predicate<String> line, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (transcript) {
            for (int checked = 0; ; ) {
                for (; checked < transcript.size(); checked++) if (line.test(transcript.get(checked))) return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    transcript.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Starts the server: Bukkit's server, the main thread, the transcript. No plugins yet, no standard input. */
    public void start() {
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(appender);
        Bukkit.setServer(server);
        server.scheduler().start();
        started = true;
        log("Starting stand-in server");
    }

    /** Runs the task on the main thread, waits for it and returns its result (its exception is rethrown). */
    public <T> T onMain(Callable<T> task) {
        StandInScheduler scheduler = server.scheduler();
        try {
            if (scheduler.isMainThread()) return task.call();
            if (!scheduler.isRunning()) throw new IllegalStateException("The stand-in server is not running");
            FutureTask<T> future = new FutureTask<>(task);
            scheduler.execute(future);
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the plugin whose plugin.yml and classes that class loader has, then enables it. */
    public Plugin load(ClassLoader loader) {
        JavaPlugin plugin = onMain(() -> create(loader));
        onMain(Executors.callable(() -> server.enablePlugin(plugin)));
        return plugin;
    }

    /** Loads every *.jar in <folder>/plugins, each after the plugins it depends on, then enables them in that order. */
    public void loadPlugins() {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        Arrays.sort(jars, Comparator.comparing(File::getName));
        List<PluginLoader> pending = new ArrayList<>();
        for (File jar : jars) {
            try {
                PluginLoader loader = new PluginLoader(jar);
                loaders.add(loader);
                try (InputStream in = resource(loader, "plugin.yml")) {
                    if (in == null) throw new IllegalArgumentException("No plugin.yml found");
                    loader.description = new PluginDescriptionFile(in);
                }
                pending.add(loader);
            } catch (Exception ex) {
                LOG.error("Could not load 'plugins/" + jar.getName() + "' in folder 'plugins'", ex);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        while (!pending.isEmpty()) {
            // As on Paper: a plugin comes after those in its depend and softdepend lists (a cycle takes the first).
            Set<String> waiting = new HashSet<>();
            pending.forEach(l -> waiting.add(l.description.getName()));
            // Only plugins still pending hold a plugin back, so one whose depend names a plugin
            // that is absent or failed still loads here. Paper instead refuses to load it,
            // reporting an unknown dependency.
            PluginLoader next = pending.stream().filter(l -> Collections.disjoint(waiting, l.description.getDepend())
                    && Collections.disjoint(waiting, l.description.getSoftDepend())).findFirst().orElse(pending.get(0));
            pending.remove(next);
            try {
                loaded.add(onMain(() -> create(next)));
            } catch (Exception ex) {
                LOG.error("Could not load plugin '" + next.description.getName() + "' in folder 'plugins'", ex);
            }
        }
        // Every plugin is enabled here in load order, whatever its plugin.yml load key says. Paper
        // enables the STARTUP ones before the worlds load and the rest after.
        onMain(Executors.callable(() -> loaded.forEach(server::enablePlugin)));
    }

    /** A plugin jar's class loader: the server's classes, its own, then (as on Paper) the other plugin jars'. */
    private final class PluginLoader extends URLClassLoader {
        private PluginDescriptionFile description;

        PluginLoader(File jar) throws MalformedURLException {
            super(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String className) throws ClassNotFoundException {
            try {
                return own(className);
            } catch (ClassNotFoundException notHere) {
                for (PluginLoader other : loaders) {
                    try {
                        if (other != this) return other.own(className);
                    } catch (ClassNotFoundException ignored) {
                        // not in that jar either
                    }
                }
                throw notHere;
            }
        }

        /** A class of this jar, defined once whichever plugin asks for it first. */
        private Class<?> own(String className) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(className)) {
                Class<?> found = findLoadedClass(className);
                return found != null ? found : super.findClass(className);
            }
        }
    }

    /** A plugin's resource: from its jar (not the jar's parent loaders), or from the class loader it was loaded from in-process. */
    public static InputStream resource(ClassLoader loader, String name) {
        try {
            URL url = loader instanceof URLClassLoader jar ? jar.findResource(name) : loader.getResource(name);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    private JavaPlugin create(ClassLoader loader) throws Exception {
        byte[] yml;
        try (InputStream in = resource(loader, "plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml found");
            yml = in.readAllBytes();
        }
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        if (new Yaml().load(new ByteArrayInputStream(yml)) instanceof Map<?, ?> root && root.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, spec) -> {
                if (!(spec instanceof Map<?, ?> m) || m.get("default") == null) return;
                // As Paper reads a permission's default: op, not op, true or false.
                String v = m.get("default").toString().toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
                v = v.equals("true") || v.equals("false") ? v : v.startsWith("!") || v.startsWith("not") ? "not op" : "op";
                permissionDefaults.put(name.toString().toLowerCase(Locale.ROOT), v);
            });
        }
        LOG.info("[" + description.getName() + "] Loading " + description.getFullName());
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(new File(folder, "plugins"), description.getName()), loader);
        server.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** plugin.yml's default for a permission: "op" (also for unknown ones), "true", "false" or "not op". */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op");
    }

    /** Runs one input line on the main thread and returns when it is done; "stop" stops the server. */
    public void line(String line) {
        String text = line.stripLeading();
        if (text.isEmpty() || stopping) return;
        onMain(Executors.callable(() -> {
            inLine = true;
            try {
                handle(text);
            } catch (RuntimeException ex) {
                LOG.error("Error while running '" + text + "'", ex);
            } finally {
                inLine = false;
            }
        }));
        if (stopRequested) stop();
    }

    private void handle(String text) {
        int space = text.indexOf(' ');
        if (text.startsWith("@")) {
            players.act(text.substring(1, space < 0 ? text.length() : space), space < 0 ? "" : text.substring(space + 1).stripLeading());
            return;
        }
        boolean rcon = text.startsWith("rcon ");
        CommandSender sender = rcon ? server.rcon() : server.getConsoleSender();
        String command = rcon ? text.substring(5).stripLeading() : text;
        ServerCommandEvent event = rcon ? new RemoteServerCommandEvent(sender, command) : new ServerCommandEvent(sender, command);
        server.callEvent(event);
        if (!event.isCancelled()) server.dispatchCommand(sender, event.getCommand());
    }

    /** The built-in stop: at the end of the current input line, or else at once on its own thread. */
    void requestStop() {
        if (inLine && server.scheduler().isMainThread()) stopRequested = true;
        else new Thread(this::stop, "Stand-in stop").start();
    }

    /** Disables the plugins and stops the main thread and the scheduler; a new Host may be started afterwards. */
    public void stop() {
        synchronized (this) {
            if (!started || stopping) return;
            stopping = true;
        }
        log("Stopping server");
        try {
            onMain(Executors.callable(() -> {
                Plugin[] plugins = server.getPlugins();
                for (int i = plugins.length - 1; i >= 0; i--) server.disablePlugin(plugins[i]);
            }));
        } catch (RuntimeException ex) {
            LOG.error("Error while disabling plugins", ex);
        }
        server.scheduler().stop();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) { }
        }
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).removeAppender(appender);
        appender.stop();
        stopped.countDown();
    }

    /** Every command name the sender may use, plugin ones also as "plugin:name", and their aliases. */
    public List<String> commandNames(CommandSender sender) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : StandInServer.BUILT_INS) if (sender.hasPermission("minecraft.command." + name)) names.add(name);
        for (PluginCommand command : server.commands()) {
            if (!command.testPermissionSilent(sender)) continue;
            String prefix = command.getPlugin().getName().toLowerCase(Locale.ENGLISH) + ":";
            List<String> all = new ArrayList<>(List.of(command.getName()));
            all.addAll(command.getAliases());
            for (String name : all) names.addAll(List.of(name, prefix + name));
        }
        return new ArrayList<>(names);
    }

    /** Completions for a partly typed command line, without its leading slash. */
    public List<String> tabComplete(CommandSender sender, String text) {
        int space = text.indexOf(' ');
        if (space < 0) {
            String typed = text.toLowerCase(Locale.ENGLISH);
            // A player's client completes from the commands it was sent, after PlayerCommandSendEvent.
            List<String> names = sender instanceof HostPlayer p ? p.commands : commandNames(sender);
            return names.stream().filter(n -> n.startsWith(typed)).toList();
        }
        String label = text.substring(0, space).toLowerCase(Locale.ENGLISH);
        String[] args = text.substring(space + 1).split(" ", -1);
        PluginCommand command = server.getPluginCommand(label);
        if (command != null) {
            try {
                return command.testPermissionSilent(sender) ? command.tabComplete(sender, label, args) : List.of();
            } catch (CommandException ex) {
                LOG.error(ex.getMessage(), ex.getCause());
                return List.of();
            }
        }
        String builtIn = label.startsWith("minecraft:") ? label.substring(10) : label;
        if (!StandInServer.BUILT_INS.contains(builtIn) || !sender.hasPermission("minecraft.command." + builtIn)) return List.of();
        // A built-in command only ever completes its last argument with online player names.
        // Paper's vanilla commands also suggest their own keywords and values.
        String last = args[args.length - 1].toLowerCase(Locale.ENGLISH);
        return players.online().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(last)).toList();
    }
}
