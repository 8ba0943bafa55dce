package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.client.particle.StageBoxSmokeParticle;
import com.example.stagebox.client.particle.StageBoxSparkParticle;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 16 and 17: a smoke machine and a spark fountain set from the speaker's editor; the client
 * emits their particles at each mode's rate and in the fountain's colour.
 */
class EffectsJobsTest {
    private final StageBoxExample game = Game.open();
    /** The particles made during the last emit(). */
    private final List<Particle> made = new ArrayList<>();

    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void smokeFromTheEditorPuffsForwardOutOfTheNozzle() {
        FixtureJobsTest.wire(this.game, StageBox.SMOKE_MACHINE_ITEM.get());
        smoke(SmokeMachineMode.CONTINUOUS, 100);
        // 0.42 a tick, carried on from the tick the settings arrived in: 31 x 0.42 = 13.
        assertEquals(13, emit(StageBoxSmokeParticle.class, 30));
        // Facing south, the nozzle is 0.535 in front of the centre (3.5, 0.5), and the smoke moves on south.
        assertTrue(this.made.stream().allMatch(smoke -> smoke.z() > 1.035 && Math.abs(smoke.x() - 3.5) < 0.5));
    }

    @Test
    void smokeModesEmitAtTheirRatesAndNothingFarFromTheCamera() {
        FixtureJobsTest.wire(this.game, StageBox.SMOKE_MACHINE_ITEM.get());
        smoke(SmokeMachineMode.ROLLING, 100);
        assertEquals(25, emit(StageBoxSmokeParticle.class, 50), 1);
        smoke(SmokeMachineMode.HAZE, 100);
        assertEquals(12, emit(StageBoxSmokeParticle.class, 50), 1);
        smoke(SmokeMachineMode.CONTINUOUS, 200);
        assertEquals(42, emit(StageBoxSmokeParticle.class, 50), 1);
        // BURST at 100% frequency: 1.75 a tick for 6 ticks of each 105.
        smoke(SmokeMachineMode.BURST, 100);
        assertEquals(10.5, emit(StageBoxSmokeParticle.class, 105), 1);
        assertTrue(this.made.stream().map(Particle::age).distinct().count() <= 6);
        this.game.moveTo(3.5, 64.0, 100.0);
        this.game.tick(1);
        assertEquals(0, emit(StageBoxSmokeParticle.class, 10));
    }

    @Test
    void sparksFromTheEditorRiseFromTheNozzleInTheirColour() {
        FixtureJobsTest.wire(this.game, StageBox.SPARK_FOUNTAIN_ITEM.get());
        spark(SparkFountainMode.FOUNTAIN, SparkFountainColor.RED);
        // 8 a tick, times 0.992 at 100% intensity.
        assertEquals(79.4, emit(StageBoxSparkParticle.class, 10), 1);
        assertTrue(this.made.stream().allMatch(spark -> spark.rgb() == 0xFF3A2F && spark.y() > 64.735
                && Math.abs(spark.x() - 3.5) < 1.0 && Math.abs(spark.z() - 0.5) < 1.0));
    }

    @Test
    void sparkModesEmitAtTheirRatesAndRainbowChangesColour() {
        FixtureJobsTest.wire(this.game, StageBox.SPARK_FOUNTAIN_ITEM.get());
        spark(SparkFountainMode.TWINKLE, SparkFountainColor.GOLD);
        assertEquals(49.6, emit(StageBoxSparkParticle.class, 10), 1);
        assertTrue(this.made.stream().allMatch(spark -> spark.rgb() == SparkFountainColor.GOLD.rgb()));
        // BURST at 100% frequency: 18 a tick for 9 ticks of each 81, in changing colours.
        spark(SparkFountainMode.BURST, SparkFountainColor.RAINBOW);
        assertEquals(160.7, emit(StageBoxSparkParticle.class, 81), 1);
        assertEquals(9, this.made.stream().map(Particle::age).distinct().count());
        assertTrue(this.made.stream().map(Particle::rgb).distinct().count() > 20);
    }

    /** The editor turns the machine on: default speed, spread, rise and frequency, longest lifetime. */
    private void smoke(SmokeMachineMode mode, int density) {
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(FixtureJobsTest.SPEAKER, FixtureJobsTest.DEVICE,
                new SmokeMachineSettings(true, false, mode.ordinal(), density, 100, 75, 60, 300, 100)));
        this.game.tick(1);
    }

    /** The editor turns the fountain on: 7 blocks high, every percentage 100, sparks of 100 ticks. */
    private void spark(SparkFountainMode mode, SparkFountainColor color) {
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(FixtureJobsTest.SPEAKER, FixtureJobsTest.DEVICE,
                new SparkFountainSettings(true, false, mode.ordinal(), 7, 100, 100, 100, 100, 100, 100, color.ordinal())));
        this.game.tick(1);
    }

    /** Runs ticks; how many particles of the type they made (kept in made). */
    private int emit(Class<? extends Particle> type, int ticks) {
        Set<Particle> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(Minecraft.m_91087_().f_91061_.particles());
        this.made.clear();
        this.game.tick(ticks);
        Minecraft.m_91087_().f_91061_.particles().stream().filter(p -> type.isInstance(p) && !seen.contains(p)).forEach(this.made::add);
        return this.made.size();
    }
}
