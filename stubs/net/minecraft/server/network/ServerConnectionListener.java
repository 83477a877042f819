// Stand-in for the game's network listener: real Netty on a TCP port, one line-based Connection a client.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.server.dedicated.DedicatedServer;

public class ServerConnectionListener {

    private final EventLoopGroup group = new NioEventLoopGroup();
    private final DedicatedServer server;
    private Channel channel;

    public ServerConnectionListener(DedicatedServer server) {
        this.server = server;
    }

    public void startTcpServerListener(int port) {
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // Frames input as UTF-8 lines of at most 1024 bytes, where the game's
                        // listener frames binary packets by a length prefix.
                        channel.pipeline().addLast(new LineBasedFrameDecoder(1024),
                                new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
                                new Connection(server));
                    }
                })
                .bind(port).syncUninterruptibly().channel();
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
