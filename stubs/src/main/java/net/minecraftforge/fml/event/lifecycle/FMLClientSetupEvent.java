// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.event.lifecycle;

/** Client-only setup, fired on each mod bus after common setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
