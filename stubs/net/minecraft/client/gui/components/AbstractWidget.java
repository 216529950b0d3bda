/*
 * Stand-in for the game: a widget with bounds, a label, an active flag and a tooltip. A click
 * inside an active widget is taken by it; drawing records its bounds, and the tooltip while the
 * pointer is over it.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    protected final int x, y, width, height;
    protected Component message;
    public boolean active = true;
    protected float alpha = 1f;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        onClick(event, doubleClick);
        return true;
    }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    /** What the host shows as the widget's label. */
    protected String label() {
        return message.getString();
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.widget(label(), x, y, width, height, active);
        if (tooltip != null && isMouseOver(mx, my)) {
            g.setTooltipForNextFrame(tooltip.message(), mx, my);
        }
    }
}
