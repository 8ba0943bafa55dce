// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
