/* Stand-in for the game: the registry access handed to command registration. */
package net.minecraft.commands;

public interface CommandBuildContext {
}
