/*
 * Drives the speaker control screen, which can be opened from the speaker itself or through a DJ
 * controller, possibly with no speaker attached. The server-side constructors and the
 * disconnectedDj factory pass the block entity's ContainerData, or a blank one, and fix two flags:
 * djControllerContext and connectedSpeaker. The client rebuilds the same flags from the open
 * buffer and starts with an empty SimpleContainerData that synced data slots then fill. Each
 * getter reads one slot by index, as a plain number, as bit flags, or as two 16-bit colour halves,
 * so the slot layout must match the block entity that fills it. Which validity checks apply
 * depends on the opening mode.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class StageBoxSpeakerMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos blockPos;
    private final BlockPos interactionPos;
    private final ContainerData data;
    private final boolean djControllerContext;
    private final boolean connectedSpeaker;

    public StageBoxSpeakerMenu(int pContainerId, Inventory inv, FriendlyByteBuf extraData) {
        this(pContainerId, inv, readClientOpenData(extraData));
    }

    public StageBoxSpeakerMenu(int pContainerId, Inventory inv, StageBoxSpeakerBlockEntity blockEntity, ContainerData data) {
        // Opened directly on the speaker: the interaction position is the speaker's own position,
        // with no DJ context and a connected speaker.
        this(pContainerId, inv, blockEntity.m_58904_(), blockEntity.m_58899_(), blockEntity.m_58899_(), data, false, true);
    }

    public StageBoxSpeakerMenu(int pContainerId, Inventory inv, StageBoxSpeakerBlockEntity blockEntity, ContainerData data, BlockPos djControllerPos) {
        // Opened through a DJ controller that has a speaker: the speaker supplies the data, while
        // validity is judged against the controller at djControllerPos.
        this(pContainerId, inv, blockEntity.m_58904_(), blockEntity.m_58899_(), djControllerPos, data, true, true);
    }

    public static StageBoxSpeakerMenu disconnectedDj(int pContainerId, Inventory inv, BlockPos djControllerPos) {
        // With no speaker, both positions point at the controller and the data is a fresh
        // container, so every getter reads 0 or false.
        return new StageBoxSpeakerMenu(pContainerId, inv, inv.f_35978_.m_9236_(), djControllerPos, djControllerPos, new SimpleContainerData(StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT), true, false);
    }

    private StageBoxSpeakerMenu(int containerId, Inventory inventory, ClientOpenData openData) {
        this(containerId, inventory, inventory.f_35978_.m_9236_(), openData.speakerPos(), openData.interactionPos(), new SimpleContainerData(StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT), openData.djControllerContext(), openData.connectedSpeaker());
    }

    private StageBoxSpeakerMenu(int pContainerId, Inventory inv, Level level, BlockPos blockPos, BlockPos interactionPos, ContainerData data, boolean djControllerContext, boolean connectedSpeaker) {
        super(getMenuType(), pContainerId);
        this.level = level;
        this.blockPos = blockPos;
        this.interactionPos = interactionPos.m_7949_();
        this.data = data;
        this.djControllerContext = djControllerContext;
        this.connectedSpeaker = connectedSpeaker;
        this.m_38886_(data, StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT);
        this.m_38884_(data);
    }

    private static ClientOpenData readClientOpenData(FriendlyByteBuf extraData) {
        BlockPos speakerPos = extraData.m_130135_();
        // A buffer holding only the speaker position means the speaker was opened directly, so the
        // client takes the same defaults as the direct server constructor.
        if (!extraData.isReadable()) {
            return new ClientOpenData(speakerPos, speakerPos, false, true);
        }
        // After the speaker position the full layout is DJ flag, interaction position, then
        // connected flag; whatever writes the buffer must use this order.
        boolean djContext = extraData.readBoolean();
        BlockPos interactionPos = extraData.m_130135_();
        boolean connected = extraData.readBoolean();
        return new ClientOpenData(speakerPos, interactionPos, djContext, connected);
    }

    private static MenuType<StageBoxSpeakerMenu> getMenuType() {
        return StageBox.STAGEBOX_SPEAKER_MENU.get();
    }

    @Override
    public boolean m_6875_(Player pPlayer) {
        // When a DJ controller with a speaker opened the menu, the controller must still exist at
        // interactionPos, still be network-connected and still point at this speaker; rewiring it
        // to another speaker closes the menu.
        if (this.djControllerContext && this.connectedSpeaker) {
            if (!(this.level.m_7702_(this.interactionPos) instanceof DjControllerBlockEntity controller)
                || !controller.isNetworkConnected()
                || !this.blockPos.equals(controller.getControllerSpeakerPos())) {
                return false;
            }
        }
        // Every DJ-context menu, including one without a speaker, also needs the DjControllerBlock
        // in place and the player within 8 blocks of its centre, since 64 is the squared distance.
        if (this.djControllerContext) {
            if (!(this.level.m_8055_(this.interactionPos).m_60734_() instanceof DjControllerBlock)) {
                return false;
            }
            return pPlayer.m_20275_(this.interactionPos.m_123341_() + 0.5D, this.interactionPos.m_123342_() + 0.5D, this.interactionPos.m_123343_() + 0.5D) <= 64.0D;
        }
        // Direct speaker opening falls back to the standard container check against the speaker
        // block at interactionPos.
        return m_38889_(ContainerLevelAccess.m_39289_(this.level, this.interactionPos), pPlayer, StageBox.STAGEBOX_SPEAKER.get());
    }

    @Override
    public ItemStack m_7648_(Player pPlayer, int pIndex) {
        return ItemStack.f_41583_;
    }

    public boolean isActive() {
        // Slots 0, 4 and 5 are booleans encoded as exactly 1; any other value reads as false.
        return this.data.m_6413_(0) == 1;
    }

    public int getVolumePercent() {
        return this.data.m_6413_(1);
    }

    public int getPlaybackTicks() {
        return this.data.m_6413_(2);
    }

    public int getPlayingDurationTicks() {
        return this.data.m_6413_(3);
    }

    public boolean wantsPlayback() {
        return this.data.m_6413_(4) == 1;
    }

    public boolean isAutoPaused() {
        return this.data.m_6413_(5) == 1;
    }

    public int getPlaybackRevision() {
        return this.data.m_6413_(6);
    }

    public StageBoxPlaybackState getPlaybackState() {
        // Slot 24 holds the playback state id, which StageBoxPlaybackState.byId turns into the
        // state.
        return StageBoxPlaybackState.byId(this.data.m_6413_(24));
    }

    public boolean hasStageLights() {
        return this.hasLaserLights() || this.hasDiscoBallLights();
    }

    public boolean hasLaserLights() {
        // Slot 7 is a bit mask of installed light types, with bit 0 for laser and bit 1 for disco
        // ball, so a value of 3 means both are present.
        return (this.data.m_6413_(7) & 1) != 0;
    }

    public boolean hasDiscoBallLights() {
        return (this.data.m_6413_(7) & 2) != 0;
    }

    public boolean isLaserActive() {
        // Slot 8 packs the laser flags: bit 0 active, bit 1 synced.
        return (this.data.m_6413_(8) & 1) != 0;
    }

    public boolean isLaserSynced() {
        return (this.data.m_6413_(8) & 2) != 0;
    }

    public int getLaserSpeedPercent() {
        return this.data.m_6413_(9);
    }

    public int getLaserColorRgb() {
        // The laser colour is split across slot 10 for the low 16 bits and slot 25 for the high 16
        // bits.
        return unpackRgb(this.data.m_6413_(10), this.data.m_6413_(25));
    }

    public int getLaserEffectMode() {
        return this.data.m_6413_(11);
    }

    public int getLaserBrightnessPercent() {
        return this.data.m_6413_(12);
    }

    public int getLaserBeamSizePercent() {
        return this.data.m_6413_(13);
    }

    public int getLaserBeamRangeBlocks() {
        return this.data.m_6413_(22);
    }

    public int getLaserCount() {
        return this.data.m_6413_(14);
    }

    public boolean isDiscoBallActive() {
        // Slot 15 packs the disco ball flags: bit 0 active, bit 1 synced, bit 2 wide spread; for
        // example 5 means active and wide but not synced.
        return (this.data.m_6413_(15) & 1) != 0;
    }

    public boolean isDiscoBallSynced() {
        return (this.data.m_6413_(15) & 2) != 0;
    }

    public boolean isDiscoBallWideSpread() {
        return (this.data.m_6413_(15) & 4) != 0;
    }

    public int getDiscoBallSpeedPercent() {
        return this.data.m_6413_(16);
    }

    public int getDiscoBallColorRgb() {
        // The disco ball colour takes its low half from slot 17 and its high half from slot 26,
        // the same way as the laser colour.
        return unpackRgb(this.data.m_6413_(17), this.data.m_6413_(26));
    }

    public int getDiscoBallEffectMode() {
        return this.data.m_6413_(18);
    }

    public int getDiscoBallBrightnessPercent() {
        return this.data.m_6413_(19);
    }

    public int getDiscoBallBeamSizePercent() {
        return this.data.m_6413_(20);
    }

    public int getDiscoBallBeamRangeBlocks() {
        return this.data.m_6413_(23);
    }

    public int getDiscoBallCount() {
        return this.data.m_6413_(21);
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public BlockPos getInteractionPos() {
        return this.interactionPos;
    }

    public boolean isDjControllerContext() {
        return this.djControllerContext;
    }

    public boolean hasConnectedSpeaker() {
        return this.connectedSpeaker;
    }

    private static int unpackRgb(int lowBits, int highBits) {
        // Masking each half to 16 bits discards sign extension, so a half that reads as -1
        // contributes only 0xFFFF; for example low 0x3344 and high 0x0011 give 0x00113344.
        return (lowBits & 0xFFFF) | ((highBits & 0xFFFF) << 16);
    }

    /**
     * Carries the positions and flags decoded by readClientOpenData into the private constructor.
     */
    private record ClientOpenData(BlockPos speakerPos, BlockPos interactionPos, boolean djControllerContext, boolean connectedSpeaker) {}
}
