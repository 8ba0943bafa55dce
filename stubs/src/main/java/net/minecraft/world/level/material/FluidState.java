// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.material;

/** The fluid in a block; this world has none, so every block holds the empty fluid. */
public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean m_76170_() {
        return this == EMPTY;
    }
}
