/*
 * Names the spark fountain's nine colours, pairing each GUI translation key with a six-hex-digit
 * rgb integer. byId maps a stored integer to a colour through Mth.m_14045_ bounded by 0 and the
 * last index. SparkFountainSettings keeps the chosen colour as its ordinal.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public enum SparkFountainColor {
    GOLD("gui.stagebox.spark_color_gold", 0xFFD25A),
    WHITE("gui.stagebox.spark_color_white", 0xFFFDF2),
    ORANGE("gui.stagebox.spark_color_orange", 0xFF7A24),
    RED("gui.stagebox.spark_color_red", 0xFF3A2F),
    GREEN("gui.stagebox.spark_color_green", 0x69FF65),
    BLUE("gui.stagebox.spark_color_blue", 0x5B7DFF),
    CYAN("gui.stagebox.spark_color_cyan", 0x4DFFFF),
    MAGENTA("gui.stagebox.spark_color_magenta", 0xFF55D7),
    /**
     * RAINBOW carries 0xFFFFFF, the brightest value of any constant, so rgb() alone does not mark
     * it as different from a fixed white.
     */
    RAINBOW("gui.stagebox.spark_color_rainbow", 0xFFFFFF);

    private final String translationKey;
    private final int rgb;

    SparkFountainColor(String translationKey, int rgb) {
        this.translationKey = translationKey;
        this.rgb = rgb;
    }

    public String translationKey() {
        return this.translationKey;
    }

    public int rgb() {
        return this.rgb;
    }

    public static SparkFountainColor byId(int id) {
        SparkFountainColor[] values = values();
        // Because ids are ordinals, adding or moving a constant changes the colour that earlier
        // stored ids resolve to.
        return values[Mth.m_14045_(id, 0, values.length - 1)];
    }
}
