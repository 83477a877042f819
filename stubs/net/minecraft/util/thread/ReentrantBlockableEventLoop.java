// Stand-in for the game's task queue: tasks handed over from any thread, run on the owning thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

public abstract class ReentrantBlockableEventLoop<R extends Runnable> implements Executor {

    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected ReentrantBlockableEventLoop(String name, boolean propagatesCrashes) {
    }

    protected abstract R wrapRunnable(Runnable runnable);

    public abstract Thread getRunningThread();

    /** Queues the task and unparks the owning thread so it runs soon. */
    @Override
    public void execute(Runnable runnable) {
        pendingRunnables.add(wrapRunnable(runnable));
        LockSupport.unpark(getRunningThread());
    }

    public void runAllTasks() {
        for (R task; (task = pendingRunnables.poll()) != null; ) {
            task.run();
        }
    }
}
