package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 15: a tracking spotlight set from the speaker's editor picks its target, turns toward it a
 * step a tick, and its beam lights and tints who it meets.
 */
class SpotlightJobsTest {
    private static final BlockPos LIGHT = new BlockPos(3, 64, 0);
    private final StageBoxExample game = Game.open();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void theNearestPlayerIsFollowedLitAndTheBeamDrawn() {
        FixtureJobsTest.wire(this.game, StageBox.TRACKING_SPOTLIGHT_ITEM.get());
        this.game.moveTo(0.5, 64.0, 5.5);
        send(TrackingSpotlightMode.NEAREST_PLAYER, null, 0);
        float pan = client().getRenderPan(1.0F);
        for (int i = 0; i < 30; i++) {
            this.game.tick(1);
            // At most 0.25 + 100% x 0.055 = 5.75 degrees a tick.
            assertTrue(Math.abs(client().getRenderPan(1.0F) - pan) <= 5.7501F);
            pan = client().getRenderPan(1.0F);
        }
        assertEquals(this.game.player.m_20148_(), server().getResolvedTargetUuid());
        // From the light's centre (3.5, 64.49, 0.5) to the floor under the player (0.5, 64.025, 5.5).
        assertEquals(Math.toDegrees(Math.atan2(3.0, 5.0)), pan, 0.01);
        assertEquals(Math.toDegrees(Math.atan2(0.465, Math.sqrt(34.0))), client().getRenderTilt(1.0F), 0.01);
        // Two cone layers of 12 quads at 60% of the colour; the player in it gets block light 15.
        List<BufferBuilder.Vertex> beam = drawn().drawnTypes().stream()
                .filter(type -> type.name().equals("stagebox_tracking_spotlight_beam")).findFirst()
                .map(drawn()::drawn).orElse(List.of());
        assertEquals(96, beam.size());
        assertEquals(List.of(153, 77, 0), List.of(beam.get(0).red(), beam.get(0).green(), beam.get(0).blue()));
        assertEquals(LightTexture.m_109885_(15, 15),
                TrackingSpotlightClientLighting.adjustPackedLight(this.game.player, 1.0F, LightTexture.m_109885_(0, 15)));
    }

    @Test
    void aSelectedPlayerIsCheckedByTheServerFollowedAndTinted() {
        FixtureJobsTest.wire(this.game, StageBox.TRACKING_SPOTLIGHT_ITEM.get());
        ServerPlayer alex = join(3.5, 6.5);
        // The name comes from the player's profile; an unknown player leaves the choice as it was.
        send(TrackingSpotlightMode.SELECTED_PLAYER, alex.m_20148_(), 0);
        send(TrackingSpotlightMode.SELECTED_PLAYER, UUID.randomUUID(), 0);
        assertEquals(List.of(alex.m_20148_(), "Alex"),
                List.of(server().getSettings().selectedTargetUuid(), server().getSettings().selectedTargetName()));
        this.game.tick(20);
        assertEquals(alex.m_20148_(), server().getResolvedTargetUuid());
        // Alex, drawn as another player, gets a second pass at 45% of the beam colour.
        BufferBuilder.Vertex tint = drawn().drawn(RenderType.m_110488_(
                new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"))).get(0);
        assertEquals(115, tint.red(), 1);
        assertEquals(58, tint.green(), 1);
        // A spectator is no target: the light goes back to its home tilt.
        alex.setGameMode(GameType.SPECTATOR);
        this.game.tick(30);
        assertNull(server().getResolvedTargetUuid());
        assertEquals(45.0F, client().getRenderTilt(1.0F));
    }

    @Test
    void aPlayerInTheLitBeamIsDrawnWithItsBlockLightRaised() {
        FixtureJobsTest.wire(this.game, StageBox.TRACKING_SPOTLIGHT_ITEM.get());
        ServerPlayer alex = join(3.5, 6.5);
        send(TrackingSpotlightMode.SELECTED_PLAYER, alex.m_20148_(), 0);
        this.game.tick(20);
        assertEquals(15, LightTexture.m_109883_(alexDrawnLight()));
        // Out of range the light turns home and Alex is out of the beam; switched off, there is no beam.
        alex.m_6034_(3.5, 64.0, 14.5);
        this.game.tick(30);
        assertEquals(LightTexture.m_109885_(0, 15), alexDrawnLight());
        alex.m_6034_(3.5, 64.0, 6.5);
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightControlPacket(FixtureJobsTest.SPEAKER, LIGHT,
                new TrackingSpotlightSettings(false, false, TrackingSpotlightMode.SELECTED_PLAYER.ordinal(), alex.m_20148_(),
                        "Alex", 8, 100, 0xFF8000, 100, 55, 128, 0, 45)));
        this.game.tick(20);
        assertEquals(LightTexture.m_109885_(0, 15), alexDrawnLight());
    }

    /** The light Alex's model, drawn as another player, was drawn with in the last frame. */
    private static int alexDrawnLight() {
        return drawn().drawn(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png")))
                .get(0).light();
    }

    @Test
    void nearestKeepsItsTargetUntilAnotherIsTwoBlocksCloserOrItLeavesTheRange() {
        FixtureJobsTest.wire(this.game, StageBox.TRACKING_SPOTLIGHT_ITEM.get());
        this.game.moveTo(3.5, 64.0, 6.5);
        send(TrackingSpotlightMode.NEAREST_PLAYER, null, 0);
        this.game.tick(10);
        ServerPlayer alex = join(3.5, 5.0);
        this.game.tick(10);
        // Dev at 6.02 blocks stays the target against Alex at 4.53, who is not 2 blocks closer.
        assertEquals(this.game.player.m_20148_(), server().getResolvedTargetUuid());
        alex.m_6034_(3.5, 64.0, 3.0);
        this.game.tick(10);
        assertEquals(alex.m_20148_(), server().getResolvedTargetUuid());
        // Beyond the 8-block range Alex loses the light to Dev.
        alex.m_6034_(3.5, 64.0, 10.0);
        this.game.tick(10);
        assertEquals(this.game.player.m_20148_(), server().getResolvedTargetUuid());
        // Fixed drops the target and turns the light to its home pan.
        send(TrackingSpotlightMode.FIXED, null, -60);
        assertNull(server().getResolvedTargetUuid());
        this.game.tick(20);
        assertEquals(-60.0F, client().getRenderPan(1.0F));
    }

    /** The editor's settings: on, orange, range 8, speed 100%, home tilt 45. */
    private void send(TrackingSpotlightMode mode, UUID target, int homePan) {
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightControlPacket(FixtureJobsTest.SPEAKER, LIGHT,
                new TrackingSpotlightSettings(true, false, mode.ordinal(), target, "Mallory", 8, 100, 0xFF8000, 100, 55, 128, homePan, 45)));
        this.game.tick(1);
    }

    /** A second player, Alex, on the server, whose own client is not run; this client sees Alex. */
    private ServerPlayer join(double x, double z) {
        ServerPlayer alex = new ServerPlayer(this.game.server, this.game.level, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.connection = new Connection(alex, null);
        alex.m_6034_(x, 64.0, z);
        this.game.server.m_6846_().add(alex);
        this.game.level.addPlayer(alex);
        this.game.tick(1);
        return alex;
    }

    private TrackingSpotlightBlockEntity server() {
        return (TrackingSpotlightBlockEntity) this.game.level.m_7702_(LIGHT);
    }

    private TrackingSpotlightBlockEntity client() {
        return (TrackingSpotlightBlockEntity) this.game.clientLevel.m_7702_(LIGHT);
    }

    private static MultiBufferSource.BufferSource drawn() {
        return Minecraft.m_91087_().m_91269_().m_110104_();
    }
}
