/*
 * Handles a client's request for the pixel light groups connected to the speaker whose menu it has
 * open. handleOnServer checks the sender, the menu and the speaker block entity. sendCurrentList
 * then builds one snapshot per connected group root and sends a SpeakerPixelLightListPacket to
 * that player only. SpeakerPixelLightControlPacket also calls sendCurrentList after it applies
 * settings.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SpeakerPixelLightListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerPixelLightListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerPixelLightListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPixelLightListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerPixelLightListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPixelLightListRequestPacket packet, ServerPlayer player) {
        // A null sender, an f_36096_ that is not a StageBoxSpeakerMenu, or a menu at another
        // position each end the request silently.
        if (player == null || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        sendCurrentList(player, packet.speakerPos, speaker);
    }

    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, StageBoxSpeakerBlockEntity speaker) {
        List<com.example.stagebox.network.SpeakerPixelLightListPacket.PixelLightSnapshot> groups = new ArrayList<>();
        // Roots come from a search of the wire network starting at the speaker, the same search
        // the control packet uses to validate a target.
        for (BlockPos root : StageBoxSpeakerWireNetwork.findConnectedPixelLightRoots(speaker)) {
            PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(player.m_9236_(), root);
            // A root is skipped when no component is found or the component reports a different
            // root, so only entries whose component agrees on the root are listed.
            if (component == null || !component.rootPos().equals(root)) {
                continue;
            }
            groups.add(new com.example.stagebox.network.SpeakerPixelLightListPacket.PixelLightSnapshot(
                root,
                component.size(),
                component.settings(player.m_9236_())
            ));
        }
        StageBoxNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new SpeakerPixelLightListPacket(speakerPos, groups)
        );
    }
}
