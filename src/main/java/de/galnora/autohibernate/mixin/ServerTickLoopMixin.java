package de.galnora.autohibernate.mixin;

import de.galnora.autohibernate.AutoHibernate;
import de.galnora.autohibernate.HibernationEngine;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Modifies the tick loop of the Server so it can be put to sleep.
 */
@Environment(EnvType.SERVER)
@Mixin(MinecraftServer.class)
public abstract class ServerTickLoopMixin extends ReentrantBlockableEventLoop<TickTask> {

    /**
     * Mixin classes are never instantiated. This constructor only satisfies the superclass.
     */
    private ServerTickLoopMixin() { super(null, false); }

    /** The vanilla wait between two ticks. */
    @Shadow protected abstract void waitUntilNextTick();

    /**
     * Records the server instance and prevents the server from progressing the "tickServer" method (the inner loop)
     *
     * <p>This works by injecting instructions that cancel the call if the hibernating
     * flag is set and back out as early as possible.
     *
     * @param callbackInfo the mixin callback interface, supplied by Mixin
     */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"), cancellable = true)
    private void onTickStart(BooleanSupplier hasTimeLeft, CallbackInfo callbackInfo) {
        // The server is recorded on every tick. Since hibernating starts true, the very first tick
        // is already cancelled.
        HibernationEngine.server = (MinecraftServer)(Object)this;
        if (HibernationEngine.isHibernating()) {
            callbackInfo.cancel();
        }
    }

    /**
     * Wakes the server when it is halted, so the tick loop can exit.
     *
     * @param callbackInfo the mixin callback interface, supplied by Mixin
     */
    @Inject(method = "halt", at = @At("HEAD"))
    private void onShutdown(boolean wait, CallbackInfo callbackInfo) {
        // Clear the flag and unpark before halting, so a parked server thread can leave its loop
        // and shut down.
        HibernationEngine.wake("Server is shutting down");
    }

    /**
     * Put the server thread to sleep by parking.
     *
     * <p>This method intercepts the {@code waitUntilNextTick()} call between ticks and replaces the
     * call with a parking loop while hibernation is active. The server thread is
     * resumed when {@link HibernationEngine#wake(String)} is called, e.g. on a player login,
     * a manual wake or shutdown.
     *
     * @param instance the server instance whose wait is redirected
     */
    @Redirect(
            method = {"runServer", "run"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;waitUntilNextTick()V"),
            require = 1)
    private void onInterTickWait(@NotNull MinecraftServer instance) {
        // The cast exposes the shadowed wait and the inherited runAllTasks.
        ServerTickLoopMixin self = (ServerTickLoopMixin)(Object)instance;
        if (!HibernationEngine.isHibernating()) {
            self.waitUntilNextTick();
            return;
        }

        // Drain queued work first, including the save queued by sleep(), then request a collection
        // while the server is idle.
        self.runAllTasks();
        System.gc();

        AutoHibernate.LOG.info("Server is now hibernating");
        // park can return early, so the flag is re-checked each time round.
        while (HibernationEngine.isHibernating()) {
            LockSupport.park("autohibernate:sleeping");
            AutoHibernate.LOG.debug("Server thread briefly woke up");
            self.runAllTasks();
            // Ticks are cancelled while hibernating, so console commands are drained here instead.
            if (instance instanceof DedicatedServer dedicated) {
                dedicated.handleConsoleInputs();
            }
        }

        AutoHibernate.LOG.info("Server has woken up");
    }

    /**
     * Prevents the server from scheduling future ticks while we are hibernating
     *
     * <p>This works by injecting instructions that return the current time (instead of a point in the future)
     *
     * @param callbackInfo the mixin callback interface, supplied by Mixin
     */
    @Inject(method = "getNextTickTime", at = @At("HEAD"), cancellable = true)
    private void spoofNextTickTime(CallbackInfoReturnable<Long> callbackInfo) {
        if (HibernationEngine.isHibernating()) {
            // While hibernating, the next tick is reported as due now, so no future deadline is
            // scheduled.
            callbackInfo.setReturnValue(System.nanoTime());
        }
    }
}
