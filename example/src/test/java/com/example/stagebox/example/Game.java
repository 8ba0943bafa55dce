package com.example.stagebox.example;


import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The tests' game: the mod booted once through the start, in a game directory of its own whose
 * music folder holds the playlist "Show" (Intro.ogg, 1 s; Outro.ogg, 2 s).
 */
public final class Game {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("stagebox-game");
            Path show = Files.createDirectories(GAME_DIR.resolve("stagebox_music/Show"));
            for (String song : new String[] {"Intro.ogg", "Outro.ogg"}) {
                try (InputStream in = Game.class.getResourceAsStream("/music/Show/" + song)) {
                    Files.copy(in, show.resolve(song));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StageBoxExample.boot(GAME_DIR);
    }

    private Game() {
    }

    /** A new world with the player on its stone floor (top at y 63), looking north. */
    public static StageBoxExample open() {
        StageBoxExample game = StageBoxExample.openWorld();
        game.look(180.0f, 0.0f);
        return game;
    }

    /** Places a block on the floor at x, z (so at y 64), as the player. */
    public static void placeOnFloor(StageBoxExample game, ItemLike item, int x, int z) {
        game.place(new ItemStack(item), new BlockPos(x, 63, z), Direction.UP);
    }

    /**
     * Whether a shown text is the translation of key, each value (%s) in it standing for any text;
     * a label that is no key, e.g. a song's name, reads as itself.
     */
    public static boolean reads(String text, String key) {
        String[] parts = Component.m_237110_(key, "\0", "\0", "\0").getString().split("\0", -1);
        return text.matches(Arrays.stream(parts).map(Pattern::quote).collect(Collectors.joining(".*")));
    }
}
