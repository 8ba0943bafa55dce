// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A mod's packet channel: each message class has an index, an encoder, a decoder and a handler.
 * A sent message is encoded to bytes at once and decoded from those bytes on the other side.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    /**
     * The version supplier and both predicates are kept but never checked, unlike Forge, where a
     * channel version that the other side does not accept stops the connection during login.
     */
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, messageType, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (this.byIndex.containsKey(index) || this.byClass.containsKey(messageType)) {
            throw new IllegalArgumentException("Message " + messageType.getName() + " or index " + index + " registered twice on " + this.name);
        }
        Message<M> message = new Message<>(index, encoder, decoder, handler, direction);
        this.byIndex.put(index, message);
        this.byClass.put(messageType, message);
    }

    public <M> void sendToServer(M message) {
        Connection connection = Minecraft.m_91087_().f_91074_.connection;
        byte[] bytes = encode(message);
        connection.sendToServer(() -> receive(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, connection.getPlayer())));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] bytes = encode(message);
        for (Connection connection : target.connections()) {
            connection.sendToClient(() -> receive(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> registered = (Message<M>) this.byClass.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + this.name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(registered.index);
        registered.encoder.accept(message, buffer);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    private void receive(byte[] bytes, NetworkEvent.Context context) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Message<?> message = this.byIndex.get(buffer.m_130242_());
        if (message == null) {
            throw new IllegalStateException("Unknown message index on " + this.name);
        }
        if (message.direction.isPresent() && message.direction.get() != context.getDirection()) {
            // A packet pinned to the other direction is refused, as Forge refuses it.
            return;
        }
        message.handle(buffer, context);
    }

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M decoded = this.decoder.apply(buffer);
            this.handler.accept(decoded, () -> context);
        }
    }
}
