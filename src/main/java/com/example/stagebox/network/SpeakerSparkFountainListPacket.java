/*
 * Server-to-client list of the spark fountains wired to a speaker, each given as a position and
 * its settings. The constructor copies the list. encode cuts a longer list to its first
 * MAX_FOUNTAINS entries, and decode clamps a larger count read from the buffer to the same limit.
 * On receipt the packet goes to StageBoxClientPacketHandler on the client's main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.spark.SparkFountainSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerSparkFountainListPacket(
        BlockPos speakerPos,
        List<SparkFountainSnapshot> fountains
) {
    private static final int MAX_FOUNTAINS = 256;

    public SpeakerSparkFountainListPacket {
        speakerPos = speakerPos.m_7949_();
        // List.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list don't reach the packet.
        fountains = List.copyOf(fountains);
    }

    public static void encode(SpeakerSparkFountainListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        // Writes the capped count rather than the list size, so the number of entries written
        // always matches the count decode reads. For example, 300 fountains send count 256
        // followed by the first 256 entries.
        int count = Math.min(packet.fountains.size(), MAX_FOUNTAINS);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            SparkFountainSnapshot fountain = packet.fountains.get(i);
            buffer.m_130064_(fountain.pos());
            SparkFountainPacketCodec.writeSettings(buffer, fountain.settings());
        }
    }

    public static SpeakerSparkFountainListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        // Clamping the count read from the buffer keeps both the allocation and the loop at 256 or
        // fewer.
        int count = Math.min(buffer.m_130242_(), MAX_FOUNTAINS);
        List<SparkFountainSnapshot> fountains = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            fountains.add(new SparkFountainSnapshot(buffer.m_130135_(), SparkFountainPacketCodec.readSettings(buffer)));
        }
        return new SpeakerSparkFountainListPacket(speakerPos, fountains);
    }

    public static void handle(SpeakerSparkFountainListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleSparkFountainList(packet));
        context.setPacketHandled(true);
    }

    public record SparkFountainSnapshot(BlockPos pos, SparkFountainSettings settings) {
        public SparkFountainSnapshot {
            pos = pos.m_7949_();
        }
    }
}
