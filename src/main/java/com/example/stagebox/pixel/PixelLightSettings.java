/*
 * Holds one pixel light group's configuration as an immutable record whose numeric fields are
 * brought into range whenever an instance is built, including those from defaults and withActive.
 */
package com.example.stagebox.pixel;

import net.minecraft.util.Mth;

public record PixelLightSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int mainColorRgb,
        int secondaryColorRgb,
        int speedPercent,
        int brightnessPercent,
        boolean reverse,
        int tailLength) {
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 1000;
    public static final int DEFAULT_SPEED = 50;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int MIN_TAIL_LENGTH = 1;
    public static final int MAX_TAIL_LENGTH = 200;
    public static final int DEFAULT_TAIL_LENGTH = 6;
    public static final int DEFAULT_MAIN_COLOR = 0x32F6FF;
    public static final int DEFAULT_SECONDARY_COLOR = 0xFF4FA3;

    /**
     * Runs on every construction: mode goes through PixelLightMode.byId, so 40 becomes 15; colors
     * keep only the low 24 bits, so 0xFF123456 becomes 0x123456; speed is held to 1..1000,
     * brightness to 0..100 and tail length to 1..200, so a speed of 0 becomes 1.
     */
    public PixelLightSettings {
        mode = PixelLightMode.byId(mode).ordinal();
        mainColorRgb &= 0xFFFFFF;
        secondaryColorRgb &= 0xFFFFFF;
        speedPercent = Mth.m_14045_(speedPercent, MIN_SPEED, MAX_SPEED);
        brightnessPercent = Mth.m_14045_(brightnessPercent, 0, 100);
        tailLength = Mth.m_14045_(tailLength, MIN_TAIL_LENGTH, MAX_TAIL_LENGTH);
    }

    public static PixelLightSettings defaults() {
        return new PixelLightSettings(
                false,
                false,
                PixelLightMode.SOLID.ordinal(),
                DEFAULT_MAIN_COLOR,
                DEFAULT_SECONDARY_COLOR,
                DEFAULT_SPEED,
                DEFAULT_BRIGHTNESS,
                false,
                DEFAULT_TAIL_LENGTH);
    }

    /**
     * Copies every other field unchanged, and the new record passes through the same
     * normalization.
     */
    public PixelLightSettings withActive(boolean active) {
        return new PixelLightSettings(
                active,
                this.syncWithSpeaker,
                this.mode,
                this.mainColorRgb,
                this.secondaryColorRgb,
                this.speedPercent,
                this.brightnessPercent,
                this.reverse,
                this.tailLength);
    }
}
