/*
 * Backs the settings menu for a group of LED screens that share one root. blockPos is the group's
 * root, whose block entity supplies the data, while openedPos is the screen block the player
 * actually used. The client reads both positions from the open buffer and falls back to the root
 * when only one is sent. The getters read synced slots for colour, mode, speed, brightness, text
 * scale, power and speaker sync. The menu stays valid only while the opened screen still belongs
 * to the same group.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StageLedScreenMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos blockPos;
    private final BlockPos openedPos;
    private final ContainerData data;

    public StageLedScreenMenu(int pContainerId, Inventory inv, FriendlyByteBuf extraData) {
        // The client starts from an empty SimpleContainerData that server sync then fills.
        this(pContainerId, inv, inv.f_35978_.m_9236_(), readOpenData(extraData), new SimpleContainerData(StageLedScreenBlockEntity.DATA_SLOT_COUNT));
    }

    public StageLedScreenMenu(int pContainerId, Inventory inv, StageLedScreenBlockEntity blockEntity, ContainerData data) {
        // Opening the root screen itself makes both positions the same.
        this(pContainerId, inv, blockEntity, data, blockEntity.m_58899_());
    }

    public StageLedScreenMenu(int containerId, Inventory inv, StageLedScreenBlockEntity blockEntity, ContainerData data, BlockPos openedPos) {
        this(containerId, inv, blockEntity.m_58904_(), blockEntity.m_58899_(), openedPos, data);
    }

    private StageLedScreenMenu(int pContainerId, Inventory inv, Level level, MenuOpenData openData, ContainerData data) {
        this(pContainerId, inv, level, openData.rootPos(), openData.openedPos(), data);
    }

    private StageLedScreenMenu(int pContainerId, Inventory inv, Level level, BlockPos blockPos, BlockPos openedPos, ContainerData data) {
        super(getMenuType(), pContainerId);
        this.level = level;
        this.blockPos = blockPos;
        this.openedPos = openedPos;
        this.data = data;
        this.m_38886_(data, StageLedScreenBlockEntity.DATA_SLOT_COUNT);
        this.m_38884_(data);
    }

    private static MenuType<StageLedScreenMenu> getMenuType() {
        return StageBox.STAGE_LED_SCREEN_MENU.get();
    }

    @Override
    public boolean m_6875_(Player pPlayer) {
        // Distance is measured to the opened screen, not to the root, so a large group stays
        // usable even when its root is more than 8 blocks away; 64 is 8 squared.
        if (pPlayer.m_20275_(
            this.openedPos.m_123341_() + 0.5D,
            this.openedPos.m_123342_() + 0.5D,
            this.openedPos.m_123343_() + 0.5D
        ) > 64.0D) {
            return false;
        }

        BlockState openedState = this.level.m_8055_(this.openedPos);
        // Both the opened block and the root block must still be LED screens with a FACING
        // property before their facings can be compared.
        if (!openedState.m_60713_(StageBox.STAGE_LED_SCREEN.get()) || !openedState.m_61138_(StageLedScreenBlock.FACING)) {
            return false;
        }

        BlockState rootState = this.level.m_8055_(this.blockPos);
        if (!rootState.m_60713_(StageBox.STAGE_LED_SCREEN.get()) || !rootState.m_61138_(StageLedScreenBlock.FACING)) {
            return false;
        }

        // If the opened screen and the root now face different directions, the menu closes.
        if (openedState.m_61143_(StageLedScreenBlock.FACING) != rootState.m_61143_(StageLedScreenBlock.FACING)) {
            return false;
        }

        if (!(this.level.m_7702_(this.openedPos) instanceof StageLedScreenBlockEntity openedScreen)) {
            return false;
        }

        // Membership comes from the opened screen's cached group info; a null cache or a group
        // rooted at another position closes the menu.
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = openedScreen.getCachedGroupInfo();
        return groupInfo != null && groupInfo.rootPos().equals(this.blockPos);
    }

    @Override
    public ItemStack m_7648_(Player pPlayer, int pIndex) {
        return ItemStack.f_41583_;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public BlockPos getOpenedPos() {
        return this.openedPos;
    }

    public int getColorRgb() {
        // Slot 0 carries the RGB colour as a single value.
        return this.data.m_6413_(0);
    }

    public int getMode() {
        return this.data.m_6413_(1);
    }

    public int getSpeedPercent() {
        return this.data.m_6413_(2);
    }

    public int getBrightnessPercent() {
        return this.data.m_6413_(3);
    }

    public int getTextScalePercent() {
        return this.data.m_6413_(4);
    }

    public boolean isScreenOn() {
        // Slots 5 and 6 are flags where any nonzero value counts as true.
        return this.data.m_6413_(5) != 0;
    }

    public boolean isSyncWithSpeaker() {
        return this.data.m_6413_(6) != 0;
    }

    private static MenuOpenData readOpenData(FriendlyByteBuf extraData) {
        BlockPos rootPos = extraData.m_130135_();
        // A second packed position (8 bytes) is only present when a non-root screen was opened
        BlockPos openedPos = extraData.readableBytes() >= 8 ? extraData.m_130135_() : rootPos;
        return new MenuOpenData(rootPos, openedPos);
    }

    /**
     * Pairs the root and opened positions so the buffer constructor reads them once and passes
     * both on.
     */
    private record MenuOpenData(BlockPos rootPos, BlockPos openedPos) {}
}
