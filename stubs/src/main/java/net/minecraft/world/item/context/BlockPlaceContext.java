// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Placing a block by clicking a face: the block goes into the clicked block if that can be
 * replaced, else into the block in front of the clicked face.
 */
public class BlockPlaceContext {
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;
    private final BlockPos pos;
    private final boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.stack = stack;
        this.hit = hit;
        this.replaceClicked = player.m_9236_().m_8055_(hit.m_82425_()).m_60629_(this);
        this.pos = this.replaceClicked ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
    }

    public Level m_43725_() {
        return this.player.m_9236_();
    }

    public Player m_43723_() {
        return this.player;
    }

    public ItemStack m_43722_() {
        return this.stack;
    }

    public Direction m_43719_() {
        return this.hit.m_82434_();
    }

    public BlockPos m_8083_() {
        return this.pos;
    }

    public boolean m_7059_() {
        return this.replaceClicked || m_43725_().m_8055_(this.pos).m_60629_(this);
    }

    /** The horizontal direction the player faces. */
    public Direction m_8125_() {
        return nearest(this.player.m_20154_(), true)[0];
    }

    /** The six directions, nearest to where the player looks first. */
    public Direction[] m_6232_() {
        return nearest(this.player.m_20154_(), false);
    }

    private static Direction[] nearest(Vec3 look, boolean horizontalOnly) {
        return Arrays.stream(Direction.values())
                .filter(direction -> !horizontalOnly || direction.m_122434_().m_122479_())
                .sorted(Comparator.comparingDouble(direction -> -(direction.m_122429_() * look.f_82479_
                        + direction.m_122430_() * look.f_82480_ + direction.m_122431_() * look.f_82481_)))
                .toArray(Direction[]::new);
    }
}
