/*
 * Holds shared colors and fonts as static constants for the themed UI; the private constructor
 * keeps it from being instantiated.
 */
package org.welnevel.loader.ui;

import java.awt.Color;
import java.awt.Font;

/** Palette and fonts for the themed UI. */
public final class Theme {
    public static final Color ACCENT = new Color(0x4CAF7D);     // green
    public static final Color HEADER_A = new Color(0x2A2E37);
    public static final Color HEADER_B = new Color(0x20232A);
    public static final Color MUTED = new Color(0x9AA0AA);
    public static final Color LOG_BG = new Color(0x15171B);
    public static final Color LOG_FG = new Color(0xC7CCD4);

    /**
     * AWT substitutes a default logical font if Segoe UI or Consolas is not installed.
     */
    public static final Font H1 = new Font("Segoe UI", Font.BOLD, 24);
    public static final Font H2 = new Font("Segoe UI", Font.PLAIN, 12);
    public static final Font MONO = new Font("Consolas", Font.PLAIN, 12);

    private Theme() {}
}
