// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The (integrated) server: its levels and players, ticked twenty times a game second. */
public class MinecraftServer {
    private final Map<net.minecraft.resources.ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /** Starts a server with one level, the overworld, from its save (an empty tag for a new world). */
    public MinecraftServer(CompoundTag overworldSave) {
        ServerLifecycleHooks.setCurrentServer(this);
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, overworldSave);
        this.levels.put(Level.f_46428_, overworld);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    public ServerLevel m_129783_() {
        return this.levels.get(Level.f_46428_);
    }

    public PlayerList m_6846_() {
        return this.playerList;
    }

    public int m_129921_() {
        return this.tickCount;
    }

    /** One server tick: packets from clients, then each level between its tick events, then menus. */
    public void m_5705_() {
        this.tickCount++;
        for (ServerPlayer player : List.copyOf(this.playerList.m_11314_())) {
            player.connection.deliverToServer();
        }
        for (ServerLevel level : this.levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        for (ServerPlayer player : List.copyOf(this.playerList.m_11314_())) {
            player.tick();
        }
    }

    /** Stops the server: the overworld is saved, then each level is unloaded (LevelEvent.Unload). */
    public CompoundTag m_7570_() {
        CompoundTag saved = m_129783_().save();
        for (ServerLevel level : this.levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        ServerLifecycleHooks.setCurrentServer(null);
        return saved;
    }
}
