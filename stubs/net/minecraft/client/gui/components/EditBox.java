/*
 * Stand-in for the game: a one-line text box. Its value never grows past the maximum length, and
 * every change of it goes to the responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        String neu = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!neu.equals(value)) {
            value = neu;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    public String getValue() {
        return value;
    }

    /** Typing or pasting: the text goes in at the end. */
    public void insertText(String text) {
        setValue(value + text);
    }

    @Override
    protected String label() {
        String text = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : value;
        return "[" + text + "]" + (isFocused() ? " fokussiert" : "");
    }
}
