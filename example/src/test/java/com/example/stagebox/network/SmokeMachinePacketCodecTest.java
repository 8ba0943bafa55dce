/*
 * Checks the smoke machine settings codec. writeSettings followed by readSettings must give equal
 * settings and use up the whole buffer. Messages built by hand with out-of-range ints must decode
 * to clamped values. The decode helper writes the layout itself, two booleans followed by seven
 * ints through m_130130_, so a change in field order or encoding breaks these checks.
 */
package com.example.stagebox.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Guards the smoke machine wire layout and that decoded values land inside the settings' limits. */
class SmokeMachinePacketCodecTest {
    /** Decodes a hand-written message with these seven ints and gives back the decoded ints. */
    private static List<Integer> decode(int... values) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        // These are the two booleans the codec reads before the ints.
        buffer.writeBoolean(true).writeBoolean(false);
        for (int value : values) buffer.m_130130_(value);
        var s = SmokeMachinePacketCodec.readSettings(buffer);
        return List.of(s.mode(), s.densityPercent(), s.outputSpeedPercent(), s.spreadPercent(), s.risePercent(),
                s.lifetimeTicks(), s.frequencyPercent());
    }

    @Test
    void roundTripKeepsEveryFieldAndDecodeClampsOutOfRangeValues() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        var settings = new SmokeMachineSettings(true, false, 3, 11, 12, 13, 14, 41, 15);
        SmokeMachinePacketCodec.writeSettings(buffer, settings);
        assertEquals(settings, SmokeMachinePacketCodec.readSettings(buffer));
        // No bytes are left over, so the reader consumes exactly what the writer wrote.
        assertEquals(0, buffer.readableBytes());

        // High values clamp to the mode SWELL, to 200 for each percentage and to 300 lifetime
        // ticks.
        assertEquals(List.of(SmokeMachineMode.SWELL.ordinal(), 200, 200, 200, 200, 300, 200),
                decode(99, 999, 999, 999, 999, 999, 999));
        // Low values give the mode CONTINUOUS, a minimum of 10 for density, output speed and
        // frequency, a minimum of 0 for spread and rise, and a lifetime of 40.
        assertEquals(List.of(SmokeMachineMode.CONTINUOUS.ordinal(), 10, 10, 0, 0, 40, 10),
                decode(-1, 0, 0, -1, -1, 0, 0));
    }
}
