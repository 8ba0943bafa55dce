// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty m_61546_(String name, Predicate<Direction> filter) {
        return new DirectionProperty(name, Arrays.stream(Direction.values()).filter(filter).toList());
    }

    public static DirectionProperty m_61549_(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }
}
