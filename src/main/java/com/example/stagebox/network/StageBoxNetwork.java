/*
 * Sets up the mod's single Forge SimpleChannel and gives every StageBox packet type a numeric ID,
 * an encoder, a decoder and a handler. It also offers small helpers for sending a packet to the
 * server, to one player or to a whole dimension. IDs come from nextMessageId in the order of the
 * calls inside register, so client and server stay in step only while they run the same
 * registration sequence. Older packets pass their own handle methods. Newer ones go through
 * registerServerPacket or registerClientPacket, which wrap a plain handler with main-thread
 * scheduling, a sender or client-side check, and the handled flag.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StageBoxNetwork {
    /**
     * Both acceptance predicates compare the remote side's version string with this one, so a peer
     * reporting anything other than "2" fails the check.
     */
    private static final String PROTOCOL_VERSION = "2";
    /**
     * Channel id is "stagebox:main"; the first lambda supplies the local version, and the two
     * equals references are the client-side and server-side acceptance checks.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("stagebox", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Next free message ID; each registration takes the current value and then increments it, so
     * the first packet gets 0 and the 29th, GroupSwitchLinkPacket, gets 28.
     */
    private static int nextMessageId = 0;

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private StageBoxNetwork() {
    }

    /**
     * Registers all 29 message types in a fixed order, and the position of each call is its wire
     * ID. Inserting a call anywhere but the end shifts every later ID.
     */
    public static void register() {
        // The first four registrations pass no direction, so the channel does not limit which way
        // they travel. Their handle methods work with the raw network context themselves.
        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerActionPacket.class,
                SpeakerActionPacket::encode,
                SpeakerActionPacket::decode,
                SpeakerActionPacket::handle
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                StageLightControlPacket.class,
                StageLightControlPacket::encode,
                StageLightControlPacket::decode,
                StageLightControlPacket::handle
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerPlaybackErrorPacket.class,
                SpeakerPlaybackErrorPacket::encode,
                SpeakerPlaybackErrorPacket::decode,
                SpeakerPlaybackErrorPacket::handle
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                StageLedScreenSettingsPacket.class,
                StageLedScreenSettingsPacket::encode,
                StageLedScreenSettingsPacket::decode,
                StageLedScreenSettingsPacket::handle
        );

        // From here the Optional argument fixes the direction. For example,
        // SpeakerLedScreenListRequestPacket is accepted only from client to server, and
        // SpeakerLedScreenListPacket only from server to client.
        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerLedScreenListRequestPacket.class,
                SpeakerLedScreenListRequestPacket::encode,
                SpeakerLedScreenListRequestPacket::decode,
                SpeakerLedScreenListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerLedScreenListPacket.class,
                SpeakerLedScreenListPacket::encode,
                SpeakerLedScreenListPacket::decode,
                SpeakerLedScreenListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerLedScreenControlPacket.class,
                SpeakerLedScreenControlPacket::encode,
                SpeakerLedScreenControlPacket::decode,
                SpeakerLedScreenControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerPixelLightListRequestPacket.class,
                SpeakerPixelLightListRequestPacket::encode,
                SpeakerPixelLightListRequestPacket::decode,
                SpeakerPixelLightListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerPixelLightListPacket.class,
                SpeakerPixelLightListPacket::encode,
                SpeakerPixelLightListPacket::decode,
                SpeakerPixelLightListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerPixelLightControlPacket.class,
                SpeakerPixelLightControlPacket::encode,
                SpeakerPixelLightControlPacket::decode,
                SpeakerPixelLightControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                PixelLightGroupStatePacket.class,
                PixelLightGroupStatePacket::encode,
                PixelLightGroupStatePacket::decode,
                PixelLightGroupStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerTrackingSpotlightListRequestPacket.class,
                SpeakerTrackingSpotlightListRequestPacket::encode,
                SpeakerTrackingSpotlightListRequestPacket::decode,
                SpeakerTrackingSpotlightListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerTrackingSpotlightListPacket.class,
                SpeakerTrackingSpotlightListPacket::encode,
                SpeakerTrackingSpotlightListPacket::decode,
                SpeakerTrackingSpotlightListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerTrackingSpotlightControlPacket.class,
                SpeakerTrackingSpotlightControlPacket::encode,
                SpeakerTrackingSpotlightControlPacket::decode,
                SpeakerTrackingSpotlightControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSmokeMachineListRequestPacket.class,
                SpeakerSmokeMachineListRequestPacket::encode,
                SpeakerSmokeMachineListRequestPacket::decode,
                SpeakerSmokeMachineListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSmokeMachineListPacket.class,
                SpeakerSmokeMachineListPacket::encode,
                SpeakerSmokeMachineListPacket::decode,
                SpeakerSmokeMachineListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSmokeMachineControlPacket.class,
                SpeakerSmokeMachineControlPacket::encode,
                SpeakerSmokeMachineControlPacket::decode,
                SpeakerSmokeMachineControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSparkFountainListRequestPacket.class,
                SpeakerSparkFountainListRequestPacket::encode,
                SpeakerSparkFountainListRequestPacket::decode,
                SpeakerSparkFountainListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSparkFountainListPacket.class,
                SpeakerSparkFountainListPacket::encode,
                SpeakerSparkFountainListPacket::decode,
                SpeakerSparkFountainListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerSparkFountainControlPacket.class,
                SpeakerSparkFountainControlPacket::encode,
                SpeakerSparkFountainControlPacket::decode,
                SpeakerSparkFountainControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerDjControllerListRequestPacket.class,
                SpeakerDjControllerListRequestPacket::encode,
                SpeakerDjControllerListRequestPacket::decode,
                SpeakerDjControllerListRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerDjControllerListPacket.class,
                SpeakerDjControllerListPacket::encode,
                SpeakerDjControllerListPacket::decode,
                SpeakerDjControllerListPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Client-to-server only; this is the last registration that passes a packet's own handle
        // method.
        CHANNEL.registerMessage(
                nextMessageId++,
                SpeakerPlaybackEndedPacket.class,
                SpeakerPlaybackEndedPacket::encode,
                SpeakerPlaybackEndedPacket::decode,
                SpeakerPlaybackEndedPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // The remaining packets go through the wrapping helpers below. Request, Commit and
        // GroupSwitchLinkPacket receive the sending ServerPlayer directly instead of a network
        // context.
        registerServerPacket(StageBoxDevicePackets.Request.class, StageBoxDevicePackets.Request::encode,
                StageBoxDevicePackets.Request::decode, StageBoxDevicePackets.Request::handle);
        // Client handlers are lambdas calling StageBoxClientPacketHandler, and
        // registerClientPacket runs them only on the client dist.
        registerClientPacket(StageBoxDevicePackets.ListState.class, StageBoxDevicePackets.ListState::encode,
                StageBoxDevicePackets.ListState::decode,
                packet -> StageBoxClientPacketHandler.handleDeviceList(packet));
        registerClientPacket(StageBoxDevicePackets.Locate.class, StageBoxDevicePackets.Locate::encode,
                StageBoxDevicePackets.Locate::decode,
                packet -> StageBoxClientPacketHandler.handleLocate(packet));
        registerClientPacket(FixtureEditorPackets.Open.class, FixtureEditorPackets.Open::encode,
                FixtureEditorPackets.Open::decode,
                packet -> StageBoxClientPacketHandler.handleFixtureEditorOpen(packet));
        registerServerPacket(FixtureEditorPackets.Commit.class, FixtureEditorPackets.Commit::encode,
                FixtureEditorPackets.Commit::decode, FixtureEditorPackets.Commit::handle);
        // Registered last, so it takes ID 28; a packet appended after it gets 29 without moving
        // any existing ID.
        registerServerPacket(GroupSwitchLinkPacket.class, GroupSwitchLinkPacket::encode,
                GroupSwitchLinkPacket::decode, GroupSwitchLinkPacket::handle);
    }

    /**
     * The channel looks up the packet's ID by its class, so only classes registered above can be
     * sent.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Goes to every player in the dimension obtained through level::m_46472_.
     */
    public static void sendToDimension(ServerLevel level, Object packet) {
        CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_), packet);
    }

    /**
     * Targets just this one player; the supplier returns the player that was passed in.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Wraps a handler that needs only the packet and its sender, and fixes the direction to
     * client-to-server.
     */
    private static <T> void registerServerPacket(Class<T> packetClass,
                                                 BiConsumer<T, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, T> decoder,
                                                 BiConsumer<T, ServerPlayer> handler) {
        CHANNEL.registerMessage(
                nextMessageId++,
                packetClass,
                encoder,
                decoder,
                (packet, contextSupplier) -> {
                    // This lambda runs off the main thread, so the real handler is deferred
                    // through enqueueWork.
                    NetworkEvent.Context context = contextSupplier.get();
                    context.enqueueWork(() -> {
                        // The sender is read inside the queued task. When it is null the packet is
                        // dropped, so the handler never receives a null player.
                        ServerPlayer player = context.getSender();
                        if (player != null) {
                            handler.accept(packet, player);
                        }
                    });
                    // Set straight away, before the queued task has run, so nothing the handler
                    // does affects this flag.
                    context.setPacketHandled(true);
                },
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
    }

    /**
     * Counterpart for server-to-client packets whose handler takes only the packet.
     */
    private static <T> void registerClientPacket(Class<T> packetClass,
                                                 BiConsumer<T, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, T> decoder,
                                                 Consumer<T> handler) {
        CHANNEL.registerMessage(
                nextMessageId++,
                packetClass,
                encoder,
                decoder,
                (packet, contextSupplier) -> {
                    NetworkEvent.Context context = contextSupplier.get();
                    // The nested supplier means the inner runnable is built and run only when the
                    // current dist is CLIENT. On a dedicated server the queued task does nothing.
                    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT,
                            () -> () -> handler.accept(packet)
                    ));
                    // Set on either dist, so the packet counts as handled even where the client
                    // handler was skipped.
                    context.setPacketHandled(true);
                },
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }
}
