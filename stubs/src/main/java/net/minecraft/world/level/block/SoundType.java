// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block;

/** The sounds of a block; nothing here plays them, so the sound types are only names. */
public class SoundType {
    public static final SoundType f_56743_ = new SoundType();
    public static final SoundType f_56736_ = new SoundType();
    public static final SoundType f_56744_ = new SoundType();
    public static final SoundType f_56745_ = new SoundType();
}
