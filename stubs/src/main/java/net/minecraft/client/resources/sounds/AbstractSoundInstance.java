// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A sound with its place and volume, set by the subclass. The stand-in resolves no sound events
 * and has no volume sliders, so the event, source and random source are not kept.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    /** volume */
    protected float f_119573_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
    }

    @Override
    public double m_7772_() {
        return f_119575_;
    }

    @Override
    public double m_7780_() {
        return f_119576_;
    }

    @Override
    public double m_7778_() {
        return f_119577_;
    }
}
