// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** The client's sounds, played by its sound engine. */
public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    /** play */
    public void m_120367_(SoundInstance sound) {
        soundEngine.play(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    /** One client tick of the engine. */
    public void tick() {
        soundEngine.tick();
    }

    /** The channels playing, oldest first. */
    public List<Channel> channels() {
        return soundEngine.channels();
    }
}
