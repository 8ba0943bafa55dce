// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's copy of a level: it tells each player's client what changes. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    /** A level from its save (an empty tag for a new one): its blocks, block entities and data. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, CompoundTag save) {
        super(dimension, false);
        this.server = server;
        CompoundTag data = save.m_128469_("Data");
        Map<String, CompoundTag> savedData = new java.util.HashMap<>();
        for (String name : data.m_128431_()) {
            savedData.put(name, data.m_128469_(name));
        }
        this.dataStorage = new DimensionDataStorage(savedData);
        loadLevel(save);
    }

    /** Saves the level: its blocks and block entities, and its saved data under "Data". */
    public CompoundTag save() {
        CompoundTag save = saveLevel();
        CompoundTag data = new CompoundTag();
        this.dataStorage.m_78151_().forEach(data::m_128365_);
        save.m_128365_("Data", data);
        return save;
    }

    public MinecraftServer m_7654_() {
        return this.server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return Collections.unmodifiableList(this.players);
    }

    public ServerChunkCache m_7726_() {
        return this.chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }

    /** Whether the player may change the block: inside the world border. */
    public boolean m_7966_(Player player, BlockPos pos) {
        return this.m_6857_().m_61937_(pos);
    }

    /**
     * A player enters the level: its client gets every loaded chunk, and it and the players
     * already here see each other.
     */
    public void addPlayer(ServerPlayer player) {
        for (ServerPlayer other : this.players) {
            showPlayer(other, player);
            showPlayer(player, other);
        }
        this.players.add(player);
        for (LevelChunk chunk : loadedChunks()) {
            sendChunk(player, chunk);
        }
    }

    /** The viewer's client adds a copy of the shown player where it stands now. */
    private static void showPlayer(ServerPlayer viewer, ServerPlayer shown) {
        double x = shown.m_20185_(), y = shown.m_20186_(), z = shown.m_20189_();
        viewer.connection.sendToClient(() -> clientLevel(viewer).addPlayer(
                new RemotePlayer(clientLevel(viewer), shown.m_36316_(), x, y, z)));
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ServerPlayer player : this.players) {
            sendBlock(player, pos);
        }
    }

    @Override
    public void loadChunk(LevelChunk chunk) {
        super.loadChunk(chunk);
        for (ServerPlayer player : List.copyOf(this.players)) {
            sendChunk(player, chunk);
        }
    }

    @Override
    public void unloadChunk(LevelChunk chunk) {
        super.unloadChunk(chunk);
        for (ServerPlayer player : this.players) {
            player.connection.sendToClient(() -> {
                ClientLevel client = clientLevel(player);
                LevelChunk copy = client.getChunkNow(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                if (copy != null) {
                    client.unloadChunk(copy);
                }
            });
        }
    }

    /** The block at pos as it is now, with its block entity's update packet, to one client. */
    private void sendBlock(ServerPlayer player, BlockPos pos) {
        BlockPos at = pos.m_7949_();
        BlockState state = m_8055_(at);
        BlockEntity blockEntity = m_7702_(at);
        Packet<ClientGamePacketListener> packet = blockEntity == null ? null : blockEntity.m_58483_();
        player.connection.sendToClient(() -> {
            ClientLevel client = clientLevel(player);
            client.m_7731_(at, state, 19);
            client.handleBlockEntityPacket(player.connection, packet);
        });
    }

    /** A chunk's blocks and its block entities' update tags, to one client. */
    private void sendChunk(ServerPlayer player, LevelChunk chunk) {
        Map<BlockPos, BlockState> states = Map.copyOf(chunk.blockStates());
        List<BlockEntity> blockEntities = List.copyOf(chunk.m_62954_().values());
        List<CompoundTag> tags = blockEntities.stream().map(BlockEntity::m_5995_).toList();
        player.connection.sendToClient(() -> {
            ClientLevel client = clientLevel(player);
            LevelChunk copy = client.m_6325_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            client.loadChunk(copy);
            states.forEach((pos, state) -> client.m_7731_(pos, state, 19));
            for (int i = 0; i < blockEntities.size(); i++) {
                BlockEntity copyEntity = client.m_7702_(blockEntities.get(i).m_58899_());
                if (copyEntity != null) {
                    copyEntity.handleUpdateTag(tags.get(i));
                }
            }
        });
    }

    private static ClientLevel clientLevel(ServerPlayer player) {
        return (ClientLevel) player.connection.clientPlayer().m_9236_();
    }
}
