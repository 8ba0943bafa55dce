/*
 * Holds one spark fountain's configuration as an immutable record. The compact constructor
 * normalizes mode and color through their enums' byId and passes each numeric component through
 * Mth.m_14045_ with its MIN_/MAX_ constants. As a result, every instance, from defaults(),
 * withActive or elsewhere, goes through the same normalization. Settings change only by
 * constructing a new record.
 */
package com.example.stagebox.spark;

import net.minecraft.util.Mth;

public record SparkFountainSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int heightBlocks,
        int widthPercent,
        int intensityPercent,
        int densityPercent,
        int durationTicks,
        int frequencyPercent,
        int sparklePercent,
        int color
) {
    /**
     * Height is in whole blocks, 2 to 20 with default 7, unlike the width, intensity, frequency
     * and sparkle fields, which are percentages.
     */
    public static final int MIN_HEIGHT_BLOCKS = 2;
    public static final int MAX_HEIGHT_BLOCKS = 20;
    public static final int DEFAULT_HEIGHT_BLOCKS = 7;
    public static final int MIN_WIDTH = 25;
    public static final int MAX_WIDTH = 200;
    public static final int DEFAULT_WIDTH = 100;
    public static final int MIN_INTENSITY = 10;
    public static final int MAX_INTENSITY = 200;
    public static final int DEFAULT_INTENSITY = 100;
    public static final int MIN_DENSITY = 10;
    /**
     * Density allows up to 1000, five times the 200 maximum of the other percentage fields.
     */
    public static final int MAX_DENSITY = 1000;
    public static final int DEFAULT_DENSITY = 100;
    /**
     * Duration is in ticks, 5 to 100 with default 30.
     */
    public static final int MIN_DURATION_TICKS = 5;
    public static final int MAX_DURATION_TICKS = 100;
    public static final int DEFAULT_DURATION_TICKS = 30;
    public static final int MIN_FREQUENCY = 10;
    public static final int MAX_FREQUENCY = 200;
    public static final int DEFAULT_FREQUENCY = 100;
    /**
     * Sparkle alone among the percentages may go down to 0.
     */
    public static final int MIN_SPARKLE = 0;
    public static final int MAX_SPARKLE = 200;
    public static final int DEFAULT_SPARKLE = 100;

    public SparkFountainSettings {
        // Both mode and color are stored as ints. Rewriting each as the ordinal of the constant
        // byId returns keeps them valid indexes into their enums' values().
        mode = SparkFountainMode.byId(mode).ordinal();
        heightBlocks = Mth.m_14045_(heightBlocks, MIN_HEIGHT_BLOCKS, MAX_HEIGHT_BLOCKS);
        widthPercent = Mth.m_14045_(widthPercent, MIN_WIDTH, MAX_WIDTH);
        intensityPercent = Mth.m_14045_(intensityPercent, MIN_INTENSITY, MAX_INTENSITY);
        densityPercent = Mth.m_14045_(densityPercent, MIN_DENSITY, MAX_DENSITY);
        durationTicks = Mth.m_14045_(durationTicks, MIN_DURATION_TICKS, MAX_DURATION_TICKS);
        frequencyPercent = Mth.m_14045_(frequencyPercent, MIN_FREQUENCY, MAX_FREQUENCY);
        sparklePercent = Mth.m_14045_(sparklePercent, MIN_SPARKLE, MAX_SPARKLE);
        color = SparkFountainColor.byId(color).ordinal();
    }

    /**
     * Starts inactive, unsynced, in FOUNTAIN mode with GOLD colour and each DEFAULT_ value inside
     * its bounds.
     */
    public static SparkFountainSettings defaults() {
        return new SparkFountainSettings(
                false,
                false,
                SparkFountainMode.FOUNTAIN.ordinal(),
                DEFAULT_HEIGHT_BLOCKS,
                DEFAULT_WIDTH,
                DEFAULT_INTENSITY,
                DEFAULT_DENSITY,
                DEFAULT_DURATION_TICKS,
                DEFAULT_FREQUENCY,
                DEFAULT_SPARKLE,
                SparkFountainColor.GOLD.ordinal()
        );
    }

    /**
     * Copies every other component unchanged into a new record, which passes through the compact
     * constructor again.
     */
    public SparkFountainSettings withActive(boolean active) {
        return new SparkFountainSettings(
                active,
                this.syncWithSpeaker,
                this.mode,
                this.heightBlocks,
                this.widthPercent,
                this.intensityPercent,
                this.densityPercent,
                this.durationTicks,
                this.frequencyPercent,
                this.sparklePercent,
                this.color
        );
    }
}
