/*
 * Supplies one colour palette for dark or light mode, chosen once in the constructor. It draws
 * bevelled panels, sunken fields, item slots, separators and progress bars with that palette.
 * Every shape is built from stacked fill calls, and later fills paint over earlier ones, so the
 * order of fills in each method decides which edge shows where they meet.
 */
package de.syviza.shop;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 3D-Rahmen und Farben im Vanilla-Stil, wahlweise dunkel oder hell.
 */
public final class Stil {
    /**
     * All colours are ARGB ints with full alpha. Each final field is assigned in both branches of
     * the constructor, except SCHWARZ, which is the same for both modes.
     */
    public final int RAHMEN;
    public final int HELL;
    public final int DUNKEL;
    public final int SCHWARZ;
    public final int SLOT;
    public final int SLOT_DUNKEL;
    public final int SLOT_HELL;
    public final int SCHRIFT;
    public final int LEISE;
    public final int GRUEN;
    public final int GELB;
    public final int ROT;
    public final int GOLD;
    public final int BLAU;
    public final int LILA;
    public final int BALKEN_OK;
    public final int BALKEN_TEIL;
    public final boolean dunkel;

    public Stil(boolean dunkel) {
        this.dunkel = dunkel;
        SCHWARZ = 0xFF000000;
        if (dunkel) {
            RAHMEN = 0xFF1C1D21;
            HELL = 0xFF3A3C43;
            DUNKEL = 0xFF0C0C0E;
            SLOT = 0xFF2A2C31;
            SLOT_DUNKEL = 0xFF101113;
            SLOT_HELL = 0xFF464951;
            SCHRIFT = 0xFFE8E8EC;
            LEISE = 0xFF9A9CA6;
            GRUEN = 0xFF5EE07A;
            GELB = 0xFFFFD24D;
            ROT = 0xFFFF6B6B;
            GOLD = 0xFFFFC857;
            BLAU = 0xFF6FB2FF;
            LILA = 0xFFC99BFF;
            BALKEN_OK = 0xFF4CC96A;
            BALKEN_TEIL = 0xFFE8B53C;
        } else {
            RAHMEN = 0xFFC6C6C6;
            HELL = 0xFFFFFFFF;
            DUNKEL = 0xFF555555;
            SLOT = 0xFF8B8B8B;
            SLOT_DUNKEL = 0xFF373737;
            SLOT_HELL = 0xFFFFFFFF;
            SCHRIFT = 0xFF404040;
            LEISE = 0xFF6B6B6B;
            GRUEN = 0xFF2E7D32;
            GELB = 0xFF8A6D00;
            ROT = 0xFFB3261E;
            GOLD = 0xFF9A6B00;
            BLAU = 0xFF1F5FAF;
            LILA = 0xFF7A3FB0;
            BALKEN_OK = 0xFF3FA34D;
            BALKEN_TEIL = 0xFFD39B1A;
        }
    }

    /**
     * Draws a raised panel: a 1 px black outline, the RAHMEN face, a 2 px light band along the top
     * and left, and a 2 px dark band along the bottom and right. Because each band stops short of
     * the other, the bottom-left and top-right 2×2 corners keep the face colour.
     */
    public void kasten(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, SCHWARZ);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, RAHMEN);
        g.fill(x0 + 1, y0 + 1, x1 - 3, y0 + 3, HELL);
        g.fill(x0 + 1, y0 + 1, x0 + 3, y1 - 3, HELL);
        g.fill(x0 + 3, y1 - 3, x1 - 1, y1 - 1, DUNKEL);
        g.fill(x1 - 3, y0 + 3, x1 - 1, y1 - 1, DUNKEL);
    }

    /**
     * Draws a sunken field: a SLOT fill with dark 1 px top and left edges and light 1 px bottom
     * and right edges. The dark lines stop 1 px early and the light ones start 1 px in, so the
     * top-right and bottom-left corner pixels keep the SLOT colour.
     */
    public void feld(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, SLOT);
        g.fill(x0, y0, x1 - 1, y0 + 1, SLOT_DUNKEL);
        g.fill(x0, y0, x0 + 1, y1 - 1, SLOT_DUNKEL);
        g.fill(x0 + 1, y1 - 1, x1, y1, SLOT_HELL);
        g.fill(x1 - 1, y0 + 1, x1, y1, SLOT_HELL);
    }

    /** Slot für ein Item-Symbol, 18×18 ab links-oben wie im Inventar. */
    public void slot(GuiGraphicsExtractor g, int x, int y) {
        feld(g, x, y, x + 18, y + 18);
    }

    public void trenner(GuiGraphicsExtractor g, int x0, int x1, int y) {
        g.fill(x0, y, x1, y + 1, DUNKEL);
        g.fill(x0, y + 1, x1, y + 2, HELL);
    }

    /** Balken im Slot-Stil. {@code anteil} 0..1. */
    public void balken(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe, double anteil, int farbe) {
        g.fill(x, y, x + breite, y + hoehe, SLOT_DUNKEL);
        // `anteil` is clamped to 0..1 before scaling. For example, `breite` 50 with `anteil` 0.33
        // fills round(16.5) = 17 px. A width that rounds to 0 draws only the dark track.
        int voll = (int) Math.round(breite * Math.max(0.0, Math.min(1.0, anteil)));
        if (voll > 0) {
            g.fill(x, y, x + voll, y + hoehe, farbe);
            g.fill(x, y, x + voll, y + 1, 0x40FFFFFF); // Lichtkante oben
        }
    }
}
