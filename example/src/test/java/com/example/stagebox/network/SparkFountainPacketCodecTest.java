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
    @Test
    void roundTripKeepsEveryFieldAndDecodeClampsOutOfRangeValues() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        var settings = new SparkFountainSettings(true, false, 4, 3, 26, 11, 999, 6, 12, 1, 5);
        SparkFountainPacketCodec.writeSettings(buffer, settings);
        assertEquals(settings, SparkFountainPacketCodec.readSettings(buffer));
        assertEquals(0, buffer.readableBytes());

        buffer.writeBoolean(false).writeBoolean(true);
        for (int value : new int[] {10, 1, 201, 5, 1001, 101, 9, -1, -1}) buffer.m_130130_(value);
        var s = SparkFountainPacketCodec.readSettings(buffer);
        assertEquals(List.of(false, true, SparkFountainMode.RANDOM.ordinal(), 2, 200, 10, 1000, 100, 10, 0,
                        SparkFountainColor.GOLD.ordinal()),
                List.of(s.active(), s.syncWithSpeaker(), s.mode(), s.heightBlocks(), s.widthPercent(),
                        s.intensityPercent(), s.densityPercent(), s.durationTicks(), s.frequencyPercent(),
                        s.sparklePercent(), s.color()));
        assertEquals(SparkFountainColor.RAINBOW, SparkFountainColor.byId(99));
    }
}
