// Stand-in for the Paper API: runs timer tasks as the server ticks and async tasks on threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private static final class Task {
        final Runnable job;
        final long period;
        long due;

        Task(Runnable job, long period, long due) {
            this.job = job;
            this.period = period;
            this.due = due;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> async = new ArrayList<>();
    private long tick;

    public void runTaskTimer(JavaPlugin plugin, Runnable job, long delay, long period) {
        tasks.add(new Task(job, period, tick + delay));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable job) {
        Thread thread = new Thread(job);
        async.add(thread);
        thread.start();
    }

    /** Runs n ticks, then waits for the async tasks started so far. */
    public void tick(long n) throws InterruptedException {
        for (long i = 0; i < n; i++) {
            tick++;
            for (Task t : List.copyOf(tasks)) {
                if (t.due <= tick) {
                    t.due = tick + t.period;
                    t.job.run();
                }
            }
        }
        for (Thread thread : async) {
            thread.join();
        }
        async.clear();
    }

    public void clear() {
        tasks.clear();
    }
}
