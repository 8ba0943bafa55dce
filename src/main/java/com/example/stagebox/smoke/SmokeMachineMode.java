/*
 * Lists the smoke machine's ten output patterns, each with its GUI translation key. byId turns a
 * stored integer into a mode by passing it through Mth.m_14045_ with 0 and the last index as
 * bounds. usesFrequency tells which patterns read a frequency setting.
 */
package com.example.stagebox.smoke;

import net.minecraft.util.Mth;

public enum SmokeMachineMode {
    CONTINUOUS("gui.stagebox.smoke_mode_continuous"),
    PULSE("gui.stagebox.smoke_mode_pulse"),
    BURST("gui.stagebox.smoke_mode_burst"),
    INTERMITTENT("gui.stagebox.smoke_mode_intermittent"),
    WAVE("gui.stagebox.smoke_mode_wave"),
    RAMP("gui.stagebox.smoke_mode_ramp"),
    ROLLING("gui.stagebox.smoke_mode_rolling"),
    HAZE("gui.stagebox.smoke_mode_haze"),
    RANDOM("gui.stagebox.smoke_mode_random"),
    SWELL("gui.stagebox.smoke_mode_swell");

    private final String translationKey;

    SmokeMachineMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return this.translationKey;
    }

    public static SmokeMachineMode byId(int id) {
        SmokeMachineMode[] values = values();
        // The id is the constant's ordinal, so reordering or inserting constants changes which
        // mode a previously stored id decodes to.
        return values[Mth.m_14045_(id, 0, values.length - 1)];
    }

    public boolean usesFrequency() {
        // The switch names every constant and has no default, so a new constant will not compile
        // until it is placed in one of the two branches.
        return switch (this) {
            case CONTINUOUS, ROLLING, HAZE -> false;
            case PULSE, BURST, INTERMITTENT, WAVE, RAMP, RANDOM, SWELL -> true;
        };
    }
}
