/*
 * Exercises the mod on one server that TestServer starts without a config file, so the mod begins
 * from its defaults. All tests share that server and its hibernation state, so each one first
 * forces the state it needs through ensureAsleep or ensureAwake rather than relying on the test
 * before it. Commands reach the server in three ways: through console, which returns only the
 * first answer; through the dispatcher, when the int result matters; and as lines from sockets
 * that log in as players.
 */
package de.galnora.autohibernate;

import static de.galnora.autohibernate.TestServer.CONFIG;
import static de.galnora.autohibernate.TestServer.assertAsleep;
import static de.galnora.autohibernate.TestServer.assertTicking;
import static de.galnora.autohibernate.TestServer.connect;
import static de.galnora.autohibernate.TestServer.console;
import static de.galnora.autohibernate.TestServer.ensureAsleep;
import static de.galnora.autohibernate.TestServer.ensureAwake;
import static de.galnora.autohibernate.TestServer.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The mod's jobs on a server started without a config file; it starts asleep. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoHibernateTest {

    /**
     * Null deletes any config left by an earlier test class and writes none. This runs once, so
     * every test below shares the server it starts.
     */
    @BeforeAll
    static void startWithoutConfig() throws Exception {
        TestServer.start(null);
    }

    @Test
    @Order(1)
    void startsAsleepWithAutoPauseOn() throws Exception {
        assertTrue(HibernationEngine.isAutoPauseEnabled());
        assertAsleep();
        // Its first tick was already cancelled.
        assertEquals(0, server.getTickCount());
        // While asleep the next tick is reported as due now, not when the server fell asleep.
        long now = System.nanoTime();
        // now is read after assertAsleep has waited at least 200 ms, so a tick time frozen when
        // the server fell asleep would be smaller and fail.
        assertTrue(server.getNextTickTime() >= now);
    }

    @Test
    void consoleCommandRunsWhileAsleepAndTheServerParksAgain() throws Exception {
        ensureAsleep();
        assertEquals("[AutoHibernate] Auto-Pause: On | State: Sleeping", console("autohibernate"));
        // Running a command on the sleeping server must leave the hibernation flag set.
        // assertAsleep then checks that the thread parked again without ticking.
        assertTrue(HibernationEngine.isHibernating());
        assertAsleep();
    }

    @Test
    void autopauseIsSavedAndTurningItOffWakesTheServer() throws Exception {
        ensureAsleep();
        // Removing the file and then its folder makes the save below create both. Deleting the
        // folder throws if anything else is still in it.
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(CONFIG.getParent());
        assertEquals("[AutoHibernate] Auto-Pause: Off", console("autohibernate autopause false"));
        assertFalse(savedAutoPause());
        assertTicking();
        assertEquals("[AutoHibernate] Auto-Pause: On", console("autohibernate autopause true"));
        assertTrue(savedAutoPause());
        assertTrue(HibernationEngine.isAutoPauseEnabled());
        // Turning it on does not put the server to sleep.
        assertTicking();
    }

    @Test
    void sleepSavesTheWorldBeforeParking() throws Exception {
        Path level = Path.of("world", "level.dat");
        Field lastServerStatus = MinecraftServer.class.getDeclaredField("lastServerStatus");
        lastServerStatus.setAccessible(true);
        ensureAwake();
        // An awake server has ticked, so it holds a nonzero status time. The last check shows that
        // going to sleep sets it back to 0.
        assertNotEquals(0L, lastServerStatus.getLong(server));
        Files.deleteIfExists(level);
        assertEquals("[AutoHibernate] Server is going to sleep...", console("autohibernate sleep"));
        assertAsleep();
        // saveAllChunks writes the name of the thread that saved, so this shows the save ran on
        // the server thread and not on the test thread that sent the command.
        assertTrue(Files.readString(level).endsWith("saved on Server thread"));
        assertEquals(0L, lastServerStatus.getLong(server));
    }

    @Test
    void wakeResumesTicking() throws Exception {
        ensureAsleep();
        assertEquals("[AutoHibernate] Server woke up!", console("autohibernate wake"));
        assertTicking();
    }

    @Test
    void sleepAndWakeRefuseWhenTheyWouldChangeNothing() throws Exception {
        // Calling the dispatcher directly runs the command on the test thread and returns its int
        // result, which console does not expose.
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        List<String> answers = new ArrayList<>();
        CommandSourceStack operator = new CommandSourceStack(2, answers::add);
        ensureAsleep();
        assertEquals(0, dispatcher.execute("autohibernate sleep", operator));
        ensureAwake();
        assertEquals(0, dispatcher.execute("autohibernate wake", operator));
        assertEquals(List.of("Server is already hibernating.", "Server is not hibernating."), answers);
    }

    @Test
    void playersAreRefusedEveryFormAsForAnUnknownCommand() throws Exception {
        try (Socket socket = connect()) {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            // A logged-in player gets permission level 0. The dispatcher throws the same Unknown
            // command text for a missing literal and for one the source may not use, so every form
            // reads alike.
            out.println("login steve");
            for (String command : List.of("nosuchcommand", "autohibernate", "autohibernate autopause false",
                    "autohibernate sleep", "autohibernate wake")) {
                out.println(command);
                assertEquals("Unknown command: " + command, in.readLine());
            }
        }
        assertTrue(HibernationEngine.isAutoPauseEnabled());
    }

    @Test
    void closingTheLastConnectionPutsTheServerToSleep() throws Exception {
        Socket first = connect();
        Socket second = connect();
        ensureAwake();
        first.close();
        // The pause gives the mod time to react to the first close. With one connection still
        // open, the server must stay awake.
        Thread.sleep(300);
        assertFalse(HibernationEngine.isHibernating());
        second.close();
        assertAsleep();
    }

    @Test
    void loginWakesTheServer() throws Exception {
        ensureAsleep();
        try (Socket socket = connect()) {
            // A connection alone does not wake it.
            assertAsleep();
            // The writer is left open because closing it would close the socket. That socket is
            // the last connection, so closing it would send the server back to sleep before
            // assertTicking.
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println("login alex");
            assertTicking();
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopWhileAsleepEndsTheServer() throws Exception {
        ensureAsleep();
        server.handleConsoleInput("stop", new CommandSourceStack(4, answer -> {}));
        server.getRunningThread().join(5000);
        assertFalse(server.getRunningThread().isAlive());
        assertThrows(ConnectException.class, TestServer::connect);
    }

    /**
     * Parsing fails if the save did not write the file. A missing autoPauseEnabled key gives a
     * null element and so a NullPointerException.
     */
    private static boolean savedAutoPause() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject().get("autoPauseEnabled").getAsBoolean();
    }
}
