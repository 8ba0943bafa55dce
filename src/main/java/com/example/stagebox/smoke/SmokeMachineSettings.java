/*
 * Holds one smoke machine's configuration as an immutable record. The compact constructor
 * normalizes mode through SmokeMachineMode.byId and passes each numeric component through
 * Mth.m_14045_ with its MIN_ and MAX_ constants. Every instance, including those from defaults()
 * and withActive, goes through that step. Changing a setting means building a new record.
 */
package com.example.stagebox.smoke;

import net.minecraft.util.Mth;

public record SmokeMachineSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        int densityPercent,
        int outputSpeedPercent,
        int spreadPercent,
        int risePercent,
        int lifetimeTicks,
        int frequencyPercent
) {
    public static final int MIN_DENSITY = 10;
    public static final int MAX_DENSITY = 200;
    public static final int DEFAULT_DENSITY = 100;
    public static final int MIN_OUTPUT_SPEED = 10;
    public static final int MAX_OUTPUT_SPEED = 200;
    public static final int DEFAULT_OUTPUT_SPEED = 100;
    public static final int MIN_SPREAD = 0;
    public static final int MAX_SPREAD = 200;
    public static final int DEFAULT_SPREAD = 75;
    public static final int MIN_RISE = 0;
    public static final int MAX_RISE = 200;
    public static final int DEFAULT_RISE = 60;
    /**
     * Lifetime is counted in ticks rather than percent; the default of 120 lies between the bounds
     * 40 and 300.
     */
    public static final int MIN_LIFETIME_TICKS = 40;
    public static final int MAX_LIFETIME_TICKS = 300;
    public static final int DEFAULT_LIFETIME_TICKS = 120;
    public static final int MIN_FREQUENCY = 10;
    public static final int MAX_FREQUENCY = 200;
    public static final int DEFAULT_FREQUENCY = 100;

    public SmokeMachineSettings {
        // mode is kept as a plain int. Replacing it with the ordinal of the constant that byId
        // returns makes the stored number always an index into SmokeMachineMode.values().
        mode = SmokeMachineMode.byId(mode).ordinal();
        densityPercent = Mth.m_14045_(densityPercent, MIN_DENSITY, MAX_DENSITY);
        outputSpeedPercent = Mth.m_14045_(outputSpeedPercent, MIN_OUTPUT_SPEED, MAX_OUTPUT_SPEED);
        spreadPercent = Mth.m_14045_(spreadPercent, MIN_SPREAD, MAX_SPREAD);
        risePercent = Mth.m_14045_(risePercent, MIN_RISE, MAX_RISE);
        lifetimeTicks = Mth.m_14045_(lifetimeTicks, MIN_LIFETIME_TICKS, MAX_LIFETIME_TICKS);
        frequencyPercent = Mth.m_14045_(frequencyPercent, MIN_FREQUENCY, MAX_FREQUENCY);
    }

    /**
     * Starts inactive, not synced with a speaker, in CONTINUOUS mode, with each DEFAULT_ value,
     * and each of these lies inside its MIN_/MAX_ pair.
     */
    public static SmokeMachineSettings defaults() {
        return new SmokeMachineSettings(
                false,
                false,
                SmokeMachineMode.CONTINUOUS.ordinal(),
                DEFAULT_DENSITY,
                DEFAULT_OUTPUT_SPEED,
                DEFAULT_SPREAD,
                DEFAULT_RISE,
                DEFAULT_LIFETIME_TICKS,
                DEFAULT_FREQUENCY
        );
    }

    /**
     * Copies every other component into a new record, so the compact constructor runs on them
     * again.
     */
    public SmokeMachineSettings withActive(boolean active) {
        return new SmokeMachineSettings(
                active,
                this.syncWithSpeaker,
                this.mode,
                this.densityPercent,
                this.outputSpeedPercent,
                this.spreadPercent,
                this.risePercent,
                this.lifetimeTicks,
                this.frequencyPercent
        );
    }
}
