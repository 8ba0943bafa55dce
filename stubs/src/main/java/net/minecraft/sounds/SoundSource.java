// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.sounds;

/** The volume slider a sound plays under. */
public enum SoundSource {
    RECORDS
}
