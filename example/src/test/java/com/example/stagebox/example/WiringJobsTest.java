/*
 * Builds a fixed layout for each test: a speaker at the origin, a smoke machine three blocks east,
 * and a row of red wire one block north of both. The first test checks which sides of a wire block
 * link and what the speaker's wire network reports. The second test sets the machine through the
 * speaker with a control packet, starts playback, then breaks a wire and checks that the machine's
 * active flag follows. Each test runs in its own game, which is closed after the test.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 10 and 11: wire links by SpeakerWireBlock's rules, the network finds the devices behind a
 * speaker, and a device that follows the speaker switches with it and goes off when unwired.
 */
class WiringJobsTest {
    /**
     * The speaker faces south, so its back is the wire at (0, -1).
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 0);
    /**
     * The machine's wire is the one at (3, -1), the far end of the row.
     */
    private static final BlockPos MACHINE = new BlockPos(3, 64, 0);
    /**
     * JUnit makes a new instance for each test by default, so this initializer opens a fresh game
     * per test, and the AfterEach method closes it.
     */
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void wireLinksToASpeakersBackOnlyAndTheNetworkFindsTheDevices() {
        wireSpeakerToSmokeMachine();
        // The wire behind the speaker (south-facing) links south to it; one beside it does not.
        assertTrue(this.game.level.m_8055_(SPEAKER.m_121945_(Direction.NORTH)).m_61143_(SpeakerWireBlock.SOUTH));
        // A blue wire at (1, 0) sits beside the speaker's east side; its north arm still joins the
        // red wire at (1, -1), so wires of different colours link.
        Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.BLUE).get(), 1, 0);
        BlockState beside = this.game.level.m_8055_(new BlockPos(1, 64, 0));
        assertFalse(beside.m_61143_(SpeakerWireBlock.WEST));
        assertTrue(beside.m_61143_(SpeakerWireBlock.NORTH));
        // The network search starts from the speaker's block entity and, with this layout, must
        // list the one machine.
        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                StageBoxSpeakerWireNetwork.findConnectedNetwork((StageBoxSpeakerBlockEntity) this.game.level.m_7702_(SPEAKER));
        assertEquals(List.of(this.game.level.m_7702_(MACHINE)), network.smokeMachines());
    }

    @Test
    void aFollowingDeviceSwitchesWithPlaybackAndTurnsOffWhenUnwired() {
        wireSpeakerToSmokeMachine();
        this.game.useOn(SPEAKER, Direction.SOUTH);
        // The settings go through the speaker to the machine with active set to false, and the
        // machine must stay off until playback starts.
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(SPEAKER, MACHINE,
                new SmokeMachineSettings(false, true, 0, 100, 100, 75, 60, 120, 100)));
        this.game.tick(1);
        SmokeMachineBlockEntity machine = (SmokeMachineBlockEntity) this.game.level.m_7702_(MACHINE);
        assertFalse(machine.getSettings().active());
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(SPEAKER, SpeakerActionPacket.Action.PLAY, "Show", "Show/Outro.ogg", 100, 0, 0));
        // Two ticks are allowed before the PLAY packet's effect reaches the machine.
        this.game.tick(2);
        assertTrue(machine.getSettings().active());
        // Breaking (2, -1) cuts the row between the speaker's wires at x 0 and 1 and the machine's
        // wire at x 3.
        this.game.breakBlock(new BlockPos(2, 64, -1));
        this.game.tick(2);
        assertFalse(machine.getSettings().active());
    }

    /** A speaker at SPEAKER facing south, and a smoke machine at MACHINE, wired behind both. */
    private void wireSpeakerToSmokeMachine() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), SPEAKER.m_123341_(), SPEAKER.m_123343_());
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), MACHINE.m_123341_(), MACHINE.m_123343_());
        // Four wires at x 0 to 3 on z -1 run behind both devices.
        for (int x = 0; x <= 3; x++) {
            Game.placeOnFloor(this.game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), x, -1);
        }
        // One tick lets the placed blocks settle before the tests read their states.
        this.game.tick(1);
    }
}
