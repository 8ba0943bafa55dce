/*
 * Writes and reads SparkFountainSettings in one fixed order: active and syncWithSpeaker as
 * booleans, then nine int fields from mode through color, written with m_130130_ and read with
 * m_130242_.
 */
package com.example.stagebox.network;

import com.example.stagebox.spark.SparkFountainSettings;

import net.minecraft.network.FriendlyByteBuf;

final class SparkFountainPacketCodec {
    private SparkFountainPacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, SparkFountainSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.m_130130_(settings.mode());
        buffer.m_130130_(settings.heightBlocks());
        buffer.m_130130_(settings.widthPercent());
        buffer.m_130130_(settings.intensityPercent());
        buffer.m_130130_(settings.densityPercent());
        buffer.m_130130_(settings.durationTicks());
        buffer.m_130130_(settings.frequencyPercent());
        buffer.m_130130_(settings.sparklePercent());
        buffer.m_130130_(settings.color());
    }

    /**
     * The nine int reads fill the constructor in writeSettings' order because arguments are
     * evaluated left to right. The two methods must change together.
     */
    static SparkFountainSettings readSettings(FriendlyByteBuf buffer) {
        return new SparkFountainSettings(buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }
}
