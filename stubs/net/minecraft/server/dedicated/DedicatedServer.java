// Stand-in for the game's dedicated server: its console on standard input, its commands and its network listener.
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DedicatedServer extends MinecraftServer {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {});
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final int port;

    public DedicatedServer(int port) {
        this.port = port;
        commands.getDispatcher().register(Commands.literal("stop")
                .requires(Commands.hasPermission(4))
                .executes(ctx -> {
                    halt(false);
                    return 1;
                }));
    }

    /**
     * Only starts the console reader and the listener; the game's version also loads settings and
     * the world.
     */
    @Override
    protected void initServer() {
        Thread console = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            CommandSourceStack source = new CommandSourceStack(4, LOGGER::info);
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    handleConsoleInput(line, source);
                }
            } catch (IOException e) {
                LOGGER.error("Exception handling console input", e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        connection.startTcpServerListener(port);
        LOGGER.info("Done! Listening on port {}", port);
    }

    /** Queues a console line; it runs on the server thread. */
    public void handleConsoleInput(String msg, CommandSourceStack source) {
        consoleInput.add(new ConsoleInput(msg, source));
    }

    public void handleConsoleInputs() {
        for (ConsoleInput input; (input = consoleInput.poll()) != null; ) {
            commands.performPrefixedCommand(input.source(), input.msg());
        }
    }

    @Override
    protected void tickChildren(BooleanSupplier hasTimeLeft) {
        // Only runs queued console commands and ignores hasTimeLeft; it skips the base tick, which
        // in the game runs worlds and connections first.
        handleConsoleInputs();
    }

    @Override
    protected void stopServer() {
        super.stopServer();
        connection.stop();
    }

    public Commands getCommands() {
        return commands;
    }

    private record ConsoleInput(String msg, CommandSourceStack source) {
    }
}
