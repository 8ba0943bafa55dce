// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.multiplayer;

/** The client's connection to a server; Minecraft holds one while connected. */
public class ClientPacketListener {
}
