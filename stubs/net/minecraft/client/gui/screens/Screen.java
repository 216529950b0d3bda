/*
 * Stand-in for the game: a screen keeps its widgets, hands a click to the widget under the
 * pointer (which then takes the focus) before the screen's own code, and draws its widgets.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the host when the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Here every call rebuilds the widgets and clears the focus. The game runs init() only the
        // first time a screen is shown, then sets the initial focus, and on later calls
        // repositions the widgets.
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.mouseClicked(event, doubleClick)) {
                setFocused(c);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // In this stub scrolling reaches no widget. The game's screens hand a scroll to the child
        // under the pointer.
        return false;
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        for (GuiEventListener c : children) {
            if (c instanceof AbstractWidget w) {
                w.extractRenderState(g, mx, my, delta);
            }
        }
    }

    public Component getTitle() {
        return title;
    }
}
