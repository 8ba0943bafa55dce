// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** Another player, as this client sees it: made where the server says that player stands. */
public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile, double x, double y, double z) {
        super(level, profile);
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }
}
