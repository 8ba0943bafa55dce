/*
 * Lists the pixel light animation modes, each with a translation key and three flags saying
 * whether the mode reads the secondary color, the tail length and the direction setting; byId
 * turns a stored integer back into a mode, holding it to the declared range.
 */
package com.example.stagebox.pixel;

import net.minecraft.util.Mth;

public enum PixelLightMode {
    /**
     * Constant order is the id, because byId indexes values() and PixelLightSettings stores the
     * mode as an ordinal, so reordering or inserting constants changes what saved ids mean.
     */
    SOLID("gui.stagebox.pixel_mode_solid", false, false, false),
    CHASE("gui.stagebox.pixel_mode_chase", false, true, true),
    COMET("gui.stagebox.pixel_mode_comet", true, true, true),
    RAINBOW("gui.stagebox.pixel_mode_rainbow", false, false, true),
    RAINBOW_CHASE("gui.stagebox.pixel_mode_rainbow_chase", false, false, true),
    PULSE("gui.stagebox.pixel_mode_pulse", false, false, false),
    ALTERNATE("gui.stagebox.pixel_mode_alternate", true, false, true),
    WIPE("gui.stagebox.pixel_mode_wipe", true, false, true),
    BOUNCE("gui.stagebox.pixel_mode_bounce", true, true, true),
    COLOR_CYCLE("gui.stagebox.pixel_mode_color_cycle", false, false, false),
    SCANNER("gui.stagebox.pixel_mode_scanner", true, true, true),
    TWINKLE("gui.stagebox.pixel_mode_twinkle", true, false, true),
    FILL("gui.stagebox.pixel_mode_fill", true, false, true),
    WAVE("gui.stagebox.pixel_mode_wave", true, false, true),
    RANDOM_CHASE("gui.stagebox.pixel_mode_random_chase", true, true, true),
    STROBE("gui.stagebox.pixel_mode_strobe", false, false, false);

    private final String translationKey;
    private final boolean usesSecondaryColor;
    private final boolean usesTailLength;
    private final boolean usesDirection;

    PixelLightMode(String translationKey, boolean usesSecondaryColor, boolean usesTailLength, boolean usesDirection) {
        this.translationKey = translationKey;
        this.usesSecondaryColor = usesSecondaryColor;
        this.usesTailLength = usesTailLength;
        this.usesDirection = usesDirection;
    }

    public String translationKey() {
        return this.translationKey;
    }

    public boolean usesSecondaryColor() {
        return this.usesSecondaryColor;
    }

    public boolean usesTailLength() {
        return this.usesTailLength;
    }

    public boolean usesDirection() {
        return this.usesDirection;
    }

    /**
     * Out-of-range ids are held by Mth.m_14045_ to 0..15 instead of throwing, e.g. 99 gives STROBE
     * and -1 gives SOLID.
     */
    public static PixelLightMode byId(int id) {
        PixelLightMode[] values = values();
        return values[Mth.m_14045_(id, 0, values.length - 1)];
    }
}
