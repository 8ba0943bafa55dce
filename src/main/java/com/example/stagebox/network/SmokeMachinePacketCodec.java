/*
 * Writes and reads SmokeMachineSettings in one fixed order: active and syncWithSpeaker as
 * booleans, then seven int fields written with m_130130_ and read with m_130242_.
 */
package com.example.stagebox.network;

import com.example.stagebox.smoke.SmokeMachineSettings;

import net.minecraft.network.FriendlyByteBuf;

final class SmokeMachinePacketCodec {
    private SmokeMachinePacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, SmokeMachineSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.m_130130_(settings.mode());
        buffer.m_130130_(settings.densityPercent());
        buffer.m_130130_(settings.outputSpeedPercent());
        buffer.m_130130_(settings.spreadPercent());
        buffer.m_130130_(settings.risePercent());
        buffer.m_130130_(settings.lifetimeTicks());
        buffer.m_130130_(settings.frequencyPercent());
    }

    /**
     * Java's left-to-right argument evaluation makes the reads follow writeSettings. Adding or
     * reordering a settings field means changing both methods together.
     */
    static SmokeMachineSettings readSettings(FriendlyByteBuf buffer) {
        return new SmokeMachineSettings(buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_());
    }
}
