// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: delayed tasks run on the server's ticks
// (20 a second), asynchronous tasks on one worker thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Scheduler async worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable runnable;
        final long dueTick;
        volatile boolean cancelled;
        Future<?> future;

        Task(Plugin plugin, Runnable runnable, long dueTick) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay));
        pending.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) { return runTaskLater(plugin, runnable, 1); }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, currentTick);
        task.future = worker.submit(runnable);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        // Only delayed tasks are cancelled, so this plugin's asynchronous tasks keep running,
        // whereas Bukkit cancels those as well.
        for (Task task : pending) if (task.plugin == plugin) task.cancelled = true;
        pending.removeIf(t -> t.cancelled);
    }

    /** Waits until the worker has run every asynchronous task given to it so far. */
    public void awaitAsync() {
        try {
            worker.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One server tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            pending.removeIf(t -> {
                if (t.cancelled) return true;
                if (t.dueTick > currentTick) return false;
                due.add(t);
                return true;
            });
        }
        for (Task task : due) if (!task.cancelled) task.runnable.run();
    }
}
