// Stand-in for the game's player list; it saves by logging, having no player data.
package net.minecraft.server.players;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerList {

    private static final Logger LOGGER = LogManager.getLogger();

    public void saveAll() {
        LOGGER.info("Saving players");
    }
}
