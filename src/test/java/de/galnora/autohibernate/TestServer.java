package de.galnora.autohibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;

/**
 * Starts the stand-in server through the stand-in loader, as the README's start command does, in
 * the test's working folder under target/, and watches it.
 */
final class TestServer {

    static final Path CONFIG = Path.of("config", "autohibernate.json");

    static DedicatedServer server;
    static int port;

    private TestServer() {}

    /** Writes the given config (none when null), then starts the server on a free port. */
    static void start(String config) throws Exception {
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The forked test JVM's standard input belongs to Surefire: the console reader gets none.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        StandInLoader.main(new String[] {"--port", String.valueOf(port)});
        await(() -> HibernationEngine.server != null);
        server = (DedicatedServer) HibernationEngine.server;
    }

    /** Hands a line to the console, as its reader thread does, and returns the first answer. */
    static String console(String line) throws InterruptedException {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        server.handleConsoleInput(line, new CommandSourceStack(4, answers::add));
        return answers.poll(5, TimeUnit.SECONDS);
    }

    static Socket connect() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The server thread is parked in the mod's sleeping loop and does not tick. */
    static void assertAsleep() throws InterruptedException {
        Thread thread = server.getRunningThread();
        await(() -> thread.getState() == Thread.State.WAITING
                && "autohibernate:sleeping".equals(LockSupport.getBlocker(thread)));
        int ticks = server.getTickCount();
        Thread.sleep(200);
        assertEquals(ticks, server.getTickCount());
    }

    static void assertTicking() throws InterruptedException {
        int ticks = server.getTickCount();
        await(() -> server.getTickCount() > ticks + 2);
    }

    static void ensureAsleep() throws InterruptedException {
        if (!HibernationEngine.isHibernating()) {
            console("autohibernate sleep");
        }
        assertAsleep();
    }

    static void ensureAwake() throws InterruptedException {
        if (HibernationEngine.isHibernating()) {
            console("autohibernate wake");
        }
        assertTicking();
    }
}
