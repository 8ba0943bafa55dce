// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A packet of the game's own protocol, handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
}
