/*
 * Checks the spark fountain settings codec. writeSettings followed by readSettings must give equal
 * settings and use up the whole buffer. Messages built by hand with out-of-range ints must decode
 * to clamped values. The decode helper writes two booleans followed by nine ints through
 * m_130130_, in the order mode, height, width, intensity, density, duration, frequency, sparkle
 * and colour.
 */
package com.example.stagebox.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Guards the spark fountain wire layout and that decoded values land inside the settings' limits. */
class SparkFountainPacketCodecTest {
    /** Decodes a hand-written message with these nine ints and gives back the decoded ints. */
    private static List<Integer> decode(int... values) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeBoolean(true).writeBoolean(false);
        for (int value : values) buffer.m_130130_(value);
        var s = SparkFountainPacketCodec.readSettings(buffer);
        return List.of(s.mode(), s.heightBlocks(), s.widthPercent(), s.intensityPercent(), s.densityPercent(),
                s.durationTicks(), s.frequencyPercent(), s.sparklePercent(), s.color());
    }

    @Test
    void roundTripKeepsEveryFieldAndDecodeClampsOutOfRangeValues() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        // A density of 999 is inside its cap of 1000, so the round trip keeps it unchanged.
        var settings = new SparkFountainSettings(true, false, 4, 3, 26, 11, 999, 6, 12, 1, 5);
        SparkFountainPacketCodec.writeSettings(buffer, settings);
        assertEquals(settings, SparkFountainPacketCodec.readSettings(buffer));
        assertEquals(0, buffer.readableBytes());

        // The upper limits are the mode RANDOM, a height of 20, a density of 1000, a duration of
        // 100, 200 for the other percentages, and the colour RAINBOW.
        assertEquals(List.of(SparkFountainMode.RANDOM.ordinal(), 20, 200, 200, 1000, 100, 200, 200,
                SparkFountainColor.RAINBOW.ordinal()), decode(99, 99, 9999, 9999, 9999, 999, 999, 999, 99));
        // The lower limits are the mode FOUNTAIN, a height of 2, a width of 25, 10 for intensity,
        // density and frequency, a duration of 5, a sparkle of 0, and the colour GOLD.
        assertEquals(List.of(SparkFountainMode.FOUNTAIN.ordinal(), 2, 25, 10, 10, 5, 10, 0,
                SparkFountainColor.GOLD.ordinal()), decode(-1, 0, 0, 0, 0, 0, 0, -1, -1));
    }
}
