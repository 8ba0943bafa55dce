/*
 * Defines a switch block that mounts against any of the six faces of a supporting block and
 * carries a lever that can be toggled or a menu that can be opened. Placement and the survival
 * check tie it to the block behind it, and a neighbor update from that side removes it once that
 * support fails. Its outline comes from precomputed shapes; the floor and ceiling shapes also have
 * four quarter turns chosen by HORIZONTAL_FACING. Right-clicks act only on the server, through the
 * GroupSwitchBlockEntity. Placing or removing the block marks the surrounding speaker wire network
 * as changed.
 */
package com.example.stagebox.block;

import com.example.stagebox.block.entity.GroupSwitchBlockEntity;
import com.example.stagebox.menu.GroupSwitchMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class GroupSwitchBlock extends DirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = DirectionalBlock.f_52588_;
    /**
     * Only the floor (UP) and ceiling (DOWN) outlines read this, to pick a quarter turn; the wall
     * outlines ignore it.
     */
    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.m_61546_("horizontal_facing", Direction.Plane.HORIZONTAL);
    /**
     * Stored on the state, but no shape or hit test in this class reads it.
     */
    public static final BooleanProperty ON = BooleanProperty.m_61465_("on");

    /**
     * Floor outline in sixteenths of a block: a body from 2 to 14 by 0 to 10 by 3 to 13, the lever
     * rising from 10 to 15 in the middle, and four stubs reaching the four side edges at heights 6
     * to 10. The other five shapes place the same parts against their own mounting face.
     */
    private static final VoxelShape UP_SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 0, 3, 14, 10, 13),
            Block.m_49796_(5, 10, 5, 11, 15, 11),
            Block.m_49796_(0, 6, 6, 2, 10, 10),
            Block.m_49796_(14, 6, 6, 16, 10, 10),
            Block.m_49796_(6, 6, 0, 10, 10, 3),
            Block.m_49796_(6, 6, 13, 10, 10, 16)
    );
    /**
     * The floor outline flipped upside down: the body hangs from 6 to 16 and the lever points down
     * to 1.
     */
    private static final VoxelShape DOWN_SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 6, 3, 14, 16, 13),
            Block.m_49796_(5, 1, 5, 11, 6, 11),
            Block.m_49796_(0, 6, 6, 2, 10, 10),
            Block.m_49796_(14, 6, 6, 16, 10, 10),
            Block.m_49796_(6, 6, 0, 10, 10, 3),
            Block.m_49796_(6, 6, 13, 10, 10, 16)
    );
    /**
     * Wall outline: the body sits against the south edge (z 6 to 16), the lever points toward low
     * z, and the stubs reach the x and y edges.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 3, 6, 14, 13, 16),
            Block.m_49796_(5, 5, 1, 11, 11, 6),
            Block.m_49796_(0, 6, 6, 2, 10, 10),
            Block.m_49796_(14, 6, 6, 16, 10, 10),
            Block.m_49796_(6, 0, 6, 10, 3, 10),
            Block.m_49796_(6, 13, 6, 10, 16, 10)
    );
    private static final VoxelShape SOUTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 3, 0, 14, 13, 10),
            Block.m_49796_(5, 5, 10, 11, 11, 15),
            Block.m_49796_(0, 6, 6, 2, 10, 10),
            Block.m_49796_(14, 6, 6, 16, 10, 10),
            Block.m_49796_(6, 0, 6, 10, 3, 10),
            Block.m_49796_(6, 13, 6, 10, 16, 10)
    );
    private static final VoxelShape EAST_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0, 3, 2, 10, 13, 14),
            Block.m_49796_(10, 5, 5, 15, 11, 11),
            Block.m_49796_(6, 0, 6, 10, 3, 10),
            Block.m_49796_(6, 13, 6, 10, 16, 10),
            Block.m_49796_(6, 6, 0, 10, 10, 2),
            Block.m_49796_(6, 6, 14, 10, 10, 16)
    );
    private static final VoxelShape WEST_SHAPE = Shapes.m_83124_(
            Block.m_49796_(6, 3, 2, 16, 13, 14),
            Block.m_49796_(1, 5, 5, 6, 11, 11),
            Block.m_49796_(6, 0, 6, 10, 3, 10),
            Block.m_49796_(6, 13, 6, 10, 16, 10),
            Block.m_49796_(6, 6, 0, 10, 10, 2),
            Block.m_49796_(6, 6, 14, 10, 10, 16)
    );
    /**
     * Only floor and ceiling outlines need four turns, because HORIZONTAL_FACING changes how they
     * sit; each wall outline is a single shape.
     */
    private static final VoxelShape[] UP_SHAPES = horizontalShapes(UP_SHAPE);
    private static final VoxelShape[] DOWN_SHAPES = horizontalShapes(DOWN_SHAPE);

    // Each entry is the previous one turned a quarter turn around the vertical axis.
    private static VoxelShape[] horizontalShapes(VoxelShape original) {
        VoxelShape[] shapes = new VoxelShape[4];
        shapes[0] = original;
        for (int turn = 1; turn < shapes.length; turn++) {
            // A one-element holder lets the lambda replace the growing union, since captured
            // locals must be effectively final; the union starts empty.
            VoxelShape[] rotated = new VoxelShape[]{Shapes.m_83040_()};
            // Each box maps x to 1 - z and z to x and keeps y. For example, the stub
            // (6,6,0)-(10,10,3) becomes x 13 to 16, z 6 to 10, so it moves from the north edge to
            // the east edge.
            shapes[turn - 1].m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> rotated[0] =
                    Shapes.m_83110_(rotated[0], Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX)));
            shapes[turn] = rotated[0].m_83296_();
        }
        return shapes;
    }

    /**
     * A direction value v maps to (v + 2) & 3, because + binds tighter than &. So 2 gives 0 (the
     * unturned shape), 3 gives 1, 0 gives 2 and 1 gives 3, and the result is always a valid index
     * into the four-entry arrays.
     */
    private static int horizontalTurn(Direction direction) {
        return direction.m_122416_() + 2 & 3;
    }

    public GroupSwitchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is floor-mounted, with HORIZONTAL_FACING north and the switch off.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.UP)
                .m_61124_(HORIZONTAL_FACING, Direction.NORTH)
                .m_61124_(ON, false));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GroupSwitchBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The clicked face becomes FACING, so the block that was clicked is the one behind the
        // switch that the survival check looks at.
        Direction face = context.m_43719_();
        BlockState state = m_49966_().m_61124_(FACING, face);
        // On a floor the horizontal turn is the reverse of the context's horizontal direction; on
        // a ceiling it is taken as is.
        if (face.m_122434_() == Direction.Axis.Y) {
            Direction horizontal = face == Direction.UP
                    ? context.m_8125_().m_122424_()
                    : context.m_8125_();
            state = state.m_61124_(HORIZONTAL_FACING, horizontal);
        }
        // Returns null, which refuses the placement, when the support check fails for the chosen
        // state.
        return m_7898_(state, context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HORIZONTAL_FACING, ON);
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // Floor and ceiling shapes are picked from their four-turn arrays by horizontalTurn; wall
        // shapes are fixed.
        return switch (state.m_61143_(FACING)) {
            case UP -> UP_SHAPES[horizontalTurn(state.m_61143_(HORIZONTAL_FACING))];
            case DOWN -> DOWN_SHAPES[horizontalTurn(state.m_61143_(HORIZONTAL_FACING))];
            case NORTH -> NORTH_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
        };
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The support is one step behind the front, opposite FACING; for a floor switch (UP) that
        // is the block below.
        Direction front = state.m_61143_(FACING);
        BlockPos support = pos.m_121945_(front.m_122424_());
        BlockState supportState = level.m_8055_(support);
        // The switch holds if the support's face pointing at it passes m_60783_, or if the support
        // is any SpeakerWireBlock, whatever its shape.
        return supportState.m_60783_(level, support, front)
                || supportState.m_60734_() instanceof SpeakerWireBlock;
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // Only a change on the support side rechecks survival. On failure the state becomes the
        // default of Blocks.f_50016_, which takes the switch out; a change from any other side
        // leaves the state as it is.
        return direction == state.m_61143_(FACING).m_122424_() && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : state;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // FACING always turns, but HORIZONTAL_FACING turns only for floor and ceiling switches,
        // since the wall shapes don't use it.
        BlockState rotated = state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Y
                ? rotated.m_61124_(
                HORIZONTAL_FACING, rotation.m_55954_(state.m_61143_(HORIZONTAL_FACING)))
                : rotated;
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring flips both directions whatever FACING is.
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)))
                .m_61124_(HORIZONTAL_FACING, mirror.m_54848_(state.m_61143_(HORIZONTAL_FACING)));
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Work happens only on the server, with a ServerPlayer and a GroupSwitchBlockEntity at
        // this position; in every other case nothing changes except the returned result.
        if (!level.f_46443_
                && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof GroupSwitchBlockEntity groupSwitch) {
            // A hit inside the lever region toggles the entity while player.m_6144_() is false.
            // Any other hit, or any hit while it is true, opens the menu.
            if (!player.m_6144_() && hitsLever(state, pos, hit)) {
                groupSwitch.toggle(serverPlayer);
            } else {
                // The menu is built for this position, and the entity's opening data is written
                // into the opening buffer so the client-side menu starts with it.
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                        (id, inventory, menuPlayer) -> new GroupSwitchMenu(id, inventory, pos),
                        Component.m_237115_("screen.stagebox.group_switch")
                ), buf -> GroupSwitchMenu.OpeningData.encode(groupSwitch.openingData(), buf));
            }
        }
        // The result depends only on level.f_46443_, not on whether a toggle or menu actually
        // happened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    private static boolean hitsLever(BlockState state, BlockPos pos, BlockHitResult hit) {
        // Turns the hit point into block-local coordinates, 0 to 1 on each axis.
        double x = hit.m_82450_().f_82479_ - pos.m_123341_();
        double y = hit.m_82450_().f_82480_ - pos.m_123342_();
        double z = hit.m_82450_().f_82481_ - pos.m_123343_();
        // The lever region is the outer 5/16 on the front side and the middle half of the other
        // two axes, a little wider than the lever box (5/16 to 11/16). Example for UP: a local hit
        // at (0.5, 0.8, 0.5) passes because y is above 0.6875, while (0.5, 0.5, 0.5) lands on the
        // body and opens the menu.
        return switch (state.m_61143_(FACING)) {
            case UP -> y > 0.6875 && x > 0.25 && x < 0.75 && z > 0.25 && z < 0.75;
            case DOWN -> y < 0.3125 && x > 0.25 && x < 0.75 && z > 0.25 && z < 0.75;
            case NORTH -> z < 0.3125 && x > 0.25 && x < 0.75 && y > 0.25 && y < 0.75;
            case SOUTH -> z > 0.6875 && x > 0.25 && x < 0.75 && y > 0.25 && y < 0.75;
            case EAST -> x > 0.6875 && z > 0.25 && z < 0.75 && y > 0.25 && y < 0.75;
            case WEST -> x < 0.3125 && z > 0.25 && z < 0.75 && y > 0.25 && y < 0.75;
        };
    }

    @Override
    public void m_6807_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean isMoving
    ) {
        // Runs only on the server and only when the block type itself changes, so flipping ON or
        // turning the state doesn't mark the network.
        if (!state.m_60713_(oldState.m_60734_()) && !level.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean isMoving
    ) {
        // Same block-type and server test as placement; the network is marked before super runs.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
