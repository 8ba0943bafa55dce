package com.example.stagebox.client.sound;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.network.SpeakerPlaybackEndedPacket;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Plays the speakers' songs on this client. A network of wired speakers (by audio network id; a
 * speaker with no id is its own) shares one sound: the one of its sounding speaker nearest the
 * player when it starts. It plays at that speaker's centre and volume, from the position the game
 * clock gives since the play start, so every client hears the same part. A new song, revision,
 * start time or volume starts it again from there; when that speaker stops sounding (stops
 * playing, pauses itself, unloads or leaves the network), the sound moves to the nearest other
 * sounding speaker of the network, and a network with none falls silent. A song that ends by
 * itself is reported to the server, and one whose file cannot be opened too. tick() runs once per
 * client tick; clear() when the client level unloads.
 */
public final class StageBoxSpeakerSoundPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** What each sounding network plays, by audio network id. */
    private static final Map<Long, Session> SESSIONS = new HashMap<>();

    private StageBoxSpeakerSoundPlayer() {
    }

    /** Brings the sounds in line with the client level's speakers, and reports ended songs. */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        SoundManager soundManager = minecraft.m_91106_();
        ClientLevel level = minecraft.f_91073_;
        Map<Long, List<StageBoxSpeakerBlockEntity>> sounding = new HashMap<>();
        if (level != null) {
            for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
                if (soundsHere(speaker)) {
                    sounding.computeIfAbsent(speaker.getAudioNetworkId(), id -> new ArrayList<>()).add(speaker);
                }
            }
        }
        for (Map.Entry<Long, List<StageBoxSpeakerBlockEntity>> network : sounding.entrySet()) {
            Session session = SESSIONS.get(network.getKey());
            List<StageBoxSpeakerBlockEntity> speakers = network.getValue();
            StageBoxSpeakerBlockEntity speaker = session != null && speakers.contains(session.speaker)
                ? session.speaker
                : speakers.stream().min(Comparator.comparingDouble(candidate -> minecraft.f_91074_ == null
                    ? 0.0D : minecraft.f_91074_.m_20238_(center(candidate)))).orElseThrow();
            update(network.getKey(), speaker, soundManager);
        }
        Iterator<Map.Entry<Long, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Session> entry = iterator.next();
            if (!sounding.containsKey(entry.getKey())) {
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
     * A playing speaker sounds, unless it paused itself for want of players. It waits for its play
     * start time, as without one its position is the last one stored, not the clock's.
     */
    private static boolean soundsHere(StageBoxSpeakerBlockEntity speaker) {
        return speaker.wantsPlayback()
            && !speaker.isAutoPaused()
            && !speaker.getPlayingSongPath().isEmpty()
            && speaker.hasPlayStartGameTime();
    }

    private static Vec3 center(StageBoxSpeakerBlockEntity speaker) {
        return StageBoxSpeakerBlock.getSpeakerCenter(
            speaker.m_58899_(),
            speaker.m_58900_().m_61143_(StageBoxSpeakerBlock.FACING)
        );
    }

    private static void update(long networkId, StageBoxSpeakerBlockEntity speaker, SoundManager soundManager) {
        Session session = SESSIONS.get(networkId);
        Key key = Key.of(speaker);
        if (session == null || session.speaker != speaker || !session.key.equals(key)) {
            if (session != null) {
                session.stop(soundManager);
            }
            session = Session.start(speaker, key, soundManager);
            SESSIONS.put(networkId, session);
        }
        // Also right after the start: a stream may be attached and read to its end at once
        session.followEnd(soundManager);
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
        private final StageBoxSpeakerBlockEntity speaker;
        private final Key key;
        @Nullable
        private final StageBoxOggAudioStream stream;
        /** Null once the end is reported, or when there is nothing to play. */
        @Nullable
        private StageBoxSpeakerSoundInstance sound;
        private boolean streamEnded;

        private Session(StageBoxSpeakerBlockEntity speaker, Key key, @Nullable StageBoxOggAudioStream stream,
                        @Nullable StageBoxSpeakerSoundInstance sound) {
            this.speaker = speaker;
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
                return new Session(speaker, key, null, null);
            }
            StageBoxSpeakerSoundInstance sound = new StageBoxSpeakerSoundInstance(stream, center(speaker), key.volume());
            soundManager.m_120367_(sound);
            return new Session(speaker, key, stream, sound);
        }

        /**
         * While the sound plays, a stream that can no longer go on has been read to its end; once
         * the engine has let the sound go after that, the channel has played it all.
         */
        void followEnd(SoundManager soundManager) {
            if (this.sound == null) {
                return;
            }
            if (soundManager.m_120403_(this.sound)) {
                this.streamEnded = !this.stream.isRecoverable();
            } else if (this.streamEnded) {
                this.sound = null;
                StageBoxNetwork.sendToServer(new SpeakerPlaybackEndedPacket(
                    this.speaker.m_58899_(),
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
