/*
 * Gives a screen's widgets a short entrance animation. For the first 300 ms after the start time
 * `seit`, `anfang` fades every AbstractWidget child in. It also scales the drawing up from 92 %
 * around the rectangle's center, with a brief overshoot, and lets it rise from 12 px lower. Each
 * `anfang` pushes a pose matrix that the following `ende` pops, so only drawing done between the
 * two calls is transformed.
 */
package de.syviza.shop;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Sanft einfliegende Inhalte: die Kinder blenden die ersten Frames hinein,
 * wachsen leicht auf volle Größe und gleiten dabei nach oben (ease-out cubic).
 */
public final class Anim {
    private static final float DAUER = 300f;

    private Anim() {
    }

    /**
     * Aufruf am Anfang des Zeichnens: Wert 0..1 berechnen, die Transparenz
     * aller Kinder setzen und das Zeichnen skalieren und nach unten verschieben.
     * Muss mit {@link #ende} gepaart werden.
     */
    public static void anfang(GuiGraphicsExtractor g, long seit, int links, int oben, int rechts, int unten,
                              List<? extends GuiEventListener> kinder) {
        // `t` is the elapsed share of DAUER, clamped to 0..1. For example, 150 ms after `seit`
        // gives `t` = 0.5, `u` = 0.5 and `weich` = 1 - 0.125 = 0.875.
        float t = Math.max(0f, Math.min(1f, (System.currentTimeMillis() - seit) / DAUER));
        float u = 1f - t;
        float weich = 1f - u * u * u; // ease-out cubic
        // leichter Federweg beim Ankommen: kleines Overshoot, dann ruhig gesetzt
        float c = 1.70158f;
        float v = t - 1f;
        float feder = 1f + (c + 1f) * v * v * v + c * v * v; // ease-out back
        // At `t` = 0, `v` = -1 makes `feder` 0 and `skala` 0.92. At `t` = 1, `feder` is 1 and
        // `skala` is 1. In between, `feder` briefly rises above 1; at `v` = -0.2 it is about
        // 1.047.
        float skala = 0.92f + 0.08f * feder;
        float cx = (links + rechts) / 2f;
        float cy = (oben + unten) / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy + (1f - weich) * 12f); // 12px Versatz beim Start
        g.pose().scale(skala, skala);
        // Moving to the center, scaling and moving back makes the scale pivot around the
        // rectangle's center instead of the screen origin.
        g.pose().translate(-cx, -cy);
        for (GuiEventListener k : kinder) {
            // Only AbstractWidget children receive the alpha. Once the animation is over `t` stays
            // 1, so every later frame sets their alpha to 1.
            if (k instanceof AbstractWidget w) {
                w.setAlpha(weich);
            }
        }
    }

    public static void ende(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }
}
