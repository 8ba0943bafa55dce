// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network;

/** Handles the packets of one side of a connection. */
public interface PacketListener {
}
