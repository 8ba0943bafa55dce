/*
 * Lists the spark fountain's ten firing patterns with their GUI translation keys. byId turns a
 * stored integer into a mode via Mth.m_14045_ bounded by 0 and the last index. usesFrequency marks
 * which patterns read a frequency setting.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public enum SparkFountainMode {
    FOUNTAIN("gui.stagebox.spark_mode_fountain"),
    BURST("gui.stagebox.spark_mode_burst"),
    PULSE("gui.stagebox.spark_mode_pulse"),
    DOUBLE("gui.stagebox.spark_mode_double"),
    TRIPLE("gui.stagebox.spark_mode_triple"),
    WAVE("gui.stagebox.spark_mode_wave"),
    BUILDUP("gui.stagebox.spark_mode_buildup"),
    RAPID("gui.stagebox.spark_mode_rapid"),
    TWINKLE("gui.stagebox.spark_mode_twinkle"),
    RANDOM("gui.stagebox.spark_mode_random");

    private final String translationKey;

    SparkFountainMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return this.translationKey;
    }

    public boolean usesFrequency() {
        // Written as two exclusions, so any constant added later counts as using frequency unless
        // it is excluded here too.
        return this != FOUNTAIN && this != TWINKLE;
    }

    public static SparkFountainMode byId(int id) {
        SparkFountainMode[] values = values();
        return values[Mth.m_14045_(id, 0, values.length - 1)];
    }
}
