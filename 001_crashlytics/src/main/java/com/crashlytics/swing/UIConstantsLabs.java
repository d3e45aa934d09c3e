/*
 * Shared Swing colors and sizes for app tables, buttons on dark and light backgrounds, text
 * fields, the status panel and an orange button style. Every member is a public static final
 * constant that other classes read directly, and the class keeps no state.
 */
package com.crashlytics.swing;

import java.awt.Color;

public class UIConstantsLabs {
    // App Table Colors
    public static final Color APP_TABLE_SELECTION_COLOR = new Color(0x2B6591);
    public static final Color APP_TABLE_GRID_COLOR = new Color(0x344551);

    // Button Colors
    public static final Color BUTTON_NORMAL_COLOR = new Color(0x5FA9DD);
    /**
     * All four float components are zero, so this color is fully transparent and painting with it
     * leaves the background showing.
     */
    public static final Color BUTTON_TRANSPARENT_BACKGROUND = new Color(0f, 0f, 0f, 0f);
    public static final Color BUTTON_HOVER_BACKGROUND = new Color(0x4784B2);    // blue
    public static final Color BUTTON_HOVER_TEXT_COLOR = Color.WHITE;
    public static final Color BUTTON_HOVER_BORDER_COLOR = new Color(0x5AA2D4);  // light blue
    public static final Color BUTTON_DISABLED = new Color(0x31668A);
    public static final Color BUTTON_DISABLED_BORDER_COLOR = new Color(0x1E5073);

    //Button colors on light background
    public static final Color BUTTON_NORMAL_COLOR_ON_LIGHT = new Color(0x407ED7);
    /**
     * The hover background and the hover border below use the same values as the dark-background
     * hover colors, so only the normal and disabled states differ between the two sets.
     */
    public static final Color BUTTON_HOVER_BACKGROUND_ON_LIGHT = new Color(0x4784B2);   // blue
    public static final Color BUTTON_HOVER_TEXT_COLOR_ON_LIGHT = Color.WHITE;
    public static final Color BUTTON_HOVER_BORDER_COLOR_ON_LIGHT = new Color(0x5AA2D4); // light blue
    /**
     * The disabled face and the disabled border share one value, so a disabled button shows no
     * visible edge.
     */
    public static final Color BUTTON_DISABLED_ON_LIGHT = new Color(0xE2EDF9);           // off white
    public static final Color BUTTON_DISABLED_BORDER_COLOR_ON_LIGHT = new Color(0xE2EDF9);// same as face

    // Button Sizes
    public static final int BUTTON_WIDTH = 52;
    public static final int BUTTON_HEIGHT = 29;

    // Text Field Colors
    public static final Color TEXT_FIELD_BORDER_COLOR = new Color(1f, 1f, 1f, (float)0.3);

    // Status Panel Colors
    public static final Color STATUS_PANEL_COLOR = new Color(0x1A4568);
    public static final Color STATUS_PANEL_TEXT_COLOR = Color.white;            // white

    // Lighter Button Background (Orange)
    public static final Color BUTTON_ORANGE_BACKGROUND = new Color(0xEF5E4B);
    /**
     * The pressed and hover variants are both lighter than the base orange.
     */
    public static final Color BUTTON_ORANGE_BACKGROUND_PRESSED = new Color(0xF17C6D);
    public static final Color BUTTON_ORANGE_BACKGROUND_HOVER = new Color(0xF97F6F);
}
