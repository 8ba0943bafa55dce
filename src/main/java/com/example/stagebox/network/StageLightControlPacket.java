/*
 * Lets the client's open speaker menu change one setting of one light type across the speaker's
 * connected network. A packet holds an Action and a single int whose meaning depends on it:
 * ACTIVE, SYNC and DISCO_SPREAD treat any non-zero value as true, and the rest pass the number
 * through. The server acts only when the sender's open menu is a StageBoxSpeakerMenu for the same
 * speaker and a StageBoxSpeakerBlockEntity sits at that position.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StageLightControlPacket(
        BlockPos speakerPos,
        StageLightType lightType,
        Action action,
        int value
) {
    /**
     * Field order must mirror decode: position, light type, action, value.
     */
    public static void encode(StageLightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.speakerPos);
        buffer.m_130068_(packet.lightType);
        buffer.m_130068_(packet.action);
        buffer.m_130130_(packet.value);
    }

    public static StageLightControlPacket decode(FriendlyByteBuf buffer) {
        return new StageLightControlPacket(
                buffer.m_130135_(),
                buffer.m_130066_(StageLightType.class),
                buffer.m_130066_(Action.class),
                buffer.m_130242_()
        );
    }

    /**
     * Queues the work for the main thread and marks the packet handled at once.
     */
    public static void handle(StageLightControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    /**
     * Returns early for a missing sender, a menu of another type or position, or a block entity
     * that is not a speaker.
     */
    private static void handleOnServer(StageLightControlPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (!(player.f_36096_ instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        if (!(player.m_9236_().m_7702_(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }

        // Exactly one setter runs per packet, chosen by the action, and it always receives the
        // packet's light type.
        switch (packet.action) {
            // Boolean actions use value != 0, so 1 and -5 both switch on and only 0 switches off.
            case ACTIVE -> speakerBlockEntity.setStageLightsActiveForConnectedNetwork(packet.lightType, packet.value != 0);
            case SYNC -> speakerBlockEntity.setStageLightsSyncForConnectedNetwork(packet.lightType, packet.value != 0);
            case SPEED -> speakerBlockEntity.setStageLightsSpeedForConnectedNetwork(packet.lightType, packet.value);
            case BRIGHTNESS -> speakerBlockEntity.setStageLightsBrightnessForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_SIZE -> speakerBlockEntity.setStageLightsBeamSizeForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_RANGE -> speakerBlockEntity.setStageLightsBeamRangeForConnectedNetwork(packet.lightType, packet.value);
            case COLOR -> speakerBlockEntity.setStageLightsColorForConnectedNetwork(packet.lightType, packet.value);
            case EFFECT -> speakerBlockEntity.setStageLightsEffectForConnectedNetwork(packet.lightType, packet.value);
            // Ignored for any light type other than DISCO_BALL, though the broadcast below still
            // runs.
            case DISCO_SPREAD -> {
                if (packet.lightType == StageLightType.DISCO_BALL) {
                    speakerBlockEntity.setDiscoBallWideSpreadForConnectedNetwork(packet.value != 0);
                }
            }
        }

        // Runs after every accepted packet, including a DISCO_SPREAD that changed nothing.
        StageBoxDevicePackets.broadcastOpenMenus(player.m_284548_());
    }

    /**
     * Selects which setter receives value; the switch above handles every constant.
     */
    public enum Action {
        ACTIVE,
        SYNC,
        SPEED,
        BRIGHTNESS,
        BEAM_SIZE,
        BEAM_RANGE,
        COLOR,
        EFFECT,
        DISCO_SPREAD
    }
}
