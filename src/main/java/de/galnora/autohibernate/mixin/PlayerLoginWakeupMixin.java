package de.galnora.autohibernate.mixin;

import de.galnora.autohibernate.HibernationEngine;

import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wakes the server as soon as a player tries to log in.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class PlayerLoginWakeupMixin {

    /**
     * Wakes the server every time a player tries to log in.
     * @param ci The {@link CallbackInfo} representing the callback
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void onLoginStart(CallbackInfo ci) {
        // The listener is created for every login attempt. wake() does not check state, so this
        // also runs, and logs, when the server is already awake.
        HibernationEngine.wake("Player login handshake started");
    }
}
