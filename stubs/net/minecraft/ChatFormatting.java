/* Stand-in for the game: the text styles that the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    BOLD,
    GRAY
}
