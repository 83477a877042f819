package de.galnora.autohibernate.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives access to the server's last status update timestamp.
 */
@Mixin(MinecraftServer.class)
public interface ServerStatusAccessor {

    /** Sets the time of the last server status update. */
    @Accessor
    void setLastServerStatus(long lastServerStatus);
}
