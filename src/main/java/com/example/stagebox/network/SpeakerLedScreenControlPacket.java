/*
 * Carries a client's edit of one LED screen group's settings to the server and applies it there.
 * encode and decode must keep the same field order: two positions, the text capped at
 * StageLedScreenBlockEntity.MAX_TEXT_LENGTH, five integers, then two booleans. handle queues the
 * work with enqueueWork. handleOnServer then checks the sender's menu, the speaker, the speaker's
 * link to the screen root and the screen's group before it calls applySettingsForGroup. After
 * applying the settings, it resends the speaker's screen list to the sender and calls
 * broadcastOpenMenus on the server level.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record SpeakerLedScreenControlPacket(
    BlockPos speakerPos,
    BlockPos ledRootPos,
    String text,
    int colorRgb,
    int mode,
    int speedPercent,
    int brightnessPercent,
    int textScalePercent,
    boolean screenOn,
    boolean syncWithSpeaker
) {
    public static void encode(SpeakerLedScreenControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130064_(packet.ledRootPos);
        // The text passes through sanitizeText before it is written, using the same
        // MAX_TEXT_LENGTH cap that decode reads with, so both sides agree on the length limit.
        buffer.m_130072_(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        buffer.m_130130_(packet.colorRgb);
        buffer.m_130130_(packet.mode);
        buffer.m_130130_(packet.speedPercent);
        buffer.m_130130_(packet.brightnessPercent);
        buffer.m_130130_(packet.textScalePercent);
        buffer.writeBoolean(packet.screenOn);
        buffer.writeBoolean(packet.syncWithSpeaker);
    }

    public static SpeakerLedScreenControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerLedScreenControlPacket(
            buffer.m_130135_(),
            buffer.m_130135_(),
            buffer.m_130136_(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }

    public static void handle(SpeakerLedScreenControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The handler body runs later through enqueueWork, and getSender is called when that
        // queued lambda runs. setPacketHandled is set at once, before the queued work runs.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerLedScreenControlPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The request is dropped unless the sender's f_36096_ is a StageBoxSpeakerMenu opened at
        // speakerPos, so a packet naming a different speaker does nothing.
        if (!(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        Level level = player.m_9236_();
        if (!(level.m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // The speaker must itself report ledRootPos as a connected root; otherwise the packet
        // could change a screen position that is not linked to this speaker.
        if (!speaker.isConnectedLedScreenRootForControl(packet.ledRootPos)) {
            return;
        }

        if (!(level.m_7702_(packet.ledRootPos) instanceof StageLedScreenBlockEntity screen)) {
            return;
        }

        StageLedScreenBlockEntity.LedScreenGroupInfo info = screen.getCachedGroupInfo();
        // Only the group root can be addressed: if the screen has no cached group info, or its
        // info names a different rootPos, nothing changes.
        if (info == null || !packet.ledRootPos.equals(info.rootPos())) {
            return;
        }

        // With syncWithSpeaker set, the client's screenOn value is replaced by the speaker's
        // isActive state, and the speaker position is passed on only in that case, null otherwise.
        boolean actualScreenOn = packet.syncWithSpeaker ? speaker.isActive() : packet.screenOn;
        StageLedScreenBlockEntity.applySettingsForGroup(
            screen,
            packet.text,
            packet.colorRgb,
            packet.mode,
            packet.speedPercent,
            packet.brightnessPercent,
            packet.textScalePercent,
            actualScreenOn,
            packet.syncWithSpeaker,
            packet.syncWithSpeaker ? packet.speakerPos : null
        );

        // The list is rebuilt after the settings are applied, so the sender sees the new values.
        SpeakerLedScreenListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }
}
