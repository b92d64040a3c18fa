// Stand-in host runner (not part of Paper's API): the BukkitScheduler, with the main thread ("Server thread")
// ticking 20 times a second to run sync tasks and the host's jobs, and async tasks on a cached daemon thread pool.
package standin.host;

import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A BukkitScheduler with sync tasks run on the "Server thread" tick loop and async tasks on a
 * thread pool. Unlike CraftBukkit, which hands async tasks to its pool from the main thread's
 * tick, async delays and periods here are timed by the wall clock (ticks × 50 ms) on a separate
 * timer thread, so a busy or stalled main thread does not hold them back.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Stand-in Timer - "));
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Craft Scheduler Thread - "));
    private final Thread main = Thread.ofPlatform().daemon().name("Server thread").unstarted(this::loop);
    private volatile boolean running;
    private volatile long tick;

    private static ThreadFactory daemon(String name) { return Thread.ofPlatform().daemon().name(name, 1).factory(); }

    void start() {
        running = true;
        main.start();
    }

    /** Stops the main thread (after the job it is running) and the async pool; queued jobs are cancelled. */
    void stop() {
        running = false;
        jobs.add(() -> { });
        try {
            if (!isMainThread()) main.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        pool.shutdown();
        drain();
    }

    boolean isRunning() { return running; }
    boolean isMainThread() { return Thread.currentThread() == main; }

    /** Runs a job on the main thread as soon as it is free (not waiting for the next tick). */
    void execute(Runnable job) { jobs.add(job); }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick++;
                for (Task t : tasks.values()) if (running && t.sync && t.nextTick <= tick) t.run();
                next = Math.max(next + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
                continue;
            }
            try {
                Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException ignored) {
                // keep ticking until stopped
            } catch (Throwable ex) {
                LogManager.getRootLogger().error("Exception on the main thread", ex);
            }
        }
        drain();
    }

    private void drain() {
        for (Runnable job; (job = jobs.poll()) != null; ) if (job instanceof Future<?> f) f.cancel(false);
    }

    private void later(Task t, long millis) {
        try {
            timer.schedule(() -> pool.execute(t::run), Math.max(0, millis), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // the server is stopping
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(ids.incrementAndGet(), plugin, body, sync, period == 0 ? 1 : Math.max(-1, period));
        t.nextTick = tick + Math.max(1, delay);
        t.nextMillis = System.currentTimeMillis() + Math.max(0, delay) * 50;
        tasks.put(t.id, t);
        if (!sync) later(t, Math.max(0, delay) * 50);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, -1);
    }

    /** Repeats every period ticks (period × 50 ms), the first run after delay ticks; runs never overlap. */
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.owner.equals(plugin)) t.cancel();
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextTick;
        volatile long nextMillis;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        /** One run, on the main thread (sync) or a pool thread (async), then the next one is planned. */
        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable ex) {
                LogManager.getRootLogger().warn("Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", ex);
            }
            if (period <= 0 || cancelled) {
                tasks.remove(id);
            } else if (sync) {
                nextTick = tick + period;
            } else {
                nextMillis += period * 50;
                later(this, nextMillis - System.currentTimeMillis());
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }
}
