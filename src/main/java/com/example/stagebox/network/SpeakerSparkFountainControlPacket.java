/*
 * Carries a player's edit of one spark fountain's settings from a speaker menu to the server. On
 * the server thread the handler runs three checks: the open menu must match the speaker, both
 * block entities must exist, and the fountain must be among those wired to that speaker. Only then
 * does it apply the settings, resend the fountain list to the sender and broadcast open-menu
 * updates for the level. A failed check drops the packet without any reply.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerSparkFountainControlPacket(
        BlockPos speakerPos,
        BlockPos fountainPos,
        SparkFountainSettings settings
) {
    public static void encode(SpeakerSparkFountainControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130064_(packet.fountainPos);
        // Settings follow the two positions; decode reads the same three fields in this same
        // order.
        SparkFountainPacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSparkFountainControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSparkFountainControlPacket(
                buffer.m_130135_(),
                buffer.m_130135_(),
                SparkFountainPacketCodec.readSettings(buffer)
        );
    }

    public static void handle(SpeakerSparkFountainControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSparkFountainControlPacket packet, ServerPlayer player) {
        // A single chained condition: the sender must be present and have a speaker menu open at
        // speakerPos, and both positions must hold the expected block entity types. The pattern
        // variables speaker and fountain are bound only when every test passes.
        if (player == null
                || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)
                || !(player.m_9236_().m_7702_(packet.fountainPos) instanceof SparkFountainBlockEntity fountain)) {
            return;
        }

        // Rejects a fountain that exists but isn't wired to this speaker, by matching its position
        // against the speaker's connected fountains.
        boolean connected = StageBoxSpeakerWireNetwork.findConnectedSparkFountains(speaker).stream()
                .anyMatch(connectedFountain -> connectedFountain.m_58899_().equals(packet.fountainPos));
        if (!connected) {
            return;
        }

        // The speaker's position and its isActive state are passed along with the new settings.
        fountain.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
        // The reply reads each fountain's getSettings after applySettings, so the sender sees the
        // server's stored values rather than the ones it requested.
        SpeakerSparkFountainListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }
}
