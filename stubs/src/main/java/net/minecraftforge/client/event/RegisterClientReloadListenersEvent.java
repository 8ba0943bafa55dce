// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event at client start: listeners run on every client resource reload. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<SimplePreparableReloadListener<?>> listeners;

    public RegisterClientReloadListenersEvent(List<SimplePreparableReloadListener<?>> listeners) {
        this.listeners = listeners;
    }

    public void registerReloadListener(SimplePreparableReloadListener<?> listener) {
        listeners.add(listener);
    }
}
