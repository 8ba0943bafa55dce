/*
 * Builds pixel light settings from out-of-range inputs and checks the stored values. The mode is
 * limited to a known value, each colour keeps only its low 24 bits, and speed, brightness and tail
 * length are clamped. Switching withActive on and then off again gives back equal settings.
 */
package com.example.stagebox.pixel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the limits of pixel light settings: mode fallback, 24-bit colours and value clamps. */
class PixelLightSettingsTest {
    private static List<Integer> ints(PixelLightSettings s) {
        return List.of(s.mode(), s.mainColorRgb(), s.secondaryColorRgb(), s.speedPercent(), s.brightnessPercent(),
                s.tailLength());
    }

    @Test
    void constructorNormalisesModeColoursAndClampsValues() {
        // Mode 16 gives STROBE and colour -1 masks to 0xFFFFFF. Speed is capped at 1000,
        // brightness at 100 and tail length at 200.
        assertEquals(List.of(PixelLightMode.STROBE.ordinal(), 0x32F6FF, 0xFFFFFF, 1000, 100, 200),
                ints(new PixelLightSettings(true, true, 16, 0xFF32F6FF, -1, 1001, 101, true, 201)));
        // Mode -1 gives SOLID. Speed and tail length rise to 1, and brightness -1 rises to 0.
        assertEquals(List.of(PixelLightMode.SOLID.ordinal(), 0, 0, 1, 0, 1),
                ints(new PixelLightSettings(false, false, -1, 0, 0, 0, -1, false, 0)));
        var settings = new PixelLightSettings(false, true, 3, 1, 2, 3, 4, true, 5);
        // Switching the active flag on and back off must leave every other field unchanged, so the
        // result equals the original.
        assertEquals(settings, settings.withActive(true).withActive(false));
    }
}
