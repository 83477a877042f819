// Stand-in for the game's login handler, created for each login a client starts.
package net.minecraft.server.network;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerLoginPacketListenerImpl {

    private static final Logger LOGGER = LogManager.getLogger();

    public ServerLoginPacketListenerImpl(String name) {
        LOGGER.info("{} is logging in", name);
    }
}
