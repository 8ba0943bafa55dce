package com.example.stagebox.client.sound;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.network.SpeakerPlaybackEndedPacket;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Plays the speakers' songs on this client. A network of wired speakers shares one sound: the one
 * of the speaker whose position is the network's audio network id (its master; a speaker with no
 * id is its own). It plays at that speaker's centre and volume, from the position the game clock
 * gives since the play start, so every client hears the same part. A new song, revision, start
 * time or volume starts it again from there; a speaker that stops playing, unloads or is no longer
 * its network's master falls silent. A song that ends by itself is reported to the server, and one
 * whose file cannot be opened too. tick() runs once per client tick; clear() when the client level
 * unloads.
 */
public final class StageBoxSpeakerSoundPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** What each sounding speaker plays, by block entity. */
    private static final Map<StageBoxSpeakerBlockEntity, Session> SESSIONS = new HashMap<>();

    private StageBoxSpeakerSoundPlayer() {
    }

    /** Brings the sounds in line with the client level's speakers, and reports ended songs. */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        SoundManager soundManager = minecraft.m_91106_();
        ClientLevel level = minecraft.f_91073_;
        Set<StageBoxSpeakerBlockEntity> sounding = new HashSet<>();
        if (level != null) {
            for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
                if (soundsHere(speaker)) {
                    sounding.add(speaker);
                    update(speaker, soundManager);
                }
            }
        }
        Iterator<Map.Entry<StageBoxSpeakerBlockEntity, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<StageBoxSpeakerBlockEntity, Session> entry = iterator.next();
            if (!sounding.contains(entry.getKey())) {
                entry.getValue().stop(soundManager);
                iterator.remove();
            }
        }
    }

    /** Stops every sound and forgets the speakers. */
    public static void clear() {
        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
        for (Session session : SESSIONS.values()) {
            session.stop(soundManager);
        }
        SESSIONS.clear();
    }

    /**
     * A playing speaker that is its network's master sounds, unless it paused itself for want of
     * players. It waits for its play start time, as without one its position is the last one
     * stored, not the clock's.
     */
    private static boolean soundsHere(StageBoxSpeakerBlockEntity speaker) {
        return speaker.wantsPlayback()
            && !speaker.isAutoPaused()
            && !speaker.getPlayingSongPath().isEmpty()
            && speaker.hasPlayStartGameTime()
            && speaker.m_58899_().m_121878_() == speaker.getAudioNetworkId();
    }

    private static void update(StageBoxSpeakerBlockEntity speaker, SoundManager soundManager) {
        Session session = SESSIONS.get(speaker);
        Key key = Key.of(speaker);
        if (session == null || !session.key.equals(key)) {
            if (session != null) {
                session.stop(soundManager);
            }
            session = Session.start(speaker, key, soundManager);
            SESSIONS.put(speaker, session);
        }
        // Also right after the start: a stream may be attached and read to its end at once
        session.followEnd(speaker, soundManager);
    }

    /** What a sound was started for; when the speaker's differs, it starts again. */
    private record Key(String songPath, int revision, long playStartGameTime, float volume) {
        static Key of(StageBoxSpeakerBlockEntity speaker) {
            return new Key(
                speaker.getPlayingSongPath(),
                speaker.getPlaybackRevision(),
                speaker.getPlayStartGameTime(),
                speaker.getVolumeScale()
            );
        }
    }

    /** One start of a speaker's song: its stream and sound, none when the file could not be opened. */
    private static final class Session {
        private final Key key;
        @Nullable
        private final StageBoxOggAudioStream stream;
        /** Null once the end is reported, or when there is nothing to play. */
        @Nullable
        private StageBoxSpeakerSoundInstance sound;
        private boolean streamEnded;

        private Session(Key key, @Nullable StageBoxOggAudioStream stream, @Nullable StageBoxSpeakerSoundInstance sound) {
            this.key = key;
            this.stream = stream;
            this.sound = sound;
        }

        static Session start(StageBoxSpeakerBlockEntity speaker, Key key, SoundManager soundManager) {
            StageBoxOggAudioStream stream;
            try {
                stream = StageBoxOggAudioStream.open(key.songPath(), speaker.getSynchronizedPlaybackTicks());
            } catch (IOException e) {
                LOGGER.warn("Cannot open {} for the speaker at {}", key.songPath(), speaker.m_58899_(), e);
                StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(speaker.m_58899_(), key.songPath()));
                return new Session(key, null, null);
            }
            Vec3 center = StageBoxSpeakerBlock.getSpeakerCenter(
                speaker.m_58899_(),
                speaker.m_58900_().m_61143_(StageBoxSpeakerBlock.FACING)
            );
            StageBoxSpeakerSoundInstance sound = new StageBoxSpeakerSoundInstance(stream, center, key.volume());
            soundManager.m_120367_(sound);
            return new Session(key, stream, sound);
        }

        /**
         * While the sound plays, a stream that can no longer go on has been read to its end; once
         * the engine has let the sound go after that, the channel has played it all.
         */
        void followEnd(StageBoxSpeakerBlockEntity speaker, SoundManager soundManager) {
            if (this.sound == null) {
                return;
            }
            if (soundManager.m_120403_(this.sound)) {
                this.streamEnded = !this.stream.isRecoverable();
            } else if (this.streamEnded) {
                this.sound = null;
                StageBoxNetwork.sendToServer(new SpeakerPlaybackEndedPacket(
                    speaker.m_58899_(),
                    this.key.songPath(),
                    this.key.revision()
                ));
            }
        }

        /**
         * Stops the sound and closes the stream. The engine closes the stream too when it lets the
         * sound go (closing twice does nothing), but never one it did not take.
         */
        void stop(SoundManager soundManager) {
            if (this.sound != null) {
                soundManager.m_120399_(this.sound);
            }
            if (this.stream != null) {
                this.stream.close();
            }
        }
    }
}
