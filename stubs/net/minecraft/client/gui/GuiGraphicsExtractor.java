/*
 * Stand-in for the game: collects what a screen draws in one frame (texts with position and
 * colour, fills, outlines, item icons, widgets and the tooltip) so that the host can show it. The
 * pose is a real JOML matrix stack; recorded positions are the ones the caller gave.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One thing drawn: its kind, text (or item id), position, size and colour. */
    public record Drawn(String kind, String text, int x, int y, int w, int h, int color) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        drawn.add(new Drawn("fill", "", x0, y0, x1 - x0, y1 - y0, color));
    }

    public void outline(int x, int y, int w, int h, int color) {
        drawn.add(new Drawn("outline", "", x, y, w, h, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text, x, y, font.width(text), 9, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text.getString(), x, y, font.width(text), 9, color));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", stack.getItem().toString(), x, y, 16, 16, 0));
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        drawn.add(new Drawn("tooltip", text.getString(), x, y, 0, 0, 0));
    }

    /** Host side: a widget with its bounds and label; `color` is 1 when it is active. */
    public void widget(String label, int x, int y, int w, int h, boolean active) {
        drawn.add(new Drawn("widget", label, x, y, w, h, active ? 1 : 0));
    }
}
