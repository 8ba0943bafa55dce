// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.sounds;

/** The engine's loaded sound files. The stand-in loads none: this is the type only. */
public class SoundBufferLibrary {
}
