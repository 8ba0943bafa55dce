// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.nbt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** Block states as tags: the block's id and each property's value by name. */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        CompoundTag properties = new CompoundTag();
        state.m_61148_().forEach((property, value) -> properties.m_128359_(property.m_61708_(), valueName(property, value)));
        tag.m_128365_("Properties", properties);
        return tag;
    }

    /** The state a tag names; air for an unknown block, the default for an unknown value. */
    public static BlockState readBlockState(CompoundTag tag) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135822_(tag.m_128461_("Name")));
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (Property<?> property : block.m_49965_().m_61092_()) {
            state = withValue(state, property, properties.m_128461_(property.m_61708_()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.m_6908_()) {
            if (property.m_6940_(value).equals(name)) {
                return state.m_61124_(property, value);
            }
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }
}
