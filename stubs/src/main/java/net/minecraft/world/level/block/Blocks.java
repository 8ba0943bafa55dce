// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's own blocks that the world needs: air, and stone for the ground. */
public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_().m_222994_()));
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6.0f)));

    private static Block register(String name, Block block) {
        ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
