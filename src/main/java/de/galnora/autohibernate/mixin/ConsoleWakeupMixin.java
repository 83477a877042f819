package de.galnora.autohibernate.mixin;

import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Unparks the server thread every time a command is entered into the Console.
 */
@Environment(EnvType.SERVER)
@Mixin(DedicatedServer.class)
public abstract class ConsoleWakeupMixin {

    /**
     * Unparks the server thread when a command is entered into the Console.
     * @param command The command that was entered
     * @param source The source of the command received
     * @param ci The {@link CallbackInfo} representing the callback
     */
    @Inject(method = "handleConsoleInput", at = @At("RETURN"))
    private void onConsoleCommand(String command, CommandSourceStack source, CallbackInfo ci) {
        // This runs after vanilla has queued the console line.
        Thread serverThread = ((MinecraftServer) (Object) this).getRunningThread();
        // The parked loop wakes, handles the queued console input and parks again, because the
        // hibernating flag stays set unless the command woke the server.
        LockSupport.unpark(serverThread);
    }
}
