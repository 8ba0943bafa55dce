/*
 * Boots the mod against the test game directory and checks the fixed number of entries it
 * registers under several registry keys, the type of its first config and the music folder it
 * creates. The second test opens and closes a game, then reads two creative tabs from the Forge
 * registry and checks that they list the same items in the same order, with fixed positions for
 * several item groups. The items helper turns a tab's stacks into their items, keeping order and
 * repeats.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistry;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the mod's start registers everything, sets up, and lists its items in the tabs. */
class StartTest {
    @Test
    void startRegistersEverythingAndMakesTheMusicFolder() {
        StageBoxExample.boot(Game.GAME_DIR);
        // These counts are exact, so adding or removing any registered entry under one of these
        // keys changes the expected number here.
        assertEquals(12, StageBoxExample.count(Registries.f_256922_));
        assertEquals(3, StageBoxExample.count(Registries.f_256798_));
        assertEquals(2, StageBoxExample.count(Registries.f_256890_));
        assertEquals(1, StageBoxExample.count(Registries.f_279569_));
        // Every block but the part blocks and the floodlight's light has its item.
        assertEquals(StageBoxExample.count(Registries.f_256747_) - 4, StageBoxExample.count(Registries.f_256913_));
        // boot runs a second time here, and the check reads the first config of the container that
        // second call returns.
        assertEquals(ModConfig.Type.COMMON, StageBoxExample.boot(Game.GAME_DIR).getConfigs().get(0).getType());
        // The folder is looked up under the same game directory that was passed to boot.
        assertTrue(Files.isDirectory(Game.GAME_DIR.resolve("stagebox_music")));
    }

    @Test
    void bothTabsListTheItemsInTheModsOrder() {
        // Opening and closing a game first means the tabs are read after a full game start rather
        // than straight after boot.
        Game.open().close();
        ForgeRegistry<CreativeModeTab> tabs = ForgeRegistry.byKey(Registries.f_279569_);
        List<Item> own = items(tabs.getValue(StageBox.STAGEBOX_TAB.getId()));
        List<Item> building = items(tabs.getValue(CreativeModeTabs.f_256788_.m_135782_()));
        assertEquals(own, building);
        assertEquals(StageBox.STAGEBOX_SPEAKER_ITEM.get(), own.get(0));
        // The fixed indices pin the order: the speaker comes first, the mega floodlight at 13, the
        // first decor item right after it at 14, and the first DJ controller at 24, so inserting
        // an item earlier shifts all of these.
        assertEquals(StageBox.STAGE_FLOODLIGHT_MEGA_ITEM.get(), own.get(13));
        assertEquals(StageBox.STAGE_DECOR_ITEMS.get(0).get(), own.get(14));
        assertEquals(StageBox.DJ_CONTROLLER_ITEMS.get(0).get(), own.get(24));
        // The last 16 entries must be the speaker wires, one per dye colour, in
        // SPEAKER_WIRE_COLOR_ORDER.
        List<Item> wires = own.subList(own.size() - 16, own.size());
        for (int i = 0; i < 16; i++) {
            DyeColor color = StageBox.SPEAKER_WIRE_COLOR_ORDER[i];
            assertEquals(StageBox.SPEAKER_WIRE_ITEMS.get(color).get(), wires.get(i));
        }
        // The tab's size must equal the count for the registry key that was compared with the
        // block count above.
        assertEquals(StageBoxExample.count(Registries.f_256913_), own.size());
    }

    /**
     * Collects the item of each stack that the tab reports, in tab order.
     */
    private static List<Item> items(CreativeModeTab tab) {
        List<Item> items = new ArrayList<>();
        for (ItemStack stack : tab.m_261235_()) {
            items.add(stack.m_41720_());
        }
        return items;
    }
}
