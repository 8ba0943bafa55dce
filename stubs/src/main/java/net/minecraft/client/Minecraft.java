// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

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
    /** Draws the level in each frame: players, block entities and the stage events. */
    public final LevelRenderer levelRenderer = new LevelRenderer();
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
    private final SoundManager soundManager = new SoundManager();
    private final ProfilerFiller.Recorder profiler = new ProfilerFiller.Recorder();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    /** Run on every resource reload, in the order registered. */
    private final List<SimplePreparableReloadListener<?>> reloadListeners = new ArrayList<>();
    /** The resources are the assets on the class path: assets/<namespace>/<path>. */
    private final ResourceManager resourceManager = id -> {
        try (InputStream in = Minecraft.class.getClassLoader()
                .getResourceAsStream("assets/" + id.m_135827_() + "/" + id.m_135815_())) {
            return in == null ? Optional.empty() : Optional.of(new Resource(in.readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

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

    /**
     * One client tick: what the server sent is handled, then between the ClientTickEvent phases
     * the level ticks (between its LevelTickEvent phases), then the open screen, the sounds and the particles.
     */
    public void tick() {
        if (f_91074_ != null) {
            f_91074_.connection.deliverToClient();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, f_91073_));
            f_91073_.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, f_91073_));
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        soundManager.tick();
        f_91061_.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Leaves the world: the screen closes, LevelEvent.Unload is posted for the client level, and
     * the level, player, connection and particles are dropped.
     */
    public void clearLevel() {
        m_91152_(null);
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        }
        f_91073_ = null;
        f_91074_ = null;
        f_91075_ = null;
        connection = null;
        f_91061_.clearParticles();
    }

    /** The client's reload listeners; RegisterClientReloadListenersEvent adds to them. */
    public List<SimplePreparableReloadListener<?>> reloadListeners() {
        return reloadListeners;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * A resource reload, with the mod bus the model and layer events go to: the language is loaded
     * anew from assets/<namespace>/lang/en_us.json of each namespace with registered blocks, the
     * renderers are made anew (then AddLayers), the models are baked (RegisterAdditional before,
     * ModifyBakingResult after) and kept, and every reload listener runs.
     */
    public void reloadResources(IEventBus modBus) {
        Language.TRANSLATIONS.clear();
        ForgeRegistries.BLOCKS.getValues().stream().map(block -> ForgeRegistries.BLOCKS.getKey(block).m_135827_())
                .distinct().forEach(namespace -> resourceManager.m_213713_(
                        new ResourceLocation(namespace, "lang/en_us.json")).ifPresent(Language::load));
        levelRenderer.createRenderers();
        modBus.post(new EntityRenderersEvent.AddLayers(levelRenderer.playerRenderers()));
        Set<ResourceLocation> extraModels = new LinkedHashSet<>();
        modBus.post(new ModelEvent.RegisterAdditional(extraModels));
        Map<ResourceLocation, BakedModel> baked = modelManager.bakeModels(extraModels);
        modBus.post(new ModelEvent.ModifyBakingResult(baked));
        modelManager.apply(baked);
        for (SimplePreparableReloadListener<?> listener : reloadListeners) {
            listener.reload(resourceManager, profiler);
        }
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

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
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
