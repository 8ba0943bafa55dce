/*
 * Applies a client's settings to one pixel light group reached through the speaker whose menu the
 * sender has open. The settings record travels as nine untagged fields, so decode must read them
 * in exactly the order encode writes them. On the server thread, handleOnServer checks the menu,
 * the speaker, the wire connection, the component root and the block entity in turn, and stops
 * silently at the first failure. On success it applies the settings to the whole group, resends
 * the pixel light list to the sender and calls broadcastOpenMenus.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerPixelLightControlPacket(BlockPos speakerPos, BlockPos pixelRootPos, PixelLightSettings settings) {
    public static void encode(SpeakerPixelLightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130064_(packet.pixelRootPos);
        // The order is active, syncWithSpeaker, mode, main colour, secondary colour, speed,
        // brightness, reverse, tailLength. SpeakerPixelLightListPacket writes settings in the same
        // order.
        buffer.writeBoolean(packet.settings.active());
        buffer.writeBoolean(packet.settings.syncWithSpeaker());
        buffer.m_130130_(packet.settings.mode());
        buffer.m_130130_(packet.settings.mainColorRgb());
        buffer.m_130130_(packet.settings.secondaryColorRgb());
        buffer.m_130130_(packet.settings.speedPercent());
        buffer.m_130130_(packet.settings.brightnessPercent());
        buffer.writeBoolean(packet.settings.reverse());
        buffer.m_130130_(packet.settings.tailLength());
    }

    public static SpeakerPixelLightControlPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.m_130135_();
        BlockPos pixelRootPos = buffer.m_130135_();
        PixelLightSettings settings = new PixelLightSettings(
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readBoolean(),
            buffer.m_130242_()
        );
        return new SpeakerPixelLightControlPacket(speakerPos, pixelRootPos, settings);
    }

    public static void handle(SpeakerPixelLightControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPixelLightControlPacket packet, ServerPlayer player) {
        if (player == null || !(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // pixelRootPos must be one of the roots found by walking the speaker's wire network, so a
        // client cannot name an unconnected group.
        List<BlockPos> roots = StageBoxSpeakerWireNetwork.findConnectedPixelLightRoots(speaker);
        if (!roots.contains(packet.pixelRootPos)) {
            return;
        }
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(player.m_9236_(), packet.pixelRootPos);
        // The component found at pixelRootPos must report that same position as its rootPos. A
        // null component or a different root ends the handler.
        if (component == null || !component.rootPos().equals(packet.pixelRootPos)) {
            return;
        }
        if (!(player.m_9236_().m_7702_(packet.pixelRootPos) instanceof PixelLightBlockEntity root)) {
            return;
        }

        PixelLightSettings settings = packet.settings;
        // When sync is on, the client's active flag is replaced with the speaker's isActive state,
        // so the lights follow the speaker rather than the toggle sent from the menu.
        if (settings.syncWithSpeaker()) {
            settings = settings.withActive(speaker.isActive());
        }
        // packet.speakerPos is passed whether or not sync is on.
        PixelLightBlockEntity.applySettingsForGroup(root, settings, packet.speakerPos);
        SpeakerPixelLightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }
}
