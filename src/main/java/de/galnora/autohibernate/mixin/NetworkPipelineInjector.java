package de.galnora.autohibernate.mixin;

import de.galnora.autohibernate.ConnectionMonitor;

import io.netty.channel.Channel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a Connection Monitor into the initChannel
 */
@Environment(EnvType.SERVER)
@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1")
public final class NetworkPipelineInjector {

    /**
     * Injects a new Connection Monitor in the Channel
     * @param channel The channel a new connection was received
     * @param ci The {@link CallbackInfo} representing the callback
     */
    @Inject(
            method = "initChannel",
            at = @At("RETURN"),
            remap = false
    )
    private void onChannelInit(Channel channel, CallbackInfo ci) {
        // The monitor is added first so it sees channelActive and channelInactive before other
        // handlers. Each channel gets its own instance, but the counter is shared.
        channel.pipeline().addFirst("autohibernate_monitor", new ConnectionMonitor());
    }
}
