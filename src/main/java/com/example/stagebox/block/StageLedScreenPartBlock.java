package com.example.stagebox.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The LED screen's part block, registered as stage_led_screen_part. Nothing places or names it
 * beyond its registration, so it is a plain block.
 */
public class StageLedScreenPartBlock extends Block {
    public StageLedScreenPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
