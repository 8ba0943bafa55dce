package com.example.stagebox.mixin.client;

import com.example.stagebox.client.sound.StageBoxOggAudioStream;
import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class StageBoxStreamingChannelMixin {
    @Shadow
    private int f_83642_;

    @Shadow
    private AudioStream f_83645_;

    @Shadow
    public abstract boolean m_83680_();

    @Shadow
    public abstract void m_83672_();

    /**
     * Set by stop (m_83683_) and cleared by play (m_83672_), so the underrun restart never revives
     * a channel that was stopped on purpose.
     */
    @Unique
    private boolean stagebox$explicitlyStopped;

    @Inject(method = "m_83683_()V", at = @At("HEAD"))
    private void stagebox$markExplicitStop(CallbackInfo callback) {
        this.stagebox$explicitlyStopped = true;
    }

    @Inject(method = "m_83672_()V", at = @At("HEAD"))
    private void stagebox$markPlaying(CallbackInfo callback) {
        this.stagebox$explicitlyStopped = false;
    }

    /**
     * Runs after updateStream (m_83682_) has finished, so the queued-buffer count read below
     * already includes this update's refill.
     */
    @Inject(method = "m_83682_()V", at = @At("RETURN"))
    private void stagebox$resumeStreamAfterUnderrun(CallbackInfo callback) {
        // Restart a recoverable stream that was not stopped on purpose and still has buffers queued
        if (this.f_83645_ instanceof StageBoxOggAudioStream oggStream && oggStream.isRecoverable()
                && !this.stagebox$explicitlyStopped
                && this.m_83680_()
                && AL10.alGetSourcei(this.f_83642_, AL10.AL_BUFFERS_QUEUED) > 0) {
            this.m_83672_();
        }
    }
}
