// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: its property values. States are shared, so they compare with ==. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block m_60734_() {
        return this.owner;
    }

    public boolean m_60713_(Block block) {
        return this.owner == block;
    }

    public boolean m_60795_() {
        return this.owner instanceof AirBlock;
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return this.values;
    }

    public boolean m_61138_(Property<?> property) {
        return this.values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner);
        }
        if (value.equals(this.values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return this.definition.stateFor(changed);
    }

    public BlockState m_60717_(Rotation rotation) {
        return this.owner.m_6843_(this, rotation);
    }

    public boolean m_155947_() {
        return this.owner instanceof EntityBlock;
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return this.owner.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.owner.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return this.owner.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.owner.m_5939_(this, level, pos, context);
    }

    /** Whether the collision shape has one box that covers the whole face on that side. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Only a single box that covers the whole face counts here; the game tests the face of the
        // shape as a whole, so two half-width boxes side by side make a sturdy face there but not
        // here.
        boolean[] sturdy = {false};
        m_60812_(level, pos).m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                sturdy[0] |= covers(face, minX, minY, minZ, maxX, maxY, maxZ));
        return sturdy[0];
    }

    private static boolean covers(Direction face, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double low = 1.0E-7;
        double high = 1.0 - low;
        boolean fullX = minX <= low && maxX >= high;
        boolean fullY = minY <= low && maxY >= high;
        boolean fullZ = minZ <= low && maxZ >= high;
        return switch (face) {
            case DOWN -> minY <= low && fullX && fullZ;
            case UP -> maxY >= high && fullX && fullZ;
            case NORTH -> minZ <= low && fullX && fullY;
            case SOUTH -> maxZ >= high && fullX && fullY;
            case WEST -> minX <= low && fullY && fullZ;
            case EAST -> maxX >= high && fullY && fullZ;
        };
    }

    public boolean m_60815_() {
        return this.owner.canOcclude();
    }

    /** Sky light passes down through anything that is not a full cube. */
    public boolean m_60631_(BlockGetter level, BlockPos pos) {
        // The game instead asks whether the outline shape is a full cube with no fluid, so a
        // full-cube block without collision (m_60910_) stops sky light there but lets it through
        // here.
        return !m_60783_(level, pos, Direction.UP) || !m_60783_(level, pos, Direction.DOWN);
    }

    public FluidState m_60819_() {
        // Always empty here; the game asks the block, so a waterlogged state reports its water.
        return FluidState.EMPTY;
    }

    public boolean m_247087_() {
        return this.owner.replaceable();
    }

    public boolean m_60629_(BlockPlaceContext context) {
        return this.owner.replaceable()
                && (context.m_43722_().m_41619_() || context.m_43722_().m_41720_() != this.owner.m_5456_());
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return this.owner.m_7898_(this, level, pos);
    }

    public BlockState m_60728_(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return this.owner.m_7417_(this, direction, neighbor, level, pos, neighborPos);
    }

    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return this.owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    @Override
    public String toString() {
        String name = String.valueOf(this.owner);
        if (this.values.isEmpty()) {
            return name;
        }
        return name + this.values.entrySet().stream()
                .map(entry -> entry.getKey().m_61708_() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }
}
