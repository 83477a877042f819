// Stand-in for the game's registry access handed to command builders; nothing here reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
