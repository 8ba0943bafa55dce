// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    /**
     * Opens a menu: the server's menu is made and becomes the player's open menu; the extra data
     * goes with the open request to the client, which builds its menu from it through the menu
     * type and opens the screen registered for that type.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        int containerId = player.m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        byte[] bytes = new byte[extraData.readableBytes()];
        extraData.readBytes(bytes);
        MenuType<?> type = menu.m_6772_();
        Component title = provider.m_5446_();
        player.f_36096_ = menu;
        player.connection.sendToClient(() -> {
            LocalPlayer clientPlayer = player.connection.clientPlayer();
            AbstractContainerMenu clientMenu = type.create(containerId, clientPlayer.m_150109_(),
                    new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
            clientPlayer.f_36096_ = clientMenu;
            MenuScreens.m_96201_(type, clientMenu, clientPlayer.m_150109_(), title);
        });
        // The data slots follow the open request, so the client's menu is there to take them.
        player.m_143399_(menu);
    }
}
