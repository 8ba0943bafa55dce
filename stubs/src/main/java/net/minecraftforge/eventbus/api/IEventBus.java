// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its lambda or method reference takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the @SubscribeEvent methods of an object (instance methods) or a class (static methods). */
    void register(Object target);

    /** Delivers the event to every listener that takes its type; true when it ends cancelled. */
    boolean post(Event event);
}
