/*
 * Builds floodlight settings from out-of-range and non-finite inputs and checks the stored values:
 * the colour is 0xFFFFFF whatever is passed, yaw is clamped to ±180 and pitch to ±80, NaN and
 * infinities become 0, the defaults have a pitch of 15, and withActive changes only the active
 * flag.
 */
package com.example.stagebox.floodlight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the limits of floodlight settings: always white, yaw within ±180, pitch within ±80. */
class StageFloodlightSettingsTest {
    @Test
    void constructorForcesWhiteAndClampsAngles() {
        // A yaw of 270 clamps to 180 rather than wrapping round to -90.
        var settings = new StageFloodlightSettings(true, true, 0xFF0000, 270, -90);
        assertEquals(List.of(0xFFFFFF, 180F, -80F),
                List.of(settings.colorRgb(), settings.yawDegrees(), settings.pitchDegrees()));
        var low = new StageFloodlightSettings(true, true, 0, -270, 90);
        assertEquals(List.of(-180F, 80F), List.of(low.yawDegrees(), low.pitchDegrees()));
        // Negative infinity gives 0 rather than -80, so non-finite values are zeroed instead of
        // being clamped.
        var nonFinite = new StageFloodlightSettings(false, false, 0, Float.NaN, Float.NEGATIVE_INFINITY);
        assertEquals(List.of(0F, 0F), List.of(nonFinite.yawDegrees(), nonFinite.pitchDegrees()));
        assertEquals(15.0F, StageFloodlightSettings.defaults().pitchDegrees());
        // The result equals settings built from the clamped values, which shows that withActive
        // carries over the stored yaw and pitch.
        assertEquals(new StageFloodlightSettings(false, true, 0, 180, -80), settings.withActive(false));
    }
}
