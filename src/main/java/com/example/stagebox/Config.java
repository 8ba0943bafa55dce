package com.example.stagebox;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's COMMON config, registered in StageBox's constructor. It holds no values yet: nothing in
 * the mod reads one.
 */
public class Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec SPEC = BUILDER.build();
}
