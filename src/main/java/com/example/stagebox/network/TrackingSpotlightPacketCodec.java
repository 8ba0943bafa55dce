/*
 * Shared helpers that write and read a TrackingSpotlightSettings as thirteen fields in constructor
 * order, plus an optional UUID. Each write must sit at the same position as its read, or every
 * later field is misread.
 */
package com.example.stagebox.network;

import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

final class TrackingSpotlightPacketCodec {
    private TrackingSpotlightPacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, TrackingSpotlightSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.m_130130_(settings.mode());
        writeNullableUuid(buffer, settings.selectedTargetUuid());
        // The target name is limited by MAX_TARGET_NAME_LENGTH on both write and read.
        buffer.m_130072_(settings.selectedTargetName(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        buffer.m_130130_(settings.trackingRangeBlocks());
        buffer.m_130130_(settings.rotationSpeedPercent());
        buffer.m_130130_(settings.colorRgb());
        buffer.m_130130_(settings.brightnessPercent());
        buffer.m_130130_(settings.beamSizePercent());
        buffer.m_130130_(settings.beamRangeBlocks());
        // Pan and tilt are written with writeInt, a fixed four-byte signed value, and read back
        // with readInt.
        buffer.writeInt(settings.homePanDegrees());
        buffer.writeInt(settings.homeTiltDegrees());
    }

    static TrackingSpotlightSettings readSettings(FriendlyByteBuf buffer) {
        return new TrackingSpotlightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                readNullableUuid(buffer),
                buffer.m_130136_(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    /**
     * A presence flag comes first. For null only that single false byte is written; otherwise true
     * is followed by the UUID.
     */
    static void writeNullableUuid(FriendlyByteBuf buffer, UUID uuid) {
        buffer.writeBoolean(uuid != null);
        if (uuid != null) {
            buffer.m_130077_(uuid);
        }
    }

    /**
     * Reads the flag and then the UUID only if the flag was true, mirroring writeNullableUuid.
     */
    static UUID readNullableUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }
}
