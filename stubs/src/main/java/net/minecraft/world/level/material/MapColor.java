// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.material;

/** A block's colour on maps; nothing here draws maps, so the colours are only names. */
public class MapColor {
    public static final MapColor f_283808_ = new MapColor();
    public static final MapColor f_283906_ = new MapColor();
    public static final MapColor f_283927_ = new MapColor();
    public static final MapColor f_283772_ = new MapColor();
}
