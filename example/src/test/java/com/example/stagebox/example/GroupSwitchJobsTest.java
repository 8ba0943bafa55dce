package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.GroupSwitchBlock;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.client.screen.GroupSwitchScreen;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.network.GroupSwitchLinkPacket;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 21: a group switch mounts on a sturdy face or on speaker wire, its screen links groups of the
 * devices on its network, and its lever powers the linked groups on and off.
 */
class GroupSwitchJobsTest {
    private static final BlockPos LASER = new BlockPos(2, 64, 0);
    private static final BlockPos WIRE = new BlockPos(1, 64, -1);
    /** On top of the wire, facing up: its lever is the middle of its top face. */
    private static final BlockPos SWITCH = WIRE.m_7494_();
    private static final StageBoxDeviceId LASER_ID = new StageBoxDeviceId(StageBoxDeviceId.Kind.LASER, LASER);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void theScreenLinksAGroupAndTheLeverSwitchesIt() {
        build();
        StageBoxDeviceData.get(this.game.level).createGroup("Front", Set.of(LASER_ID));
        // Its side, not its lever, opens the screen: "+" on the first group, then save.
        this.game.useOn(SWITCH, Direction.NORTH);
        GroupSwitchScreen screen = assertInstanceOf(GroupSwitchScreen.class, Minecraft.m_91087_().f_91080_);
        AbstractWidget save = screen.children().get(0);
        assertFalse(save.f_93623_);
        assertTrue(screen.m_6375_(save.m_252754_() - 235 + 141, save.m_252907_() - 162 + 66, 0));
        assertTrue(screen.m_6375_(save.m_252754_() + 5, save.m_252907_() + 5, 0));
        this.game.tick(1);
        assertNull(Minecraft.m_91087_().f_91080_);
        lever();
        assertTrue(light().isActive() && this.game.level.m_8055_(SWITCH).m_61143_(GroupSwitchBlock.ON));
        lever();
        assertFalse(light().isActive() || this.game.level.m_8055_(SWITCH).m_61143_(GroupSwitchBlock.ON));
    }

    @Test
    void itMountsOnlyOnASturdyFaceOrWireAndPopsOffWithItsSupport() {
        build();
        // The top of another switch is no support (sneaking, so that switch is not used instead).
        this.game.setSneaking(true);
        this.game.place(new ItemStack(StageBox.GROUP_SWITCH_ITEM.get()), SWITCH, Direction.UP);
        assertTrue(this.game.level.m_8055_(SWITCH.m_7494_()).m_60795_());
        this.game.breakBlock(WIRE);
        assertTrue(this.game.level.m_8055_(SWITCH).m_60795_());
    }

    @Test
    void theLeverRefusesWithoutWireLinksOrAValidGroupAndLinkingIsAllOrNothing() {
        build();
        Game.placeOnFloor(this.game, StageBox.GROUP_SWITCH_ITEM.get(), 5, 5);
        this.game.useOn(new BlockPos(5, 64, 5), Direction.UP);
        assertLastMessage("gui.stagebox.group_switch.disconnected");
        lever();
        assertLastMessage("gui.stagebox.group_switch.setup_hint");
        StageBoxDeviceData data = StageBoxDeviceData.get(this.game.level);
        UUID front = data.createGroup("Front", Set.of(LASER_ID));
        UUID away = data.createGroup("Away", Set.of(new StageBoxDeviceId(StageBoxDeviceId.Kind.SMOKE, new BlockPos(9, 64, 9))));
        // Sneaking, the lever opens the screen, which offers only the group on this network.
        this.game.setSneaking(true);
        lever();
        this.game.setSneaking(false);
        String texts = String.join("|", Minecraft.m_91087_().f_91063_.render(0.0F).texts);
        assertTrue(texts.contains("Front") && !texts.contains("Away"));
        link(front, away);
        assertLastMessage("gui.stagebox.group_switch.link_failed");
        lever();
        assertLastMessage("gui.stagebox.group_switch.setup_hint");
        // Linked, then the group goes: the link is invalid.
        this.game.setSneaking(true);
        lever();
        this.game.setSneaking(false);
        link(front);
        data.deleteGroup(front);
        lever();
        assertLastMessage("gui.stagebox.group_switch.invalid");
        assertFalse(light().isActive());
    }

    /** A speaker at the origin facing south, red wire behind it from x -1 to 2, a laser at LASER and the switch on the wire. */
    private void build() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), LASER.m_123341_(), LASER.m_123343_());
        for (int x = -1; x <= 2; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        this.game.place(new ItemStack(StageBox.GROUP_SWITCH_ITEM.get()), WIRE, Direction.UP);
    }

    private void lever() {
        this.game.useOn(SWITCH, Direction.UP);
    }

    /** The link request the screen's save sends. */
    private void link(UUID... groups) {
        StageBoxNetwork.sendToServer(new GroupSwitchLinkPacket(SWITCH, Set.of(groups)));
        this.game.tick(1);
    }

    private StageLightBlockEntity light() {
        return (StageLightBlockEntity) this.game.level.m_7702_(LASER);
    }

    /** Asserts that the last message reads the text of key. */
    private void assertLastMessage(String key) {
        assertEquals(Component.m_237115_(key).getString(), this.game.player.messages.get(this.game.player.messages.size() - 1).getString());
    }
}
