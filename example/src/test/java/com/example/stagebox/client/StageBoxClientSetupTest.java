/*
 * Each test opens a fresh example game, places one of the mod's blocks on the floor and checks
 * that a client registration made during boot shows up in play: using the speaker opens its
 * screen, a frame draws the laser light's renderer and the locate box, the smoke machine's
 * particles come through their provider, and the reload has baked the models the renderers ask
 * for. The game is closed after each test so no level carries over.
 */
package com.example.stagebox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
import com.example.stagebox.client.model.SpeakerWireBakedModel;
import com.example.stagebox.client.particle.StageBoxSmokeParticle;
import com.example.stagebox.client.renderer.LineArraySpeakerBlockEntityRenderer;
import com.example.stagebox.client.renderer.StageBoxLocateRenderer;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.example.Game;
import com.example.stagebox.example.StageBoxExample;
import com.example.stagebox.smoke.SmokeMachineSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client setup, joined as Forge joins it: each registration area reaches the game. */
class StageBoxClientSetupTest {
    /**
     * JUnit builds a new instance for each test by default, so every test gets its own game.
     */
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        // Clears the client's level, then saves and stops the server; the returned save is
        // dropped.
        this.game.close();
    }

    @Test
    void usingASpeakerOpensItsScreen() {
        Game.placeOnFloor(this.game, StageBox.STAGEBOX_SPEAKER_ITEM.get(), 0, -3);
        // The block placed at x 0, z -3 stands at y 64, on the stone floor at y 63; useOn clicks
        // its south face and ticks once, so the server's side has run before the check.
        this.game.useOn(new BlockPos(0, 64, -3), Direction.SOUTH);
        assertInstanceOf(StageBoxSpeakerScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aFrameDrawsTheRegisteredRendererAndTheStagePasses() {
        BlockPos light = new BlockPos(0, 64, -3);
        Game.placeOnFloor(this.game, StageBox.STAGE_LASER_LIGHT_ITEM.get(), 0, -3);
        StageBoxLocateRenderer.show(light);
        // One frame is drawn straight away, with no tick, so the buffers checked below hold what
        // this frame drew.
        Minecraft.m_91087_().f_91063_.render(0.0F);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        // The light's body, from its block entity renderer, and the locate box at AFTER_BLOCK_ENTITIES.
        assertFalse(buffers.drawn(RenderType.m_110458_(InventoryMenu.f_39692_)).isEmpty());
        assertFalse(buffers.drawn(RenderType.m_110504_()).isEmpty());
    }

    @Test
    void anActiveSmokeMachineEmitsThroughItsProviderUntilTheLevelUnloads() {
        BlockPos pos = new BlockPos(0, 64, -3);
        Game.placeOnFloor(this.game, StageBox.SMOKE_MACHINE_ITEM.get(), 0, -3);
        ((SmokeMachineBlockEntity) this.game.level.m_7702_(pos)).applySettings(
                SmokeMachineSettings.defaults().withActive(true), pos, false);
        // The settings go to the server's block entity; twenty ticks of server and client run
        // before the client's particle list is checked.
        this.game.tick(20);
        assertTrue(Minecraft.m_91087_().f_91061_.particles().stream().anyMatch(StageBoxSmokeParticle.class::isInstance));
        assertTrue(StageBoxSmokeParticle.getActiveCount() > 0);
        // Clearing the client's level must bring the live smoke count back to zero rather than
        // leave it counting particles that were dropped.
        Minecraft.m_91087_().clearLevel();
        assertEquals(0, StageBoxSmokeParticle.getActiveCount());
    }

    @Test
    void theReloadLoadsTheDjMeshAndBakesTheModelsTheRenderersUse() {
        // Filled by the reload that boot runs after posting the client's reload listener event.
        assertFalse(DjControllerAnimatedModelReloadListener.current().isEmpty());
        ModelManager models = Minecraft.m_91087_().m_91304_();
        assertInstanceOf(SpeakerWireBakedModel.class,
                models.getModel(BlockModelShaper.m_110895_(StageBox.SPEAKER_WIRES.get(DyeColor.RED).get().m_49966_())));
        // An id with no model gets the manager's fallback, so CABINET resolving to a different
        // object shows that it was baked.
        assertNotSame(models.getModel(StageBox.id("block/not_a_model")), models.getModel(LineArraySpeakerBlockEntityRenderer.CABINET));
    }
}
