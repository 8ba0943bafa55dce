// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets. */
public interface ClientGamePacketListener extends PacketListener {
}
