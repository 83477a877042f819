/*
 * Gives operators a single command tree over the hibernation state kept in HibernationEngine: the
 * bare command reports it, and the sub-commands change auto-pause or force a sleep or wake. Each
 * action reads or changes the engine's shared static flags, then replies to the caller, returning
 * 1 for success and 0 when the requested state already holds.
 */
package de.galnora.autohibernate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers the {@code /autohibernate} command hierarchy.
 *
 * <pre>
 * /autohibernate              – show current status
 * /autohibernate autopause true|false – toggle auto-pause
 * /autohibernate sleep        – force server into hibernation
 * /autohibernate wake         – force server to wake up
 * </pre>
 *
 * <p>All sub-commands require operator level (level 2).
 */
public final class HibernateCommand {

    private HibernateCommand() {}

    /**
     * Builds and registers the command tree with the given dispatcher.
     *
     * @param dispatcher the Brigadier command dispatcher provided by Fabric API
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every sub-command is reached only through this root, so the permission check here guards
        // them all; autopause accepts only the literals true or false, and any other word fails
        // parsing.
        dispatcher.register(
                Commands.literal("autohibernate")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(HibernateCommand::status)
                        .then(Commands.literal("autopause")
                                .then(Commands.literal("true")
                                        .executes(ctx -> toggleAutoPause(ctx, true)))
                                .then(Commands.literal("false")
                                        .executes(ctx -> toggleAutoPause(ctx, false))))
                        .then(Commands.literal("sleep")
                                .executes(HibernateCommand::forceSleep))
                        .then(Commands.literal("wake")
                                .executes(HibernateCommand::forceWake)));
    }

    // ------------------------------------------------------------------
    // Command actions
    // ------------------------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> ctx) {
        boolean auto = HibernationEngine.isAutoPauseEnabled();
        // This is false until the tick loop has stored the server, and also once it stops running,
        // so early status shows Awake even though the engine's flag starts out true.
        boolean sleeping = HibernationEngine.isHibernating();

        // The § prefixes are Minecraft colour codes: a is green, c is red, 6 is gold and 7 is
        // gray.
        String autoIndicator = auto ? "§aOn" : "§cOff";
        String stateIndicator = sleeping ? "§6Sleeping" : "§aAwake";

        // Passing false keeps a plain status query from being echoed to other operators, while the
        // state-changing actions below pass true.
        ctx.getSource().sendSuccess(
                () -> Component.literal(
                        "§7[AutoHibernate] Auto-Pause: " + autoIndicator
                                + " §7| State: " + stateIndicator),
                false);
        return 1;
    }

    private static int toggleAutoPause(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        // Disabling also wakes a sleeping server and saves the choice to the config file, so
        // "autopause false" acts as a wake as well.
        HibernationEngine.setAutoPauseEnabled(enabled);
        ctx.getSource().sendSuccess(
                () -> Component.literal("§7[AutoHibernate] Auto-Pause: "
                        + (enabled ? "§aOn" : "§cOff")),
                true);
        return 1;
    }

    private static int forceSleep(CommandContext<CommandSourceStack> ctx) {
        if (HibernationEngine.isHibernating()) {
            ctx.getSource().sendFailure(Component.literal("§cServer is already hibernating."));
            return 0;
        }
        // This only sets the flag and queues a world save; the server thread parks at its next
        // wait between ticks, hence the "going to sleep" wording.
        HibernationEngine.sleep("Manual sleep via /autohibernate");
        ctx.getSource().sendSuccess(
                () -> Component.literal("§7[AutoHibernate] §6Server is going to sleep..."),
                true);
        return 1;
    }

    private static int forceWake(CommandContext<CommandSourceStack> ctx) {
        if (!HibernationEngine.isHibernating()) {
            ctx.getSource().sendFailure(Component.literal("§cServer is not hibernating."));
            return 0;
        }
        // Clears the flag and unparks the server thread, whose parking loop rechecks the state and
        // leaves.
        HibernationEngine.wake("Manual wake via /autohibernate");
        ctx.getSource().sendSuccess(
                () -> Component.literal("§7[AutoHibernate] §aServer woke up!"),
                true);
        return 1;
    }
}
