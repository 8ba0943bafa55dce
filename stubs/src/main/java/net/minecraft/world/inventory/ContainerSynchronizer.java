// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.inventory;

/** Sends a server menu's changed data slots to its player's client. */
public interface ContainerSynchronizer {
    void m_142145_(AbstractContainerMenu menu, int index, int value);
}
