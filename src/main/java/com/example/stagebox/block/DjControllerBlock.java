/*
 * Defines a horizontally facing DJ controller block that fills three blocks across: this main
 * block plus two wing part blocks placed beside it. Placement checks both wing spots first, then
 * creates the wings once the block is set. Later calls can rebuild missing wings, and removal
 * clears every part that validates against this main position. Using the block on the server
 * refreshes the block entity, finds wired speakers and opens a menu tied to the first one, or a
 * disconnected menu if none is found. Static position helpers work out where wing parts, side
 * ports and bottom ports lie, so wire code can map a wire back to its controller. Adding or
 * removing the block marks the speaker wire network as changed.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

public final class DjControllerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Shares the parent class's facing property, so rotation and mirroring act on the same
     * property used for shape lookup and part placement.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Defaults to false in the constructor; nothing in this class ever sets it to true.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    // Visual shape of the controller model, given in pixel units.
    private static final VoxelShape NORTH_MODEL_SEGMENT_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, -4.6D / 16.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, -3.2D / 16.0D, 1.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    /**
     * Mirrors the north segment for each facing: the lower box overhangs by 4.6/16 = 0.2875 of a
     * block and the upper deck by 3.2/16 = 0.2 on the front side, and the top reaches 21.6/16 =
     * 1.35 blocks high.
     */
    private static final VoxelShape EAST_MODEL_SEGMENT_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D + 4.6D / 16.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, 0.0D, 1.0D + 3.2D / 16.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    private static final VoxelShape SOUTH_MODEL_SEGMENT_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D + 4.6D / 16.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, 0.0D, 1.0D, 21.6D / 16.0D, 1.0D + 3.2D / 16.0D)
    ).m_83296_();

    private static final VoxelShape WEST_MODEL_SEGMENT_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(-4.6D / 16.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(-3.2D / 16.0D, 16.8D / 16.0D, 0.0D, 1.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    // Main footprint collision stays only on the center column under the deck.
    private static final VoxelShape NORTH_MAIN_COLLISION_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, 0.0D, 1.0D, 21.6D / 16.0D, 15.36D / 16.0D)
    ).m_83296_();

    /**
     * Unlike the model shapes, these never overhang the block; the upper deck is instead trimmed
     * by 0.64/16 = 0.04 of a block on the side opposite the model's overhang, so north ends at
     * 15.36/16 = 0.96.
     */
    private static final VoxelShape EAST_MAIN_COLLISION_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.64D / 16.0D, 16.8D / 16.0D, 0.0D, 1.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    private static final VoxelShape SOUTH_MAIN_COLLISION_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, 0.64D / 16.0D, 1.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    private static final VoxelShape WEST_MAIN_COLLISION_SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 16.8D / 16.0D, 1.0D),
        Shapes.m_83048_(0.0D, 16.8D / 16.0D, 0.0D, 15.36D / 16.0D, 21.6D / 16.0D, 1.0D)
    ).m_83296_();

    /**
     * Built after the segment shapes because static fields initialise in order; each shape widens
     * its segment to cover the full three-block row.
     */
    private static final VoxelShape NORTH_SHAPE = assembleModelShape(Direction.NORTH, NORTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape EAST_SHAPE = assembleModelShape(Direction.EAST, EAST_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = assembleModelShape(Direction.SOUTH, SOUTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape WEST_SHAPE = assembleModelShape(Direction.WEST, WEST_MODEL_SEGMENT_SHAPE);

    /**
     * Kept as an immutable list because getMainRowWings hands it out directly, so callers cannot
     * change which sides are placed.
     */
    private static final List<DjControllerPartBlock.Side> MAIN_ROW_WINGS = List.of(
        DjControllerPartBlock.Side.LEFT,
        DjControllerPartBlock.Side.RIGHT
    );

    /**
     * Stored per block instance; this class only exposes it through getVariant.
     */
    private final DjControllerVariant variant;

    public DjControllerBlock(BlockBehaviour.Properties properties, DjControllerVariant variant) {
        super(properties);
        this.variant = variant;
        // Every new state starts facing north and inactive; placement then overrides only FACING.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ACTIVE, false));
    }

    public DjControllerVariant getVariant() {
        return this.variant;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DjControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Tickers exist only on the client and only for the controller's own block entity type; on
        // the server this returns null, so the block entity never ticks there.
        if (level.f_46443_ && type == StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                DjControllerBlockEntity.clientTick((DjControllerBlockEntity) blockEntity);
        }

        return null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client nothing happens here apart from the returned result, which depends on the
        // client flag.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (level.m_7702_(pos) instanceof DjControllerBlockEntity djController) {
                // Refreshed before the speaker search, so the block entity's state matches the
                // network at the moment the menu opens.
                djController.refreshNetworkState();
            }

            List<StageBoxSpeakerBlockEntity> connectedSpeakers = StageBoxSpeakerWireNetwork.findConnectedSpeakersFromDj(level, pos);
            // Only the first speaker in the returned list backs the menu; an empty list gives the
            // disconnected variant.
            StageBoxSpeakerBlockEntity menuSpeaker = connectedSpeakers.isEmpty() ? null : connectedSpeakers.get(0);
            Component title = Component.m_237115_("block.stagebox.dj_controller");
            SimpleMenuProvider menuProvider = new SimpleMenuProvider((containerId, inventory, ignoredPlayer) ->
                menuSpeaker == null
                    ? StageBoxSpeakerMenu.disconnectedDj(containerId, inventory, pos)
                    : menuSpeaker.createDjMenu(containerId, inventory, pos), title
            );
            // The extra data is written as position, boolean, position, boolean; whatever reads
            // this buffer must read the fields in the same order. The first position falls back to
            // the controller itself when no speaker is found, and the last flag tells the reader
            // which case applies.
            NetworkHooks.openScreen(serverPlayer, menuProvider, buffer -> {
                buffer.m_130064_(menuSpeaker == null ? pos : menuSpeaker.m_58899_());
                buffer.writeBoolean(true);
                buffer.m_130064_(pos);
                buffer.writeBoolean(menuSpeaker != null);
            });
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing comes from the context, and each wing position below is worked out from that same
        // facing.
        Direction facing = context.m_8125_().m_122424_();
        BlockPos mainPos = context.m_8083_();
        Level level = context.m_43725_();

        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            BlockState partState = createPartState(facing, side);
            // Any failed check on either wing returns null, which stops the placement entirely, so
            // a controller is never placed where its wings cannot fit.
            if (!level.m_6857_().m_61937_(partPos)
                || !level.m_8055_(partPos).m_60629_(context)
                || !level.m_45752_(partState, partPos, CollisionContext.m_82749_())) {
                return null;
            }
        }

        return this.m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.m_61143_(FACING);

        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            // Wings are written without running checks again; this relies on the checks in the
            // placement method having passed for the same facing.
            level.m_7731_(getPartPos(pos, facing, side), createPartState(facing, side), Block.f_49853_);
        }

        // Only the server updates the wire network, here and in the add/remove callbacks below.
        if (!level.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Model, interaction and visual shapes all use the full three-block shape, while collision
        // uses only the main column, because each wing block supplies its own collision.
        return getModelShape(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionSegmentShape(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_6079_(BlockState state, BlockGetter level, BlockPos pos) {
        return getModelShape(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getModelShape(state.m_61143_(FACING));
    }

    public static VoxelShape getModelShape(Direction facing) {
        // Any non-horizontal facing falls through to north; the facing property should only hold
        // horizontal values anyway.
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    public static VoxelShape getCollisionSegmentShape(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_MAIN_COLLISION_SHAPE;
            case SOUTH -> SOUTH_MAIN_COLLISION_SHAPE;
            case WEST -> WEST_MAIN_COLLISION_SHAPE;
            default -> NORTH_MAIN_COLLISION_SHAPE;
        };
    }

    /**
     * Defines "right" for every lateral offset below, so wing, side-port and bottom-port positions
     * all turn with the controller.
     */
    public static Direction getRightDirection(Direction facing) {
        return facing.m_122427_();
    }

    public static BlockPos getPartPos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        // The lateral offset is applied along the right direction first, then the front offset
        // along facing; main-row wings are expected to differ from the main position only
        // sideways.
        return mainPos.m_5484_(getRightDirection(facing), side.lateralOffset())
            .m_5484_(facing, side.frontOffset());
    }

    public static BlockPos getSideWirePos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        // Front-row sides have no side port, so asking for one is treated as a programming error.
        if (!side.isMainRowWing()) {
            throw new IllegalArgumentException("Only left/right main-row DJ parts expose side ports");
        }

        // Doubling the wing's lateral offset lands one block past the wing: a wing at lateral
        // offset 1 gives a port two blocks to the right of the main position.
        return mainPos.m_5484_(getRightDirection(facing), side.lateralOffset() * 2);
    }

    public static BlockPos getBottomWirePos(BlockPos mainPos, Direction facing, int lateralOffset) {
        // Only the three columns of the row are allowed; an offset of 2 throws instead of giving a
        // port outside the controller.
        if (lateralOffset < -1 || lateralOffset > 1) {
            throw new IllegalArgumentException("DJ bottom-port offset must be -1, 0, or 1");
        }

        // The lateral offset is applied along the right direction, and then m_7495_ is applied to
        // get the port position.
        return mainPos.m_5484_(getRightDirection(facing), lateralOffset).m_7495_();
    }

    public static List<BlockPos> getBottomConnectorPositions(BlockPos mainPos, Direction facing) {
        // Order is left column, centre, right column (offsets -1, 0, 1).
        return List.of(
            getBottomWirePos(mainPos, facing, -1),
            getBottomWirePos(mainPos, facing, 0),
            getBottomWirePos(mainPos, facing, 1)
        );
    }

    @Nullable
    public static BlockPos findConnectedMain(LevelAccessor level, BlockPos wirePos, Direction direction) {
        // The neighbour is reached by stepping from the wire in the given direction, so the
        // direction must point from the wire toward the controller.
        BlockPos neighborPos = wirePos.m_121945_(direction);
        BlockState neighborState = level.m_8055_(neighborPos);

        if (neighborState.m_60734_() instanceof DjControllerBlock) {
            Direction facing = neighborState.m_61143_(FACING);
            // The main block itself only connects through its centre bottom port, and only when
            // the search direction is UP.
            return direction == Direction.UP && wirePos.equals(getBottomWirePos(neighborPos, facing, 0))
                ? neighborPos
                : null;
        }

        if (!(neighborState.m_60734_() instanceof DjControllerPartBlock)) {
            return null;
        }

        BlockPos mainPos = DjControllerPartBlock.getMainPos(neighborPos, neighborState);
        // A part whose main position does not validate, such as an orphaned wing, connects to
        // nothing.
        if (!DjControllerPartBlock.isValidPart(level, neighborPos, neighborState, mainPos)) {
            return null;
        }

        Direction facing = neighborState.m_61143_(DjControllerPartBlock.FACING);
        DjControllerPartBlock.Side side = neighborState.m_61143_(DjControllerPartBlock.SIDE);

        // A wing accepts a wire from below at its own column's bottom port when the direction is
        // UP.
        if (side.isMainRowWing() && direction == Direction.UP && wirePos.equals(getBottomWirePos(mainPos, facing, side.lateralOffset()))) {
            return mainPos;
        }

        // The side-port match does not check the direction, only the wire position; front-row
        // sides never connect.
        return side.isMainRowWing() && wirePos.equals(getSideWirePos(mainPos, facing, side)) ? mainPos : null;
    }

    public static void ensureCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        // Does nothing on the client, or when the given state is not a controller, for example if
        // the block was already replaced.
        if (level.f_46443_ || !(mainState.m_60734_() instanceof DjControllerBlock)) {
            return;
        }

        Direction facing = mainState.m_61143_(FACING);
        // Front-row parts that belong to this controller are cleared first, so only the two
        // main-row wings remain.
        removeObsoleteFrontRowParts(level, mainPos, facing);
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            // Positions that fail this level check are skipped, so no part is placed there.
            if (!level.m_46805_(partPos)) {
                continue;
            }

            BlockState existing = level.m_8055_(partPos);
            // A wing that already belongs to this controller is left alone, so calling this again
            // changes nothing.
            if (DjControllerPartBlock.isValidPart(level, partPos, existing, mainPos)) {
                continue;
            }

            // Only wing spots whose current state passes one of these two checks are filled; any
            // other foreign block stays in place and that wing stays missing.
            if (existing.m_60795_() || existing.m_247087_()) {
                level.m_7731_(partPos, createPartState(facing, side), Block.f_49853_);
            }
        }
    }

    public static List<DjControllerPartBlock.Side> getMainRowWings() {
        return MAIN_ROW_WINGS;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    private static BlockState createPartState(Direction facing, DjControllerPartBlock.Side side) {
        // Any other property of the part block keeps its default value.
        return StageBox.DJ_CONTROLLER_PART.get().m_49966_()
            .m_61124_(DjControllerPartBlock.FACING, facing)
            .m_61124_(DjControllerPartBlock.SIDE, side);
    }

    private static void removeCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        Direction facing = mainState.m_61143_(FACING);
        // Every side is checked, including the front-row ones. Only parts validated against this
        // main position are removed, so an adjacent controller's parts survive.
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.m_46805_(partPos)) {
                continue;
            }

            BlockState partState = level.m_8055_(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                // The second argument is false for each removal here.
                level.m_7471_(partPos, false);
            }
        }
    }

    private static void removeObsoleteFrontRowParts(Level level, BlockPos mainPos, Direction facing) {
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            // Main-row wings are skipped so that ensureCollisionParts can keep or rebuild them
            // afterwards.
            if (side.isMainRowWing()) {
                continue;
            }

            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.m_46805_(partPos)) {
                continue;
            }

            BlockState partState = level.m_8055_(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                level.m_7471_(partPos, false);
            }
        }
    }

    private static VoxelShape assembleModelShape(Direction facing, VoxelShape segmentShape) {
        // The segment is repeated one block to each side along the direction given by m_122427_,
        // the same direction getRightDirection uses, so the shape covers the wing columns as well
        // as the main one.
        Direction neighbour = facing.m_122427_();
        return Shapes.m_83124_(
            segmentShape,
            segmentShape.m_83216_(neighbour.m_122429_(), 0.0D, neighbour.m_122431_()),
            segmentShape.m_83216_(-neighbour.m_122429_(), 0.0D, -neighbour.m_122431_())
        ).m_83296_();
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Only the server reacts, and only when the block itself changes, so a state-only update
        // such as a rotation does not mark the network.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Parts are removed and the network marked only when a different block replaces the
        // controller; a state change on the same block leaves its wings in place.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            removeCollisionParts(level, pos, state);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }

        // Called after the parts are cleared; the state passed in still gives the facing needed to
        // find them.
        super.m_6810_(state, level, pos, newState, moving);
    }

}
