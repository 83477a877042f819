// Stand-in for the game's queued server task.
package net.minecraft.server;

public record TickTask(Runnable runnable) implements Runnable {

    @Override
    public void run() {
        runnable.run();
    }
}
