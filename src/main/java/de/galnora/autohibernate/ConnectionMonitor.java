package de.galnora.autohibernate;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Netty channel inbound handler that tracks the number of open client connections.
 *
 * <p>When the last connection closes and auto-pause is enabled,
 * the server will transition into hibernation.
 *
 * <p>Instances of this handler are registered by
 * {@link de.galnora.autohibernate.mixin.NetworkPipelineInjector}.
 */
public final class ConnectionMonitor extends ChannelInboundHandlerAdapter {

    /** Global counter of active connections across all {@code ConnectionMonitor} instances. */
    private static final AtomicInteger openConnections = new AtomicInteger(0);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The counter is static, so every channel's monitor updates the same total.
        int count = openConnections.incrementAndGet();
        AutoHibernate.LOG.debug("Connection opened ({} active): {}", count, ctx.channel());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        int remaining = openConnections.decrementAndGet();
        AutoHibernate.LOG.debug("Connection closed ({} remaining): {}", remaining, ctx.channel());

        // sleep() does nothing if the server is already hibernating, so it is harmless that each
        // close at zero calls it again. This runs on a Netty thread, and sleep() only sets a flag
        // and queues work.
        if (remaining <= 0 && HibernationEngine.isAutoPauseEnabled()) {
            HibernationEngine.sleep("All connections closed");
        }
        super.channelInactive(ctx);
    }
}
