/*
 * Defines a coloured cable block that keeps one boolean per side saying whether it links to the
 * neighbour there. It shapes itself as a central core plus one arm for each linked side. All six
 * flags are filled from the world at placement through updateConnections, and afterwards each side
 * is refreshed alone when its neighbour changes. Both paths ask canConnectTo, which holds the
 * rules for which devices accept a cable on which face. Adding or removing a wire marks the
 * StageBoxSpeakerWireNetwork at that spot as changed.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SpeakerWireBlock extends Block {
    /**
     * One flag per side; getProperty maps each Direction onto these six, and they must match those
     * registered in m_7926_.
     */
    public static final BooleanProperty NORTH = BooleanProperty.m_61465_("north");
    public static final BooleanProperty EAST = BooleanProperty.m_61465_("east");
    public static final BooleanProperty SOUTH = BooleanProperty.m_61465_("south");
    public static final BooleanProperty WEST = BooleanProperty.m_61465_("west");
    public static final BooleanProperty UP = BooleanProperty.m_61465_("up");
    public static final BooleanProperty DOWN = BooleanProperty.m_61465_("down");

    /**
     * Boxes on a 0–1 scale: the core spans 0.375–0.625 on every axis, and each arm runs from a
     * core face to the block face, e.g. NORTH_SHAPE covers z 0–0.375.
     */
    private static final VoxelShape CENTER_SHAPE = Shapes.m_83048_(0.375, 0.375, 0.375, 0.625, 0.625, 0.625);
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83048_(0.375, 0.375, 0.0, 0.625, 0.625, 0.375);
    private static final VoxelShape EAST_SHAPE = Shapes.m_83048_(0.625, 0.375, 0.375, 1.0, 0.625, 0.625);
    private static final VoxelShape SOUTH_SHAPE = Shapes.m_83048_(0.375, 0.375, 0.625, 0.625, 0.625, 1.0);
    private static final VoxelShape WEST_SHAPE = Shapes.m_83048_(0.0, 0.375, 0.375, 0.375, 0.625, 0.625);
    private static final VoxelShape UP_SHAPE = Shapes.m_83048_(0.375, 0.625, 0.375, 0.625, 1.0, 0.625);
    private static final VoxelShape DOWN_SHAPE = Shapes.m_83048_(0.375, 0.0, 0.375, 0.625, 0.375, 0.625);

    /**
     * Colour is a per-instance field, not a state property, so each colour of wire needs its own
     * block instance.
     */
    private final DyeColor color;

    public SpeakerWireBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        // Default state has all six sides unlinked.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false)
                .m_61124_(EAST, false)
                .m_61124_(SOUTH, false)
                .m_61124_(WEST, false)
                .m_61124_(UP, false)
                .m_61124_(DOWN, false));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // From a placement context, starts at the default state and checks every neighbour in the
        // world, so a newly placed wire links at once to existing wires and devices.
        return updateConnections(this.m_49966_(), context.m_43725_(), context.m_8083_());
    }

    public DyeColor getColor() {
        return color;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Re-evaluates only the side given by direction, using the neighbour state passed in
        // rather than reading the world; the other five flags stay as they were.
        return state.m_61124_(getProperty(direction), canConnectTo(level, pos, direction, neighbor, neighborPos));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // Marks only when the block at pos turned into this block from a different one and
        // f_46443_ is false; a change between two wire states, such as an arm toggling, does not
        // mark the network.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Same test on the way out: only a wire replaced by a different block marks the network,
        // and it does so before super runs.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Starts from the core and joins one arm per true flag, e.g. NORTH and UP true give the
        // core plus a bar reaching z 0 and a bar reaching y 1.
        VoxelShape shape = CENTER_SHAPE;
        if (state.m_61143_(NORTH)) {
            shape = Shapes.m_83110_(shape, NORTH_SHAPE);
        }
        if (state.m_61143_(EAST)) {
            shape = Shapes.m_83110_(shape, EAST_SHAPE);
        }
        if (state.m_61143_(SOUTH)) {
            shape = Shapes.m_83110_(shape, SOUTH_SHAPE);
        }
        if (state.m_61143_(WEST)) {
            shape = Shapes.m_83110_(shape, WEST_SHAPE);
        }
        if (state.m_61143_(UP)) {
            shape = Shapes.m_83110_(shape, UP_SHAPE);
        }
        if (state.m_61143_(DOWN)) {
            shape = Shapes.m_83110_(shape, DOWN_SHAPE);
        }
        return shape;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5940_(state, level, pos, context);
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns Shapes.m_83040_() for every state, ignoring the arms.
        return Shapes.m_83040_();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Reads each flag from the unmodified state while writing into rotated, so a flag already
        // moved onto another side by an earlier iteration is not read and moved again.
        BlockState rotated = state;
        for (Direction direction : Direction.values()) {
            rotated = rotated.m_61124_(getProperty(rotation.m_55954_(direction)), state.m_61143_(getProperty(direction)));
        }
        return rotated;
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Same pattern as rotation, with the target side given by mirror.m_54848_.
        BlockState mirrored = state;
        for (Direction direction : Direction.values()) {
            mirrored = mirrored.m_61124_(getProperty(mirror.m_54848_(direction)), state.m_61143_(getProperty(direction)));
        }
        return mirrored;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Exactly one item of this block, whatever the state or builder contents.
        return List.of(new ItemStack(this));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    /**
     * For each of the six directions, reads the neighbour at pos.m_121945_(direction) from the
     * level and stores canConnectTo's answer in that side's flag.
     */
    private static BlockState updateConnections(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            updated = updated.m_61124_(getProperty(direction), canConnectTo(level, pos, direction, level.m_8055_(neighborPos), neighborPos));
        }
        return updated;
    }

    // Directional devices only accept a wire placed directly behind them.
    public static boolean canConnectTo(LevelAccessor level, BlockPos wirePos, Direction direction, BlockState neighborState, BlockPos neighborPos) {
        // direction points from the wire at wirePos toward the neighbour at neighborPos; checks
        // run in order and the first matching block type decides, and wire always links to wire,
        // so cable runs join from any side.
        if (neighborState.m_60734_() instanceof SpeakerWireBlock) {
            return true;
        }
        // The rear test, here and below, needs direction to equal the device's FACING and the wire
        // to sit one step from the device along facing.m_122424_().
        if (neighborState.m_60713_(StageBox.STAGEBOX_SPEAKER.get())) {
            Direction facing = neighborState.m_61143_(StageBoxSpeakerBlock.FACING);
            return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
        }
        if (neighborState.m_60734_() instanceof GroupSwitchBlock) {
            // A group switch refuses only the side where direction.m_122424_() equals its FACING;
            // the other five sides link.
            return direction.m_122424_() != neighborState.m_61143_(GroupSwitchBlock.FACING);
        }
        if (neighborState.m_60713_(StageBox.STAGEBOX_SPEAKER_PART.get())) {
            Direction facing = neighborState.m_61143_(StageBoxSpeakerPartBlock.FACING);
            // A part links only if the main block found via getMainPos is a speaker with the same
            // FACING and the wire meets the part from the rear; a part with no matching main
            // refuses.
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(neighborPos, facing);
            BlockState mainState = level.m_8055_(mainPos);
            return mainState.m_60713_(StageBox.STAGEBOX_SPEAKER.get())
                    && mainState.m_61143_(StageBoxSpeakerBlock.FACING) == facing
                    && direction == facing
                    && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
        }
        // Stage lights, pixel lights and floodlights accept a wire on any side, whatever their
        // facing.
        if (neighborState.m_60734_() instanceof StageLightBlock) {
            return true;
        }
        if (neighborState.m_60734_() instanceof PixelLightBlock) {
            return true;
        }
        if (neighborState.m_60734_() instanceof StageFloodlightBlock) {
            return true;
        }
        if (neighborState.m_60734_() instanceof TrackingSpotlightBlock) {
            Direction facing = neighborState.m_61143_(TrackingSpotlightBlock.FACING);
            // Takes a wire at the rear or directly above, where direction is DOWN and the wire
            // sits at neighborPos.m_7494_().
            boolean rearConnection = direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
            boolean topConnection = direction == Direction.DOWN && wirePos.equals(neighborPos.m_7494_());
            return rearConnection || topConnection;
        }
        if (neighborState.m_60734_() instanceof SmokeMachineBlock) {
            Direction facing = neighborState.m_61143_(SmokeMachineBlock.FACING);
            return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
        }
        if (neighborState.m_60734_() instanceof SparkFountainBlock) {
            Direction facing = neighborState.m_61143_(SparkFountainBlock.FACING);
            return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
        }
        if (neighborState.m_60734_() instanceof DjControllerBlock || neighborState.m_60734_() instanceof DjControllerPartBlock) {
            // Controller and parts alike defer to findConnectedMain with the wire's position and
            // direction; the link holds only when it returns non-null.
            return DjControllerBlock.findConnectedMain(level, wirePos, direction) != null;
        }
        if (neighborState.m_60713_(StageBox.STAGE_LED_SCREEN.get())) {
            Direction facing = neighborState.m_61143_(StageLedScreenBlock.FACING);
            return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()));
        }
        return false;
    }

    public static BooleanProperty getProperty(Direction direction) {
        // Exhaustive switch over all six Direction constants, so no default branch is needed.
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }
}
