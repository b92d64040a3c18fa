/*
 * Buffers timestamped log lines in a lock-free queue and appends them in batches to one file per
 * day in a "logs" folder under the plugin's data folder. The batches are written by an async timer
 * every 20 ticks. start must run first: it sets dir, purges expired files, counts what remains and
 * schedules the timer. While dir is null (before start, or after mkdirs fails) write and flush do
 * nothing. flush keeps totalBytes and fileCount as running totals, and stop drains whatever is
 * still queued.
 */
package com.valvimex.log;

import com.valvimex.CreativeLoggerPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitTask;

/**
 * Local text-file copy of logged messages.
 * One file per day, flushed asynchronously (every second).
 */
public class LocalLog {

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** Upper bound on buffered lines; further lines are dropped. */
    private static final int MAX_PENDING = 5_000;

    private final CreativeLoggerPlugin plugin;
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    private BukkitTask flushTask;
    private File dir;
    /**
     * Written by flush on the scheduler's async thread and read through the getters from other
     * threads, so volatile keeps reads current.
     */
    private volatile long totalBytes;
    private volatile int fileCount;
    /**
     * Null until the first flush with pending lines, so that flush also purges and recounts.
     */
    private LocalDate lastRollover;

    public LocalLog(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        dir = new File(plugin.getDataFolder(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Could not create " + dir + " — local logging is off.");
            dir = null;
            return;
        }
        purgeOld();
        recalculateSize();
        // The first run comes after a 20-tick delay, then every 20 ticks off the main thread.
        flushTask = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, this::flush, 20L, 20L);
    }

    public void stop() {
        if (flushTask != null) flushTask.cancel();
        // Runs on the calling thread to write lines queued since the last timer run.
        flush();
    }

    /** Queue a line; file IO happens later in flush. */
    public void write(String categoryKey, String message) {
        if (dir == null || !plugin.getSettings().isLocalLogEnabled()) return;
        // Lines arriving while 5,000 are queued are silently dropped. ConcurrentLinkedQueue.size
        // walks the whole queue.
        if (pending.size() >= MAX_PENDING) return;
        pending.add(LocalDateTime.now().format(STAMP) + " [" + categoryKey + "] " + message);
    }

    private void flush() {
        if (dir == null || pending.isEmpty()) return;

        LocalDate today = LocalDate.now();
        // The date check only runs when lines are pending, because an empty queue returns above.
        if (lastRollover == null || !lastRollover.equals(today)) {
            lastRollover = today;
            purgeOld();
            recalculateSize();
        }

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = pending.poll()) != null) {
            sb.append(line).append(System.lineSeparator());
        }
        // Reached when another flush call drained the queue between the isEmpty check and polling.
        if (sb.length() == 0) return;

        File file = new File(dir, today.format(FILE_DATE) + ".log");
        try {
            // Counted before writing so a new day's file raises fileCount once.
            if (!file.exists()) fileCount++;
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Adds the UTF-8 byte count, matching how much the file grew. If the write fails, the
            // polled batch is not re-queued.
            totalBytes += bytes.length;
        } catch (IOException e) {
            plugin.getLogger().warning("Local log write failed: " + e.getMessage());
        }
    }

    /** Delete files older than the configured retention; returns count removed. */
    public int purgeOld() {
        int keepDays = plugin.getSettings().getLocalLogKeepDays();
        // A keepDays of zero or less turns purging off.
        if (dir == null || keepDays <= 0) return 0;

        // The long literal keeps the product from overflowing int; for 7 days the cutoff is
        // 604,800,000 ms before now. Age comes from lastModified, not from the date in the file
        // name.
        long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        // listFiles returns null when the directory cannot be read.
        if (files == null) return 0;

        int deleted = 0;
        for (File f : files) {
            if (f.lastModified() < cutoff && f.delete()) deleted++;
        }
        if (deleted > 0) {
            plugin.getLogger().info("Removed " + deleted + " log file(s) older than " + keepDays + " days.");
            recalculateSize();
        }
        return deleted;
    }

    private void recalculateSize() {
        // Recounts from disk, so the totals match the files present; a null dir gives zeros.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".log"));
        long sum = 0;
        int count = 0;
        if (files != null) {
            for (File f : files) {
                sum += f.length();
                count++;
            }
        }
        totalBytes = sum;
        fileCount = count;
    }

    public long getTotalBytes() { return totalBytes; }
    public int getFileCount() { return fileCount; }
    public File getDirectory() { return dir; }

    /** Human-readable size, e.g. "12.4 MB". */
    public String getHumanSize() {
        long b = totalBytes;
        if (b < 1024) return b + " B";
        // For example, 1,536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB".
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024));
        return String.format("%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    public boolean isOverWarnThreshold() {
        int warnMb = plugin.getSettings().getLocalLogWarnMb();
        // Zero or less disables the warning; 100 MB compares against 104,857,600 bytes, computed
        // in long.
        return warnMb > 0 && totalBytes > warnMb * 1024L * 1024L;
    }
}
