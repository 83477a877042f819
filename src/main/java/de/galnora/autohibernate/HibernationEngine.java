package de.galnora.autohibernate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.galnora.autohibernate.mixin.ServerStatusAccessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Core engine that controls the server hibernation lifecycle.
 *
 * <p>Provides methods to enter sleep mode (pause the game loop) and to wake
 * the server up again (resume ticking). Also manages auto‑pause configuration
 * persistence.
 *
 * <p>Thread safety is achieved through atomic booleans and the
 * {@link #server} reference, which is populated by the server tick loop.
 */
public final class HibernationEngine {

    /** Reference to the running Minecraft server. Set by {@link de.galnora.autohibernate.mixin.ServerTickLoopMixin ServerTickLoopMixin}. */
    @Nullable public static volatile MinecraftServer server = null;

    /** Indicates whether the server is currently hibernating. */
    private static final AtomicBoolean hibernating = new AtomicBoolean(true);

    /** Indicates whether auto‑pause (sleep on disconnect) is enabled. */
    private static final AtomicBoolean autoPause = new AtomicBoolean(true);

    // ------------------------------------------------------------------
    // Configuration persistence
    // ------------------------------------------------------------------

    private static final Path CONFIG_FILE =
            Paths.get("config", "autohibernate.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Simple data holder for the configuration file.
     */
    private static final class ConfigData {
        /**
         * Gson fills this through the no-arg constructor, so a file without this field leaves it
         * true.
         */
        boolean autoPauseEnabled = true;

        ConfigData() {}

        ConfigData(boolean autoPauseEnabled) {
            this.autoPauseEnabled = autoPauseEnabled;
        }
    }

    /**
     * Loads persisted configuration (if present) and applies it to the internal state.
     * Called during mod initialization.
     */
    public static void initialize() {
        loadConfig();
    }

    // ------------------------------------------------------------------
    // Auto‑pause accessors
    // ------------------------------------------------------------------

    /**
     * @return {@code true} if the server should automatically sleep
     *         when the last connection closes.
     */
    public static boolean isAutoPauseEnabled() {
        return autoPause.get();
    }

    /**
     * Enables or disables auto‑pause and immediately persists the change.
     *
     * @param enabled {@code true} to enable auto‑pause,
     *                {@code false} to disable it (the server wakes up if currently sleeping)
     */
    public static void setAutoPauseEnabled(boolean enabled) {
        // The new value is set before it is persisted, so the file records it. If the write fails,
        // the change still holds until restart.
        autoPause.set(enabled);
        AutoHibernate.LOG.info("Auto-pause is now {}", enabled ? "enabled" : "disabled");
        persistConfig();
        // The flag is changed first, so nothing can put the server back to sleep after this wake.
        if (!enabled) {
            wake("Auto-pause was disabled");
        }
    }

    // ------------------------------------------------------------------
    // Core hibernation methods
    // ------------------------------------------------------------------

    /**
     * @return {@code true} if the server is currently hibernating.
     */
    public static boolean isHibernating() {
        // Read the volatile field once so the null check and the call use the same instance.
        MinecraftServer srv = server;
        // This is false before the first tick sets server, and false once the server stops
        // running. That lets a halting server leave the park loop.
        return srv != null && hibernating.get() && srv.isRunning();
    }

    /**
     * Transitions the server into hibernation.
     *
     * <p>If the server is already hibernating this method does nothing.
     * A world save is scheduled on the server thread.
     *
     * @param reason a human‑readable explanation for logging
     */
    public static void sleep(String reason) {
        MinecraftServer srv = server;
        // getAndSet both tests and claims the transition, so only one caller queues the save.
        // Because of short-circuiting, the flag is untouched when there is no running server.
        if (srv == null || !srv.isRunning() || hibernating.getAndSet(true)) {
            return;
        }

        AutoHibernate.LOG.info("Entering hibernation: {}", reason);

        // Reset the timestamp of the last server status update
        ((ServerStatusAccessor) srv).setLastServerStatus(0L);

        // Save the world on the server thread
        srv.execute(() -> {
            // The queued task runs in runAllTasks before the server thread parks, so the save
            // finishes before hibernation.
            try {
                srv.saveEverything(false, false, false);
            } catch (NoSuchMethodError ignored) {
                srv.getPlayerList().saveAll();
                srv.saveAllChunks(false, false, false);
            }
        });
    }

    /**
     * Wakes the server up from hibernation, resuming the game loop.
     *
     * @param reason a human‑readable explanation for logging
     */
    public static void wake(String reason) {
        MinecraftServer srv = server;
        if (srv == null) {
            return;
        }

        AutoHibernate.LOG.info("Waking up: {}", reason);
        // There is no hibernating check, so this always clears the flag. Login, shutdown and
        // disabling auto-pause rely on that.
        hibernating.set(false);
        // If the thread is not parked, the unpark permit is kept, so its next park returns at once
        // and the loop re-checks the flag.
        LockSupport.unpark(srv.getRunningThread());
    }

    // ------------------------------------------------------------------
    // Config I/O (purely internal)
    // ------------------------------------------------------------------

    /**
     * Loads the auto‑pause preference from the persisted JSON file.
     * Sets the internal {@link #autoPause} flag accordingly.
     */
    private static void loadConfig() {
        // A missing file keeps the defaults: auto-pause on, and the server starts hibernating.
        if (!Files.exists(CONFIG_FILE)) {
            AutoHibernate.LOG.info("No config found at {}, using defaults", CONFIG_FILE);
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            // Gson returns null for an empty file. The defaults then stay.
            if (data != null) {
                autoPause.set(data.autoPauseEnabled);
                // With auto-pause off, nothing would put the server to sleep after startup, so it
                // also starts awake.
                if (!data.autoPauseEnabled) {
                    hibernating.set(false);
                }
                AutoHibernate.LOG.info("Config loaded: autoPauseEnabled={}", data.autoPauseEnabled);
            }
        } catch (IOException | JsonParseException e) {
            AutoHibernate.LOG.warn("Failed to read config", e);
        }
    }

    /**
     * Persists the current auto‑pause preference to the JSON file.
     */
    private static void persistConfig() {
        try {
            // This does nothing if the directory already exists.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE)) {
                GSON.toJson(new ConfigData(autoPause.get()), writer);
            }
            AutoHibernate.LOG.debug("Config persisted");
        } catch (IOException e) {
            AutoHibernate.LOG.warn("Failed to write config", e);
        }
    }
}
