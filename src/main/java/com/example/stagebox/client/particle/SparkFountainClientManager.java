/*
 * Spawns spark fountain particles on the client, one fountain at a time, each time
 * `processFountain` is called for that fountain's position. It first drops fountains that are
 * inactive or too far from the camera. It then multiplies a mode-dependent base rate (a repeating
 * per-position pattern over game time) by density, intensity, particle-option, distance and
 * active-count factors. The request is capped by per-fountain, per-tick, distant and total limits
 * before the fountain's accumulator returns a spark count. Static counters hold the per-tick
 * budget that every fountain processed in the same level and game tick shares. The counters reset
 * when the level or tick changes, or when `clear` runs.
 */
package com.example.stagebox.client.particle;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side spawner for spark fountain particles.
 *
 * Turns each fountain's settings into spark particles, limited by per-fountain,
 * per-tick, distant-fountain and total active-particle budgets.
 */
public final class SparkFountainClientManager {
    /** Hard cap for all StageBox spark particles. */
    public static final int MAX_ACTIVE_PARTICLES = 12_000;

    /** Per-client-tick global emission cap across every fountain. */
    public static final int MAX_SPAWN_PER_TICK = 384;

    /** Additional distant-fountain cap. Nearby fountains remain usable during a crowd. */
    public static final int MAX_DISTANT_SPAWN_PER_TICK = 128;

    /** Per-tick cap for a single fountain. */
    public static final int MAX_SPAWN_PER_FOUNTAIN_TICK = 192;

    /** Fountains farther away than this are silent on this client. */
    public static final double MAX_EMISSION_DISTANCE = 96.0D;

    /**
     * Heights are only calibrated up to 24 blocks; `launchVelocityForHeight` clamps taller
     * requests to this.
     */
    private static final int MAX_CALIBRATED_HEIGHT = 24;
    /**
     * Built once at class load by bisection against the spark particle's DRAG and GRAVITY; index 0
     * is left at 0.
     */
    private static final double[] LAUNCH_VELOCITY_BY_HEIGHT = buildLaunchVelocityTable();
    private static final double MAX_EMISSION_DISTANCE_SQR = MAX_EMISSION_DISTANCE * MAX_EMISSION_DISTANCE;
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Level and game time the two spawn counters below belong to; `beginBudgetTick` zeroes them
     * when either changes.
     */
    private static ClientLevel budgetLevel;
    /**
     * Long.MIN_VALUE is used as a sentinel so the first real tick always starts a fresh budget.
     */
    private static long budgetGameTime = Long.MIN_VALUE;
    private static int globalSpawnedThisTick;
    private static int distantSpawnedThisTick;

    private SparkFountainClientManager() {
    }

    public static void processFountain(Level rawLevel, BlockPos pos, BlockState state, SparkFountainBlockEntity fountain) {
        // Only client levels are handled, and only fountains whose own level is that same level.
        if (!(rawLevel instanceof ClientLevel level) || fountain.m_58901_() || fountain.m_58904_() != level) {
            return;
        }

        SparkFountainSettings settings = fountain.getSettings();
        if (!settings.active()) {
            // An inactive fountain resets its client emission state before returning.
            fountain.resetClientEmission();
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Stops if the client is showing a different level, `f_91075_` is null, or the block state
        // lacks FACING.
        if (minecraft.f_91073_ != level || minecraft.f_91075_ == null || !state.m_61138_(SparkFountainBlock.FACING)) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double dx = pos.m_123341_() + 0.5D - camera.f_82479_;
        double dy = pos.m_123342_() + 0.5D - camera.f_82480_;
        double dz = pos.m_123343_() + 0.5D - camera.f_82481_;
        double distanceSqr = dx * dx + dy * dy + dz * dz;
        // Squared distances are compared so no square root is needed; 96 blocks gives 9216.
        if (distanceSqr > MAX_EMISSION_DISTANCE_SQR) {
            fountain.resetClientEmission();
            return;
        }

        long gameTime = level.m_46467_();
        // Must run before the counters are read below, so the first fountain in a new tick starts
        // from zero.
        beginBudgetTick(level, gameTime);

        double particleSettingScale = switch (minecraft.f_91066_.m_231929_().m_231551_()) {
            case ALL -> 1.0D;
            case DECREASED -> 0.55D;
            case MINIMAL -> 0.18D;
        };

        // Example: with density 150 the density factor is 1.4. At 72 blocks the distance factor is
        // 0.65. With all other factors at 1, a FOUNTAIN request is 8 × 1.4 × 0.65 ≈ 7.3 sparks per
        // tick.
        double requested = emissionRate(settings, gameTime, pos)
                * densityScale(settings.densityPercent())
                * intensityEmissionScale(settings.intensityPercent())
                * particleSettingScale
                * distanceScale(distanceSqr)
                * budgetScale(StageBoxSparkParticle.getActiveCount());

        // Uses the same 48-block radius at which `distanceScale` starts fading; only farther
        // fountains draw on the distant budget.
        boolean nearCamera = distanceSqr <= 48.0D * 48.0D;
        int globalAvailable = MAX_SPAWN_PER_TICK - globalSpawnedThisTick;
        if (!nearCamera) {
            globalAvailable = Math.min(globalAvailable, MAX_DISTANT_SPAWN_PER_TICK - distantSpawnedThisTick);
        }
        // Once active sparks exceed MAX_ACTIVE_PARTICLES this goes negative, hence the Math.max(0,
        // …) before it is passed on.
        int available = Math.min(MAX_SPAWN_PER_FOUNTAIN_TICK,
                Math.min(globalAvailable, MAX_ACTIVE_PARTICLES - StageBoxSparkParticle.getActiveCount()));
        int count = fountain.accumulateClientEmission(requested, Math.max(0, available));
        for (int i = 0; i < count; i++) {
            // The budgets only grow for sparks that were actually created, so a failed spawn
            // leaves room for other fountains.
            if (spawnSpark(minecraft, pos, settings, gameTime, i)) {
                globalSpawnedThisTick++;
                if (!nearCamera) {
                    distantSpawnedThisTick++;
                }
            }
        }
    }

    /**
     * Resets the tick budget and the spark active count; the level argument is not read.
     */
    public static void clear(Level level) {
        budgetLevel = null;
        budgetGameTime = Long.MIN_VALUE;
        globalSpawnedThisTick = 0;
        distantSpawnedThisTick = 0;
        StageBoxSparkParticle.clearActiveCount();
    }

    private static void beginBudgetTick(ClientLevel level, long gameTime) {
        if (budgetLevel != level || budgetGameTime != gameTime) {
            budgetLevel = level;
            budgetGameTime = gameTime;
            globalSpawnedThisTick = 0;
            distantSpawnedThisTick = 0;
        }
    }

    /**
     * Base sparks-per-tick rate for the fountain's mode. The pattern is
     * deterministic for a given position and game time.
     */
    private static double emissionRate(SparkFountainSettings settings, long gameTime, BlockPos pos) {
        SparkFountainMode mode = SparkFountainMode.byId(settings.mode());
        double frequency = normalized(settings.frequencyPercent(), SparkFountainSettings.MIN_FREQUENCY, SparkFountainSettings.MAX_FREQUENCY);
        // Folds the high and low 32 bits of the packed position into 0..4095 so fountains at
        // different positions run their patterns out of step.
        int phaseOffset = Math.floorMod((int) (pos.m_121878_() ^ (pos.m_121878_() >>> 32)), 4096);

        return switch (mode) {
            case FOUNTAIN -> 8.0D;
            // Example: at normalized frequency 0.5 the period is round(79) = 79 ticks, and sparks
            // fire at 18 per tick for the first min(duration, 9) ticks.
            case BURST -> windowRate(gameTime, phaseOffset, scaledPeriod(frequency, 120, 38),
                    Math.min(settings.durationTicks(), 9), 18.0D);
            // Example: DOUBLE fires during phases 0–2 and 7–9 of its period; TRIPLE adds 14–16.
            // The shortest periods (38 and 48) still contain every burst.
            case DOUBLE -> multiBurstRate(gameTime, phaseOffset, scaledPeriod(frequency, 110, 38), 2, 7, 18.0D);
            case TRIPLE -> multiBurstRate(gameTime, phaseOffset, scaledPeriod(frequency, 136, 48), 3, 7, 16.0D);
            case WAVE -> {
                int period = scaledPeriod(frequency, 100, 26);
                double phase = Math.floorMod(gameTime + phaseOffset, period) / (double) period;
                // The cosine swings the rate from 1.5 at phase 0 to 11.5 at phase 0.5 and back.
                yield 1.5D + 10.0D * (0.5D - 0.5D * Math.cos(phase * Math.PI * 2.0D));
            }
            case BUILDUP -> {
                int period = scaledPeriod(frequency, 130, 38);
                double phase = Math.floorMod(gameTime + phaseOffset, period) / (double) period;
                // Eases up over the first 82% of the period and drops back over the last 18%, so
                // the rate peaks at 13.8 with a floor of 0.8.
                double smoothAttack = phase < 0.82D
                        ? smoothstep(phase / 0.82D)
                        : 1.0D - smoothstep((phase - 0.82D) / 0.18D);
                yield 0.8D + smoothAttack * 13.0D;
            }
            case PULSE -> windowRate(gameTime, phaseOffset, scaledPeriod(frequency, 54, 18),
                    Math.min(settings.durationTicks(), 8), 12.0D);
            case RANDOM -> randomRate(gameTime, phaseOffset, frequency, pos);
            case RAPID -> {
                int period = scaledPeriod(frequency, 18, 6);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                // Three ticks at 12 per tick, then 0.5 until the 6–18 tick period restarts.
                yield phase < 3 ? 12.0D : 0.5D;
            }
            case TWINKLE -> 5.0D;
        };
    }

    private static double windowRate(long gameTime, int offset, int period, int window, double rate) {
        // A window of 0 or less still fires for one tick per period.
        return Math.floorMod(gameTime + offset, period) < Math.max(1, window) ? rate : 0.0D;
    }

    private static double multiBurstRate(long gameTime, int offset, int period, int burstCount,
                                         int spacing, double rate) {
        int phase = Math.floorMod(gameTime + offset, period);
        for (int burst = 0; burst < burstCount; burst++) {
            int start = burst * spacing;
            if (phase >= start && phase < start + 3) {
                return rate;
            }
        }
        return 0.0D;
    }

    private static double randomRate(long gameTime, int offset, double frequency, BlockPos pos) {
        int period = scaledPeriod(frequency, 82, 22);
        long shifted = gameTime + offset;
        // floorDiv and floorMod keep the cycle and phase consistent even when gameTime plus offset
        // is negative.
        long cycle = Math.floorDiv(shifted, period);
        int phase = Math.floorMod(shifted, period);
        // Hashing position and cycle gives each fountain a repeatable but irregular burst pattern
        // that changes every cycle.
        long hash = mix64(pos.m_121878_() ^ (cycle * 0x9E3779B97F4A7C15L));
        int window = 2 + (int) ((hash >>> 8) & 5L);
        // Ten hash bits map the strength onto 5.0–18.0 sparks per tick.
        double strength = 5.0D + ((hash >>> 16) & 0x3FFL) / 1023.0D * 13.0D;
        return phase < window ? strength : 0.0D;
    }

    private static boolean spawnSpark(Minecraft minecraft, BlockPos pos, SparkFountainSettings settings,
                                      long gameTime, int localIndex) {
        double width = settings.widthPercent() / 100.0D;
        double intensityForce = intensityForceScale(settings.intensityPercent());

        double nozzleRadius = 0.035D + width * 0.020D;
        double angle = RANDOM.m_188500_() * Math.PI * 2.0D;
        // Taking the square root of the random radius spreads launch points evenly over the nozzle
        // disc instead of bunching them at the centre.
        double radius = Math.sqrt(RANDOM.m_188500_()) * nozzleRadius;
        double x = pos.m_123341_() + 0.5D + Math.cos(angle) * radius;
        double y = pos.m_123342_() + 0.735D;
        double z = pos.m_123343_() + 0.5D + Math.sin(angle) * radius;

        // Horizontal spread scales with width; vertical speed is solved from the target height.
        double launchAngle = RANDOM.m_188500_() * Math.PI * 2.0D;
        double horizontalSpeed = (0.014D + RANDOM.m_188500_() * 0.075D) * width * intensityForce;
        double velocityX = Math.cos(launchAngle) * horizontalSpeed;
        double velocityZ = Math.sin(launchAngle) * horizontalSpeed;
        double targetHeight = settings.heightBlocks() * (0.96D + RANDOM.m_188500_() * 0.08D);
        SparkFountainMode mode = SparkFountainMode.byId(settings.mode());
        if (mode == SparkFountainMode.BURST) {
            targetHeight *= 1.08D;
        } else if (mode == SparkFountainMode.WAVE) {
            double wavePhase = 0.5D + 0.5D * Mth.m_14031_((gameTime + localIndex) * 0.24F);
            targetHeight *= 0.94D + 0.12D * wavePhase;
        } else if (mode == SparkFountainMode.TWINKLE) {
            targetHeight *= 0.86D + RANDOM.m_188500_() * 0.28D;
        }
        // Intensity scales the calibrated speed after lookup, so high intensity overshoots the
        // target height.
        double velocityY = launchVelocityForHeight(targetHeight) * intensityForce;

        Particle particle = minecraft.f_91061_.m_107370_(StageBox.SPARK_PARTICLE.get(), x, y, z,
                velocityX, velocityY, velocityZ);
        // A null or foreign particle fails the instanceof test and is reported as not spawned.
        if (!(particle instanceof StageBoxSparkParticle stageSpark)) {
            return false;
        }

        // Lifetime covers the requested duration or 1.75× the time to apex, whichever is longer,
        // then is clamped to 12–140 ticks.
        int lifetime = Mth.m_14045_(Math.max(settings.durationTicks(),
                (int) Math.ceil(apexTicks(velocityY) * 1.75D)), 12, 140);
        float intensityVisual = (float) intensityVisualScale(settings.intensityPercent());
        float size = (0.06F + RANDOM.m_188501_() * 0.045F) * (0.90F + intensityVisual * 0.10F);
        float alpha = Mth.m_14036_((0.88F + RANDOM.m_188501_() * 0.12F) * intensityVisual, 0.45F, 1.0F);
        int rgb = resolveColor(settings, gameTime, localIndex);
        int sparkle = settings.sparklePercent();
        if (SparkFountainMode.byId(settings.mode()) == SparkFountainMode.TWINKLE) {
            // Example: sparkle 60 becomes round(87.0) = 87, capped at MAX_SPARKLE.
            sparkle = Math.min(SparkFountainSettings.MAX_SPARKLE, (int) Math.round(sparkle * 1.45D));
            size *= 0.82F;
        }
        stageSpark.configure(lifetime, size, alpha, rgb, sparkle);
        return true;
    }

    private static int resolveColor(SparkFountainSettings settings, long gameTime, int localIndex) {
        SparkFountainColor color = SparkFountainColor.byId(settings.color());
        if (color != SparkFountainColor.RAINBOW) {
            return color.rgb();
        }
        // A tiny per-spark offset makes an adjacent rainbow band rather than a flat wall of colour.
        float hue = (float) ((gameTime * 0.012D + localIndex * 0.137D + RANDOM.m_188500_() * 0.08D) % 1.0D);
        return Mth.m_14169_(hue, 0.82F, 1.0F);
    }

    private static double distanceScale(double distanceSqr) {
        double distance = Math.sqrt(distanceSqr);
        if (distance <= 48.0D) {
            return 1.0D;
        }
        // Fade emission down to 30% between 48 and 96 blocks.
        return Mth.m_14139_(Mth.m_14008_((distance - 48.0D) / 48.0D, 0.0D, 1.0D), 1.0D, 0.30D);
    }

    private static double budgetScale(int active) {
        double start = MAX_ACTIVE_PARTICLES * 0.70D;
        if (active <= start) {
            return 1.0D;
        }
        // Example: with 10,200 active the pressure is (10,200 − 8,400) / 3,600 = 0.5, giving 0.54.
        // The scale falls to 0.08 at the cap.
        double pressure = (active - start) / (MAX_ACTIVE_PARTICLES - start);
        return Mth.m_14139_(Mth.m_14008_(pressure, 0.0D, 1.0D), 1.0D, 0.08D);
    }

    private static double densityScale(int densityPercent) {
        if (densityPercent <= 100) {
            // Linear below 100, so density 0 requests nothing.
            return densityPercent / 100.0D;
        }
        if (densityPercent <= 200) {
            return Mth.m_14139_((densityPercent - 100) / 100.0D, 1.0D, 1.8D);
        }
        if (densityPercent <= 500) {
            // Steeper segments above 200: 350 gives 1.8 + 0.5 × 2.8 = 3.2. The last segment is
            // unclamped, so values past 1000 exceed 8.5.
            return Mth.m_14139_((densityPercent - 200) / 300.0D, 1.8D, 4.6D);
        }
        return Mth.m_14139_((densityPercent - 500) / 500.0D, 4.6D, 8.5D);
    }

    private static double intensityForceScale(int intensityPercent) {
        if (intensityPercent <= 100) {
            double normalized = (intensityPercent - 10) / 90.0D;
            // From 10 to 100 percent, launch force rises from 0.92 to 1.0.
            return Mth.m_14139_(Mth.m_14008_(normalized, 0.0D, 1.0D), 0.92D, 1.0D);
        }

        // Above 100 the value is not clamped: 150 gives 1.04 and 300 gives 1.16.
        return Mth.m_14139_((intensityPercent - 100) / 100.0D, 1.0D, 1.08D);
    }

    private static double intensityEmissionScale(int intensityPercent) {
        double normalized = (intensityPercent - 10) / 190.0D;
        // Intensity 10 gives 0.85, 105 gives 1.0 and 200 or more gives 1.15.
        return Mth.m_14139_(Mth.m_14008_(normalized, 0.0D, 1.0D), 0.85D, 1.15D);
    }

    private static double intensityVisualScale(int intensityPercent) {
        double normalized = (intensityPercent - 10) / 190.0D;
        // Same 10–200 mapping as the emission scale, but over 0.78–1.12.
        return Mth.m_14139_(Mth.m_14008_(normalized, 0.0D, 1.0D), 0.78D, 1.12D);
    }

    /** Converts a planned particle height to launch speed using the calibrated table. */
    private static double launchVelocityForHeight(double requestedHeight) {
        double height = Mth.m_14008_(requestedHeight, 0.0D, MAX_CALIBRATED_HEIGHT);
        int lower = Mth.m_14107_(height);
        // Capping upper at 24 keeps a request of exactly 24 blocks inside the table. Example: 6.4
        // blocks blends 40% of the way from entry 6 to entry 7.
        int upper = Math.min(MAX_CALIBRATED_HEIGHT, lower + 1);
        return Mth.m_14139_(height - lower, LAUNCH_VELOCITY_BY_HEIGHT[lower], LAUNCH_VELOCITY_BY_HEIGHT[upper]);
    }

    private static double[] buildLaunchVelocityTable() {
        double[] velocities = new double[MAX_CALIBRATED_HEIGHT + 1];
        for (int height = 1; height <= MAX_CALIBRATED_HEIGHT; height++) {
            double low = 0.0D;
            double high = 4.0D;
            // Thirty-two halvings of the 0–4 range leave an interval of about 1e-9, which is the
            // slowest speed whose simulated apex reaches the height.
            for (int iteration = 0; iteration < 32; iteration++) {
                double candidate = (low + high) * 0.5D;
                if (simulatedApexHeight(candidate) < height) {
                    low = candidate;
                } else {
                    high = candidate;
                }
            }
            velocities[height] = (low + high) * 0.5D;
        }
        return velocities;
    }

    private static double simulatedApexHeight(double initialVelocity) {
        double height = 0.0D;
        double velocity = initialVelocity;
        // Steps the same drag-then-gravity update the particle uses. The 200-tick limit bounds the
        // loop for any speed.
        for (int tick = 0; tick < 200 && velocity > 0.0D; tick++) {
            height += velocity;
            velocity = velocity * StageBoxSparkParticle.DRAG - StageBoxSparkParticle.GRAVITY;
        }
        return height;
    }

    private static double apexTicks(double initialVelocity) {
        // Closed form of that recurrence: the speed hits zero after n ticks where DRAG^n = GRAVITY
        // / (GRAVITY + (1 − DRAG) × v0).
        double denominator = StageBoxSparkParticle.GRAVITY + (1.0D - StageBoxSparkParticle.DRAG) * initialVelocity;
        return Math.log(StageBoxSparkParticle.GRAVITY / denominator) / Math.log(StageBoxSparkParticle.DRAG);
    }

    private static double normalized(int value, int min, int max) {
        return Mth.m_14008_((value - min) / (double) (max - min), 0.0D, 1.0D);
    }

    private static int scaledPeriod(double normalizedFrequency, int slowTicks, int fastTicks) {
        // Frequency 0 gives slowTicks and 1 gives fastTicks; the clamp takes fastTicks as the
        // lower bound.
        return Mth.m_14045_((int) Math.round(Mth.m_14139_(normalizedFrequency, slowTicks, fastTicks)),
                fastTicks, slowTicks);
    }

    private static double smoothstep(double value) {
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
