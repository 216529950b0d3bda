/* Stand-in for the game: one line of text as the font laid it out. */
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
