/*
 * Stand-in for the game: the font. Every character is 6 px wide, and one more in bold. Widths,
 * cuts and line breaks are computed from the text.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ZEICHEN = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ZEICHEN;
    }

    public int width(FormattedText text) {
        String s = text.getString();
        int fett = text instanceof MutableComponent c && c.isBold() ? s.codePointCount(0, s.length()) : 0;
        return width(s) + fett;
    }

    /** The longest start of the text that fits into the width. */
    public String plainSubstrByWidth(String text, int width) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), width / ZEICHEN));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Breaks the text into lines of whole words that fit into the width; a longer word stands alone. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> zeilen = new ArrayList<>();
        String zeile = null;
        for (String wort : text.getString().split(" ")) {
            String probe = zeile == null ? wort : zeile + " " + wort;
            if (zeile != null && width(probe) > width) {
                String fertig = zeile;
                zeilen.add(() -> fertig);
                probe = wort;
            }
            zeile = probe;
        }
        String rest = zeile == null ? "" : zeile;
        zeilen.add(() -> rest);
        return zeilen;
    }
}
