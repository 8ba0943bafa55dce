package com.example.stagebox.pixel;

/**
 * The pixel-light palette, in the order the editor's colour buttons step through it. Colours are
 * 0xRRGGBB; RAINBOW is a marker the renderer replaces with moving hues. It fits in the 24 bits
 * PixelLightSettings keeps and is no colour of the palette.
 */
public enum PixelLightColor {
    CYAN(0x32F6FF, "cyan"),
    PINK(0xFF4FA3, "pink"),
    WHITE(0xFFFFFF, "white"),
    RED(0xFF2A2A, "red"),
    ORANGE(0xFF8A1F, "orange"),
    YELLOW(0xFFE03A, "yellow"),
    GREEN(0x3DFF5A, "green"),
    BLUE(0x3A6BFF, "blue"),
    PURPLE(0xA64DFF, "purple"),
    RAINBOW(0xFFFFFE, "rainbow");

    private final int rgb;
    private final String name;

    PixelLightColor(int rgb, String name) {
        this.rgb = rgb;
        this.name = name;
    }

    public int rgb() {
        return this.rgb;
    }

    public String translationKey() {
        return "gui.stagebox.pixel_color_" + this.name;
    }

    public static boolean isRainbow(int rgb) {
        return (rgb & 0xFFFFFF) == RAINBOW.rgb;
    }

    /**
     * The palette colour after the given one, wrapping to the first; a colour that is not in the
     * palette gives the first.
     */
    public static int nextRgb(int rgb) {
        PixelLightColor[] colors = values();
        for (int i = 0; i < colors.length; i++) {
            if (colors[i].rgb == (rgb & 0xFFFFFF)) {
                return colors[(i + 1) % colors.length].rgb;
            }
        }
        return colors[0].rgb;
    }
}
