/*
 * Checks the tracking spotlight settings codec in both directions. Full settings are round-tripped
 * with a target UUID and without one, and the buffer must be used up each time. Messages written
 * by hand must decode to clamped values, and a name longer than 64 must be rejected with an
 * exception. The wire helper writes the layout the reader expects: two booleans, the mode, a false
 * flag meaning no UUID follows, the name as a length-prefixed UTF-8 byte string, six ints through
 * m_130130_, and then two fixed-width ints.
 */
package com.example.stagebox.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/**
 * Guards the tracking spotlight wire layout: the optional target UUID, the 64-character target
 * name shared by both sides, and that decoded values land inside the settings' limits.
 */
class TrackingSpotlightPacketCodecTest {
    /**
     * The helper also asserts that no bytes are left over, so the written and read layouts have
     * the same length.
     */
    private static TrackingSpotlightSettings roundTrip(TrackingSpotlightSettings settings) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        TrackingSpotlightPacketCodec.writeSettings(buffer, settings);
        var decoded = TrackingSpotlightPacketCodec.readSettings(buffer);
        assertEquals(0, buffer.readableBytes());
        return decoded;
    }

    /** A whole message, written by hand, without a target and with the given ints. */
    private static FriendlyByteBuf wire(int mode, String name, int... values) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeBoolean(true).writeBoolean(true);
        buffer.m_130130_(mode).writeBoolean(false);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        buffer.m_130130_(bytes.length).writeBytes(bytes);
        for (int i = 0; i < 6; i++) buffer.m_130130_(values[i]);
        // The home pan and home tilt, the last two values in the ints order, go on the wire as
        // fixed-width ints.
        buffer.writeInt(values[6]).writeInt(values[7]);
        return buffer;
    }

    private static List<Integer> ints(TrackingSpotlightSettings s) {
        return List.of(s.trackingRangeBlocks(), s.rotationSpeedPercent(), s.colorRgb(), s.brightnessPercent(),
                s.beamSizePercent(), s.beamRangeBlocks(), s.homePanDegrees(), s.homeTiltDegrees());
    }

    @Test
    void roundTripKeepsEveryFieldWithOrWithoutTarget() {
        // The leading space is stripped first, and the remaining 70 characters are then cut to 64;
        // a negative pan of -170 and a tilt of -14 must survive the round trip.
        var settings = new TrackingSpotlightSettings(true, false, 2, new UUID(1, 2), " " + "n".repeat(70),
                9, 11, 0x123456, 7, 12, 13, -170, -14);
        assertEquals("n".repeat(64), settings.selectedTargetName(), "a long name is cut to 64 after stripping");
        assertEquals(settings, roundTrip(settings));
        // Clearing the target of the defaults gives back the defaults, and round-tripping it
        // exercises the branch where no UUID is sent.
        var untargeted = TrackingSpotlightSettings.defaults().withSelectedTarget(null, null);
        assertEquals(TrackingSpotlightSettings.defaults(), roundTrip(untargeted));
    }

    @Test
    void decodeClampsOutOfRangeValuesAndRejectsOverlongName() {
        var s = TrackingSpotlightPacketCodec.readSettings(
                wire(7, "  Alex  ", 1, 999, 0xFF123456, -5, 500, 0, -400, 100));
        assertEquals(TrackingSpotlightMode.SELECTED_PLAYER.ordinal(), s.mode());
        assertEquals("Alex", s.selectedTargetName());
        assertEquals(List.of(8, 300, 0x123456, 0, 200, 8, -180, 90), ints(s));
        // Mode -1 becomes FIXED. The ranges cap at 256, speed and size rise to 10, colour -1 masks
        // to 0xFFFFFF, brightness caps at 200, pan 400 becomes 180, and tilt -100 rises to -15.
        s = TrackingSpotlightPacketCodec.readSettings(wire(-1, "", 999, 0, -1, 999, 0, 999, 400, -100));
        assertEquals(TrackingSpotlightMode.FIXED.ordinal(), s.mode());
        assertEquals(List.of(256, 10, 0xFFFFFF, 200, 10, 256, 180, -15), ints(s));
        // A 65-character name is one over the 64 limit, so the reader throws a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> TrackingSpotlightPacketCodec.readSettings(wire(0, "n".repeat(65), new int[8])));
    }
}
