// Stand-in for the game's server: a loop of 20 ticks a second on its own thread, and the world save.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MinecraftServer extends ReentrantBlockableEventLoop<TickTask> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private static final long STATUS_INTERVAL_NANOS = 5_000_000_000L;
    private static final Path LEVEL_FILE = Path.of("world", "level.dat");

    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private final PlayerList playerList = new PlayerList();
    private volatile boolean running = true;
    private long nextTickTime = System.nanoTime();
    private long lastServerStatus;
    private int tickCount;

    protected MinecraftServer() {
        super("Server", false);
    }

    protected abstract void initServer();

    protected void tickChildren(BooleanSupplier hasTimeLeft) {
    }

    protected void runServer() {
        initServer();
        while (running) {
            // A server that fell behind catches up at most one second of ticks.
            nextTickTime = Math.max(getNextTickTime(), System.nanoTime() - 1_000_000_000L) + TICK_NANOS;
            tickServer(() -> System.nanoTime() < nextTickTime);
            waitUntilNextTick();
        }
        stopServer();
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        long now = System.nanoTime();
        if (now - lastServerStatus >= STATUS_INTERVAL_NANOS) {
            lastServerStatus = now;
        }
        tickChildren(hasTimeLeft);
    }

    /** Runs queued tasks until the next tick is due. */
    protected void waitUntilNextTick() {
        runAllTasks();
        while (running && System.nanoTime() < nextTickTime) {
            LockSupport.parkNanos(this, nextTickTime - System.nanoTime());
            runAllTasks();
        }
    }

    protected void stopServer() {
        LOGGER.info("Stopping server");
        saveEverything(false, true, false);
    }

    public long getNextTickTime() {
        return nextTickTime;
    }

    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored and this returns at once, whereas the game's halt joins the
        // server thread when the flag is true.
        running = false;
    }

    @Override
    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    @Override
    protected TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(runnable);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        saveAllChunks(suppressLogs, flush, force);
    }

    /** Writes the level file, naming the tick and the thread that saved it. */
    public void saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        try {
            Files.createDirectories(LEVEL_FILE.getParent());
            // The three flags are ignored, so every call writes and logs, whereas the game leaves
            // out its save messages when suppressLogs is true.
            Files.writeString(LEVEL_FILE, "tick " + tickCount + " saved on " + Thread.currentThread().getName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOGGER.info("Saved the world at tick {}", tickCount);
    }
}
