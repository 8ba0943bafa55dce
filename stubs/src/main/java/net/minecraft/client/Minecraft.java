// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;

/**
 * The one client. The host fills in the level, player, camera entity and connection; screens are
 * opened and closed through m_91152_.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level: null until the host opens a world. */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** cameraEntity */
    public Entity f_91075_;
    /** screen: the open screen, or null. */
    public Screen f_91080_;
    /** options */
    public final Options f_91066_ = new Options();
    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** gui */
    public final Gui f_91065_ = new Gui();
    public final Font font = new Font();
    /** The connection, or null when not connected. */
    public ClientPacketListener connection;
    /** Size of the GUI area screens are opened with. */
    public int guiWidth = 427;
    public int guiHeight = 240;

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final ProfilerFiller.Recorder profiler = new ProfilerFiller.Recorder();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /**
     * setScreen: the current screen (if any) is told it was removed; the new one (if any) is
     * opened at the GUI size and becomes current.
     */
    public void m_91152_(Screen screen) {
        Screen previous = f_91080_;
        f_91080_ = screen;
        if (previous != null && previous != screen) {
            previous.m_7861_();
        }
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    /** One client tick: the open screen, then the particles. */
    public void tick() {
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        f_91061_.tick();
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getModelManager */
    public ModelManager m_91304_() {
        return modelManager;
    }

    /** getProfiler */
    public ProfilerFiller.Recorder m_91307_() {
        return profiler;
    }

    /** getTextureAtlas: sprite lookup in the atlas at the given location. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlasLocation) {
        return atlases.computeIfAbsent(atlasLocation, TextureAtlas::new)::getSprite;
    }
}
