// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a client-bound packet goes to. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> List.of(player.connection));
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            dimension -> ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().stream()
                    .filter(player -> player.m_9236_().m_46472_() == dimension)
                    .map(player -> player.connection)
                    .toList());

    private final Function<T, List<Connection>> targets;

    private PacketDistributor(Function<T, List<Connection>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> this.targets.apply(input.get()));
    }

    /**
     * Unlike Forge's PacketTarget, which sends the packet itself, this stub's target only lists
     * connections, and it looks them up again on every call.
     */
    public static final class PacketTarget {
        private final Supplier<List<Connection>> connections;

        PacketTarget(Supplier<List<Connection>> connections) {
            this.connections = connections;
        }

        public List<Connection> connections() {
            return this.connections.get();
        }
    }
}
