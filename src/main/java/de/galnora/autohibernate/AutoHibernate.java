package de.galnora.autohibernate;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point for the AutoHibernate server-side mod.
 * Registers commands and delegates to specialized helpers:
 * {@link HibernationEngine} handles the core logic,
 * {@link ConnectionMonitor} tracks open connections, and
 * {@link de.galnora.autohibernate.mixin.NetworkPipelineInjector NetworkPipelineInjector}
 * hooks the Netty pipeline.
 */
public final class AutoHibernate implements DedicatedServerModInitializer {

    public static final String MOD_ID = "autohibernate";
    public static final Logger LOG = LogManager.getLogger(MOD_ID);

    @Override
    public void onInitializeServer() {
        // Config is loaded before the first tick, which decides whether the server starts asleep:
        // the engine's hibernating flag starts true unless the saved config turns auto-pause off.
        LOG.info("AutoHibernate initializing...");

        // Set up persisted configuration and internal state
        HibernationEngine.initialize();

        // Register /autohibernate command hierarchy
        CommandRegistrationCallback.EVENT.register(
                (CommandDispatcher<CommandSourceStack> dispatcher,
                 CommandBuildContext registryAccess,
                 Commands.CommandSelection environment) -> {
                    // This runs when Fabric fires the registration event, not during
                    // onInitializeServer, so only the dispatcher passed in here may be used.
                    HibernateCommand.register(dispatcher);
                    LOG.info("AutoHibernate commands registered");
                });

        LOG.info("AutoHibernate ready");
    }
}
