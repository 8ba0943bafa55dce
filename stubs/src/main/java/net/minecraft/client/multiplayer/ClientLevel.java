// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of a level, kept up to date by what the server sends. */
public class ClientLevel extends Level {
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<Player> m_6907_() {
        return Collections.unmodifiableList(this.players);
    }

    public void addPlayer(Player player) {
        this.players.add(player);
    }

    /** effects (client owner's member): cloud height and fog of this dimension; the host may change them. */
    private final net.minecraft.client.renderer.DimensionSpecialEffects effects =
            new net.minecraft.client.renderer.DimensionSpecialEffects(192.0F, false);

    public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() {
        return effects;
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void m_7106_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Minecraft.m_91087_().f_91061_.m_107370_(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** A block entity's update packet arrived: the block entity here of that type takes it. */
    public void handleBlockEntityPacket(Connection connection, Packet<ClientGamePacketListener> packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity blockEntity = m_7702_(data.m_131704_());
            if (blockEntity != null && blockEntity.m_58903_() == data.m_131707_()) {
                blockEntity.onDataPacket(connection, data);
            }
        }
    }
}
