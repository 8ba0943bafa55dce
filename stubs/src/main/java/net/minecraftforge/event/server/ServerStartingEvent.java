// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Posted as the server starts. */
public class ServerStartingEvent extends Event {
}
