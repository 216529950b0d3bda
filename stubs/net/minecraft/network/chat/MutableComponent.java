/* Stand-in for the game: a text component with its styles. */
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final Set<ChatFormatting> styles = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    public boolean isBold() {
        return styles.contains(ChatFormatting.BOLD);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // This gives only the text; the game's components print their structure and style.
        return text;
    }
}
