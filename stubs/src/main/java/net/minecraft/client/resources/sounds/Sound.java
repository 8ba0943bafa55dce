// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.sounds;

/**
 * A sound definition of a sound event. The stand-in resolves no sound events, so it has none to
 * give: this is the type only.
 */
public class Sound {
}
