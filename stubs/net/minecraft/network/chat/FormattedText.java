/* Stand-in for the game: a piece of text. */
package net.minecraft.network.chat;

@FunctionalInterface
public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
