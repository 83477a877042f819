// Stand-in for the game's dedicated server main class: starts the server on the port given by --port.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.dedicated.DedicatedServer;

public class Main {

    public static void main(String[] args) {
        int option = List.of(args).indexOf("--port");
        int port = option < 0 ? 25565 : Integer.parseInt(args[option + 1]);
        new DedicatedServer(port).getRunningThread().start();
    }
}
