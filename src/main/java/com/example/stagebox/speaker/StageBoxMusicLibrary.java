package com.example.stagebox.speaker;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The music a speaker plays: the folder stagebox_music in the game directory. Each sub-folder is a
 * playlist and each .ogg file in it a song. Songs are named by their path relative to the folder,
 * "Playlist/Song.ogg", in the one form normalizeSongPath gives.
 */
public final class StageBoxMusicLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER_NAME = "stagebox_music";
    private static final String EXTENSION = ".ogg";
    private static final Comparator<String> BY_NAME = String.CASE_INSENSITIVE_ORDER;

    private StageBoxMusicLibrary() {
    }

    public static Path getMusicDirectory() {
        return FMLPaths.GAMEDIR.get().resolve(FOLDER_NAME);
    }

    /** Creates the music folder if it is not there yet. */
    public static void ensureMusicDirectory() {
        try {
            Files.createDirectories(getMusicDirectory());
        } catch (IOException e) {
            LOGGER.error("Could not create the StageBox music folder {}", getMusicDirectory(), e);
        }
    }

    /**
     * The stored form of a song path: slashes as separators, no empty or "." segments, ending in
     * .ogg. A blank path, or one that could leave the music folder (absolute, a drive, "..", a
     * control character), gives "".
     */
    public static String normalizeSongPath(String songPath) {
        if (songPath == null || songPath.isBlank()) {
            return "";
        }
        String path = songPath.trim().replace('\\', '/');
        if (path.startsWith("/") || path.contains(":") || path.chars().anyMatch(Character::isISOControl)) {
            return "";
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                return "";
            }
            segments.add(segment);
        }
        String normalized = String.join("/", segments);
        return normalized.toLowerCase(Locale.ROOT).endsWith(EXTENSION) ? normalized : "";
    }

    /** The playlist of a song path: its first folder, or "" for a path with none. */
    public static String extractPlaylistName(String relativePath) {
        int slash = relativePath.indexOf('/');
        return slash < 0 ? "" : relativePath.substring(0, slash);
    }

    /** The file name of a song path without its .ogg. */
    public static String getSongDisplayName(String songPath) {
        String name = songPath.substring(songPath.lastIndexOf('/') + 1);
        return name.toLowerCase(Locale.ROOT).endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    /** Reads the folder as it is now: playlists and their songs, each sorted by name. */
    public static MusicLibrarySnapshot scanLibrary() {
        Path root = getMusicDirectory();
        if (!Files.isDirectory(root)) {
            return MusicLibrarySnapshot.empty();
        }
        List<MusicPlaylist> playlists = new ArrayList<>();
        try (Stream<Path> folders = Files.list(root)) {
            for (Path folder : folders.filter(Files::isDirectory).toList()) {
                String playlistName = folder.getFileName().toString();
                List<MusicSong> songs = new ArrayList<>();
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relativePath = normalizeSongPath(playlistName + "/" + file.getFileName());
                        if (!relativePath.isEmpty()) {
                            songs.add(new MusicSong(relativePath, playlistName, getSongDisplayName(relativePath)));
                        }
                    }
                }
                songs.sort(Comparator.comparing(MusicSong::relativePath, BY_NAME));
                playlists.add(new MusicPlaylist(playlistName, List.copyOf(songs)));
            }
        } catch (IOException e) {
            LOGGER.warn("Could not read the StageBox music folder {}", root, e);
            return MusicLibrarySnapshot.empty();
        }
        playlists.sort(Comparator.comparing(MusicPlaylist::name, BY_NAME));
        return new MusicLibrarySnapshot(List.copyOf(playlists));
    }

    public record MusicSong(String relativePath, String playlistName, String displayName) {
    }

    public record MusicPlaylist(String name, List<MusicSong> songs) {
    }

    public record MusicLibrarySnapshot(List<MusicPlaylist> playlists) {
        private static final MusicLibrarySnapshot EMPTY = new MusicLibrarySnapshot(List.of());

        public static MusicLibrarySnapshot empty() {
            return EMPTY;
        }

        public boolean hasSongs() {
            return this.playlists.stream().anyMatch(playlist -> !playlist.songs().isEmpty());
        }

        /** The playlist with that name (ignoring case), or null. */
        public MusicPlaylist findPlaylist(String playlistName) {
            for (MusicPlaylist playlist : this.playlists) {
                if (playlist.name().equalsIgnoreCase(playlistName)) {
                    return playlist;
                }
            }
            return null;
        }

        /** The songs of the playlist with that name (ignoring case), or none. */
        public List<MusicSong> songsForPlaylist(String playlistName) {
            MusicPlaylist playlist = findPlaylist(playlistName);
            return playlist == null ? List.of() : playlist.songs();
        }

        /** The song with that path (ignoring case), or null. */
        public MusicSong findSong(String relativePath) {
            for (MusicPlaylist playlist : this.playlists) {
                for (MusicSong song : playlist.songs()) {
                    if (song.relativePath().equalsIgnoreCase(relativePath)) {
                        return song;
                    }
                }
            }
            return null;
        }
    }
}
