/*
 * Answers a client's request for the LED screens linked to the speaker whose menu it has open. The
 * request carries only speakerPos. handleOnServer checks the sender's menu and the speaker block
 * entity, then sendCurrentList snapshots each connected screen root and sends a
 * SpeakerLedScreenListPacket to that player alone. sendCurrentList is package-visible so
 * SpeakerLedScreenControlPacket can resend the list after a change.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SpeakerLedScreenListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerLedScreenListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
    }

    public static SpeakerLedScreenListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerLedScreenListRequestPacket(buffer.m_130135_());
    }

    public static void handle(SpeakerLedScreenListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerLedScreenListRequestPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }
        // A null sender, an f_36096_ that is not a StageBoxSpeakerMenu, or a menu at another
        // position each end the request silently.
        if (!(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        Level level = player.m_9236_();
        if (!(level.m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, StageBoxSpeakerBlockEntity speaker) {
        // Roots come from the speaker's own connected list, and the snapshots keep that order.
        List<BlockPos> roots = speaker.getConnectedLedScreenRootsForControl();
        StageBoxNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new SpeakerLedScreenListPacket(speakerPos, createSnapshots(player.m_9236_(), roots))
        );
    }

    /**
     * Builds one snapshot for each root whose block entity is a StageLedScreenBlockEntity and
     * skips the rest, so the result can be shorter than roots. An empty roots list gives an empty
     * list. For roots [A, B] where B no longer holds a screen, only A's snapshot is sent.
     */
    private static List<SpeakerLedScreenListPacket.LedScreenSnapshot> createSnapshots(Level level, List<BlockPos> roots) {
        List<SpeakerLedScreenListPacket.LedScreenSnapshot> snapshots = new ArrayList<>();
        for (BlockPos root : roots) {
            if (!(level.m_7702_(root) instanceof StageLedScreenBlockEntity screen)) {
                continue;
            }
            snapshots.add(new SpeakerLedScreenListPacket.LedScreenSnapshot(
                root,
                screen.getDisplayText(),
                screen.getColorRgb(),
                screen.getMode(),
                screen.getSpeedPercent(),
                screen.getBrightnessPercent(),
                screen.getTextScalePercent(),
                screen.isScreenOn(),
                screen.isSyncWithSpeaker()
            ));
        }
        return snapshots;
    }
}
