// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(this.players);
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : this.players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void add(ServerPlayer player) {
        this.players.add(player);
    }

    public void remove(ServerPlayer player) {
        this.players.remove(player);
    }
}
