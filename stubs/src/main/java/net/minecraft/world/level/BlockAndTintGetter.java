// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level;

/** A block getter that renderers read blocks and light from. */
public interface BlockAndTintGetter extends BlockGetter {
}
