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
    @Test
    void roundTripKeepsEveryFieldAndDecodeClampsOutOfRangeValues() {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        var settings = new SmokeMachineSettings(true, false, 3, 11, 12, 13, 14, 41, 15);
        SmokeMachinePacketCodec.writeSettings(buffer, settings);
        assertEquals(settings, SmokeMachinePacketCodec.readSettings(buffer));
        assertEquals(0, buffer.readableBytes());

        buffer.writeBoolean(false).writeBoolean(true);
        for (int value : new int[] {99, 0, 500, -3, 201, 1, 1000}) buffer.m_130130_(value);
        var s = SmokeMachinePacketCodec.readSettings(buffer);
        assertEquals(List.of(false, true, SmokeMachineMode.SWELL.ordinal(), 10, 200, 0, 200, 40, 200),
                List.of(s.active(), s.syncWithSpeaker(), s.mode(), s.densityPercent(), s.outputSpeedPercent(),
                        s.spreadPercent(), s.risePercent(), s.lifetimeTicks(), s.frequencyPercent()));
        assertEquals(0, SmokeMachineMode.byId(-1).ordinal());
    }
}
