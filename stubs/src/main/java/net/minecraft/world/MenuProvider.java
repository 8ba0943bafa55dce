// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Makes the server's menu for a player, and gives its title. */
public interface MenuProvider extends MenuConstructor {
    Component m_5446_();
}
