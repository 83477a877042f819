// Stand-in for the game's client connection: a line protocol, "login NAME" first, then that player's commands.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public class Connection extends SimpleChannelInboundHandler<String> {

    /** A logged-in player's permission level. */
    private static final int PLAYER_PERMISSION_LEVEL = 0;

    private final DedicatedServer server;
    private CommandSourceStack player;

    public Connection(DedicatedServer server) {
        this.server = server;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String line) {
        if (player != null) {
            server.execute(() -> server.getCommands().performPrefixedCommand(player, line));
        } else if (line.startsWith("login ")) {
            new ServerLoginPacketListenerImpl(line.substring("login ".length()));
            // Every player gets level 0 here, so none passes a level-2 check, whereas the game
            // gives operators their configured level.
            player = new CommandSourceStack(PLAYER_PERMISSION_LEVEL, text -> ctx.writeAndFlush(text + "\n"));
        }
    }
}
