package com.example.stagebox.client;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
import com.example.stagebox.client.model.SpeakerWireBakedModel;
import com.example.stagebox.client.particle.SmokeMachineClientManager;
import com.example.stagebox.client.particle.SparkFountainClientManager;
import com.example.stagebox.client.particle.StageBoxSmokeParticle;
import com.example.stagebox.client.particle.StageBoxSparkParticle;
import com.example.stagebox.client.renderer.DjControllerBlockEntityRenderer;
import com.example.stagebox.client.renderer.LineArraySpeakerBlockEntityRenderer;
import com.example.stagebox.client.renderer.PixelLightBatchRenderer;
import com.example.stagebox.client.renderer.StageBoxLocateRenderer;
import com.example.stagebox.client.renderer.StageFloodlightBlockEntityRenderer;
import com.example.stagebox.client.renderer.StageLedScreenBlockEntityRenderer;
import com.example.stagebox.client.renderer.StageLightBlockEntityRenderer;
import com.example.stagebox.client.renderer.TrackingSpotlightBlockEntityRenderer;
import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;
import com.example.stagebox.client.renderer.TrackingSpotlightEntityLayer;
import com.example.stagebox.client.screen.GroupSwitchScreen;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.client.screen.StageLedScreenScreen;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundPlayer;

import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-only registration on the mod bus: screens, block entity renderers, the player layer,
 * particle providers, the DJ model reload listener, the extra and wrapped models, and the smoke
 * and spark client tickers. The frame and level events of the game bus are in GameEvents.
 */
@Mod.EventBusSubscriber(modid = StageBox.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StageBoxClientSetup {
    /** The floodlight parts the renderer fetches, each in every tier. */
    private static final String[] FLOODLIGHT_PARTS = {"base", "mount", "head", "lens"};
    /** Both player skins get the spotlight tint layer. */
    private static final String[] PLAYER_SKINS = {"default", "slim"};

    private StageBoxClientSetup() {
    }

    /**
     * Screen and ticker registration is not thread-safe, so it runs in enqueueWork on the main
     * thread. Until the tickers are set, smoke machines and spark fountains emit nothing.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(StageBox.STAGEBOX_SPEAKER_MENU.get(), StageBoxSpeakerScreen::new);
            MenuScreens.m_96206_(StageBox.GROUP_SWITCH_MENU.get(), GroupSwitchScreen::new);
            MenuScreens.m_96206_(StageBox.STAGE_LED_SCREEN_MENU.get(), StageLedScreenScreen::new);
            SmokeMachineBlockEntity.setClientTicker(SmokeMachineClientManager::processMachine);
            SparkFountainBlockEntity.setClientTicker(SparkFountainClientManager::processFountain);
        });
    }

    /**
     * Pixel lights, smoke machines, spark fountains, speakers, group switches and the floodlight's
     * light block have no renderer: they are drawn by the batch renderer, by particles, or not at
     * all.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StageBox.STAGE_LIGHT_BLOCK_ENTITY.get(), StageLightBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get(), TrackingSpotlightBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get(), DjControllerBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(StageBox.LINE_ARRAY_SPEAKER_BLOCK_ENTITY.get(), LineArraySpeakerBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(StageBox.STAGE_FLOODLIGHT_BLOCK_ENTITY.get(), StageFloodlightBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(StageBox.STAGE_LED_SCREEN_BLOCK_ENTITY.get(), StageLedScreenBlockEntityRenderer::new);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : PLAYER_SKINS) {
            PlayerRenderer renderer = event.getSkin(skin);
            renderer.m_115326_(new TrackingSpotlightEntityLayer<>(renderer));
        }
    }

    /** Without these providers smoke falls back to the vanilla particle and sparks spawn nothing. */
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(StageBox.STAGEBOX_SMOKE_PARTICLE.get(), StageBoxSmokeParticle.Provider::new);
        event.registerSpriteSet(StageBox.SPARK_PARTICLE.get(), StageBoxSparkParticle.Provider::new);
    }

    /** Until the first reload the DJ model stays empty and the DJ renderer draws nothing. */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(DjControllerAnimatedModelReloadListener.INSTANCE);
    }

    /**
     * The line array and floodlight renderers fetch these models by id, so they must be baked
     * although no block state uses them.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        event.register(LineArraySpeakerBlockEntityRenderer.CABINET);
        event.register(LineArraySpeakerBlockEntityRenderer.RIGGING);
        for (StageFloodlightBlock.Tier tier : StageFloodlightBlock.Tier.values()) {
            for (String part : FLOODLIGHT_PARTS) {
                event.register(StageFloodlightBlockEntityRenderer.model(part, tier));
            }
        }
    }

    /** Every state of every wire colour gets the wrapper that bends arms onto floodlights. */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        for (RegistryObject<Block> wire : StageBox.SPEAKER_WIRES.values()) {
            for (BlockState state : wire.get().m_49965_().m_61056_()) {
                ResourceLocation location = BlockModelShaper.m_110895_(state);
                models.put(location, new SpeakerWireBakedModel(models.get(location)));
            }
        }
    }

    /** Client game-bus events: the stages of each frame and the client level's unload. */
    @Mod.EventBusSubscriber(modid = StageBox.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        /**
         * The spotlight, pixel and locate passes check the stage themselves, so they get every
         * stage. The late laser pass needs beginFrame once per frame before the block entities
         * queue lasers, and draws after the clouds.
         */
        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) {
            TrackingSpotlightClientLighting.prepareFrame(event);
            PixelLightBatchRenderer.render(event);
            StageBoxLocateRenderer.render(event);
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                StageLightBlockEntityRenderer.beginFrame(event);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                StageLightBlockEntityRenderer.renderPendingLaserBeams(event);
            }
        }

        /** Speakers' music follows their state once the client has handled the tick's packets. */
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END) {
                StageBoxSpeakerSoundPlayer.tick();
            }
        }

        /**
         * The particle live counts are only reset here: particles dropped with the level never
         * call remove().
         */
        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            if (!(event.getLevel() instanceof ClientLevel level)) {
                return;
            }
            SmokeMachineClientManager.clear(level);
            SparkFountainClientManager.clear(level);
            TrackingSpotlightClientLighting.clear(level);
            PixelLightBatchRenderer.clear(level);
            StageBoxLocateRenderer.clear();
            StageLightBlockEntityRenderer.clearPendingLaserBeams();
            StageBoxSpeakerSoundPlayer.clear();
        }
    }
}
