/*
 * Drives client-side smoke emission for smoke machine block entities, one machine per
 * processMachine call. Each call drops machines that are not on the current client level, are
 * inactive or are beyond the distance cutoff. It then multiplies a time-patterned rate for the
 * machine's mode by its density, the particle setting, a distance falloff and an active-particle
 * pressure factor, and turns the result into a whole count via the machine's accumulator. Each
 * particle gets randomized nozzle, velocity and appearance values. All machines share static
 * state: a per-tick spawn counter keyed by level and game time, one random source, and a warning
 * cooldown used by both diagnostic logs.
 */
package com.example.stagebox.client.particle;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class SmokeMachineClientManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Kept public and also squared below, so range checks compare squared distances and skip a
     * square root: 96 * 96 = 9216.
     */
    public static final double MAX_EMISSION_DISTANCE = 96.0D;
    public static final int MAX_ACTIVE_PARTICLES = 1800;
    /**
     * Cap on particles spawned per game tick, summed over every machine through
     * globalSpawnedThisTick.
     */
    public static final int MAX_SPAWN_PER_TICK = 48;
    /**
     * Per-machine cap within one tick; the effective limit is the smallest of this, the remaining
     * global budget and the remaining active-particle room.
     */
    private static final int MAX_SPAWN_PER_MACHINE_TICK = 4;
    /**
     * Nozzle geometry in block units, measured from the block centre along the facing direction
     * (forward), beside it (half width) and up from the block's base (height).
     */
    private static final double NOZZLE_FORWARD_OFFSET = 0.535D;
    private static final double NOZZLE_HEIGHT = 0.421875D;
    private static final double NOZZLE_HALF_WIDTH = 0.14D;
    private static final double NOZZLE_HALF_HEIGHT = 0.09D;
    private static final double MAX_EMISSION_DISTANCE_SQR = MAX_EMISSION_DISTANCE * MAX_EMISSION_DISTANCE;
    private static final long DIAGNOSTIC_INTERVAL_TICKS = 100L;
    /**
     * One random source shared by every spawn for the jitter in velocity, nozzle position,
     * lifetime, size, alpha and spin.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Level and game time the current spawn budget belongs to; a change in either starts a fresh
     * budget.
     */
    private static ClientLevel budgetLevel;
    private static long budgetGameTime = Long.MIN_VALUE;
    /**
     * Earliest game time at which the next diagnostic warning may be logged; Long.MIN_VALUE means
     * no warning has been logged yet.
     */
    private static long nextWarningGameTime = Long.MIN_VALUE;
    private static int globalSpawnedThisTick;

    private SmokeMachineClientManager() {
    }

    /**
     * Returns early unless rawLevel is a ClientLevel, m_58901_ is false and m_58904_ is that same
     * level. The emission accumulator is reset when the machine is inactive or out of range. No
     * reset happens when the client's level differs or f_91075_ is null.
     */
    public static void processMachine(Level rawLevel, BlockPos pos, BlockState state, SmokeMachineBlockEntity machine) {
        if (!(rawLevel instanceof ClientLevel level) || machine.m_58901_() || machine.m_58904_() != level) {
            return;
        }

        SmokeMachineSettings settings = machine.getSettings();
        if (!settings.active()) {
            machine.resetClientEmissionState();
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != level || minecraft.f_91075_ == null) {
            return;
        }

        // Distance is measured from the render camera's position, not from the player.
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
        double distanceSqr = distanceToCameraSqr(pos, cameraPosition);
        if (distanceSqr > MAX_EMISSION_DISTANCE_SQR) {
            machine.resetClientEmissionState();
            return;
        }

        long gameTime = level.m_46467_();
        // The global spawn counter is shared by every machine. It resets only when the game time
        // or the level changes, so this call must come before the budget below reads
        // globalSpawnedThisTick.
        // Otherwise the first machine of a new tick would see the previous tick's total.
        beginBudgetTick(level, gameTime);

        // Scales emission by the client's particle setting: full at ALL, 55% at DECREASED, 15% at
        // MINIMAL.
        double particleSettingScale = switch (minecraft.f_91066_.m_231929_().m_231551_()) {
            case ALL -> 1.0D;
            case DECREASED -> 0.55D;
            case MINIMAL -> 0.15D;
        };
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        double modeRate = emissionRate(settings, gameTime, pos);
        // A zero rate in a pulsed mode means the machine is in the off part of its cycle.
        // Resetting the emission watch then keeps silent gaps from being read as a stall.
        if (modeRate <= 0.0D) {
            if (mode != SmokeMachineMode.CONTINUOUS) {
                machine.resetClientEmissionWatch();
            }
            return;
        }
        int activeParticles = StageBoxSmokeParticle.getActiveCount();
        // Fractional per-tick rate. Example: CONTINUOUS gives 0.42; at 50% density, ALL, within 48
        // blocks and under pressure, this is 0.42 * 0.5 * 1 * 1 * 1 = 0.21.
        double requested = modeRate
                * (settings.densityPercent() / 100.0D)
                * particleSettingScale
                * distanceDensityScale(distanceSqr)
                * particleBudgetScale(activeParticles);
        // Both budgets are floored at zero so machineLimit never goes negative. Example: with 46
        // spawned this tick and 1000 active, machineLimit = min(4, min(2, 800)) = 2.
        int remainingGlobalBudget = Math.max(0, MAX_SPAWN_PER_TICK - globalSpawnedThisTick);
        int remainingActiveBudget = Math.max(0, MAX_ACTIVE_PARTICLES - activeParticles);
        int machineLimit = Math.min(MAX_SPAWN_PER_MACHINE_TICK, Math.min(remainingGlobalBudget, remainingActiveBudget));
        int requestedCount = machine.accumulateClientEmission(requested, machineLimit);
        // customResult starts as a placeholder and is overwritten in the loop by each spawn's
        // diagnostic name, so the stall warning reports the last attempt.
        String customResult = requestedCount > 0 ? "not_called" : "waiting_for_accumulator";

        for (int i = 0; i < requestedCount; i++) {
            SpawnResult result = spawnSmokeParticle(minecraft, level, pos, state, settings);
            customResult = result.diagnosticName;
            // INVALID_STATE has spawned false, so it neither consumes global budget nor counts as
            // an emission for stall detection.
            if (result.spawned) {
                globalSpawnedThisTick++;
                machine.recordClientEmission(gameTime);
            }
            if (result == SpawnResult.VANILLA_FALLBACK) {
                warnCustomParticleFailure(gameTime, pos, state, settings, distanceSqr, minecraft.f_91066_.m_231929_().m_231551_().name(), requested, requestedCount, machine.getClientEmissionAccumulator(), customResult);
            }
        }

        // Runs every processed tick, even when nothing spawned, since a stall is exactly the case
        // where spawns stop.
        warnIfEmissionStalled(gameTime, pos, state, machine, settings, mode, distanceSqr, minecraft.f_91066_.m_231929_().m_231551_().name(), requested, requestedCount, customResult);
    }

    /**
     * Drops all shared budget and warning state and clears the particle class's active count, so
     * the next tick starts with an empty budget.
     */
    public static void clear(Level level) {
        budgetLevel = null;
        budgetGameTime = Long.MIN_VALUE;
        nextWarningGameTime = Long.MIN_VALUE;
        globalSpawnedThisTick = 0;
        StageBoxSmokeParticle.clearActiveCount();
    }

    private static void beginBudgetTick(ClientLevel level, long gameTime) {
        // Comparing the level by identity also resets the counter on a level change when the game
        // time happens to match.
        if (budgetLevel != level || budgetGameTime != gameTime) {
            budgetLevel = level;
            budgetGameTime = gameTime;
            globalSpawnedThisTick = 0;
        }
    }

    private static double distanceToCameraSqr(BlockPos pos, Vec3 cameraPosition) {
        // Squared distance from the block centre (+0.5 on each axis) to the camera.
        double dx = pos.m_123341_() + 0.5D - cameraPosition.f_82479_;
        double dy = pos.m_123342_() + 0.5D - cameraPosition.f_82480_;
        double dz = pos.m_123343_() + 0.5D - cameraPosition.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Returns the per-tick rate for the current game time. CONTINUOUS, ROLLING and HAZE are
     * constant. PULSE, BURST, INTERMITTENT and RANDOM alternate between a positive value and 0
     * within each period. WAVE, RAMP and SWELL vary smoothly and never reach 0.
     */
    private static double emissionRate(SmokeMachineSettings settings, long gameTime, BlockPos pos) {
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        double frequency = normalizedFrequency(settings.frequencyPercent());
        // Per-position offset so neighbouring machines do not pulse in lockstep.
        int phaseOffset = Math.floorMod((int)(pos.m_121878_() ^ (pos.m_121878_() >>> 32)), 4096);
        return switch (mode) {
            case CONTINUOUS -> 0.42D;
            case PULSE -> {
                int period = scaledPeriod(frequency, 76, 24);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                // On for the first max(4, period/5) ticks of each cycle. Example: a 76-tick period
                // gives max(4, 15) = 15 ticks at 0.88, then 61 ticks at 0.
                yield phase < Math.max(4, period / 5) ? 0.88D : 0.0D;
            }
            case BURST -> {
                int period = scaledPeriod(frequency, 156, 48);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                // Only the first 6 ticks of each period emit, at the highest fixed rate.
                yield phase < 6 ? 1.75D : 0.0D;
            }
            case INTERMITTENT -> {
                int period = scaledPeriod(frequency, 180, 80);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                // The on-window is at least 24 ticks. Example: a 180-tick period is on for 60
                // ticks.
                yield phase < Math.max(24, period / 3) ? 0.52D : 0.0D;
            }
            case WAVE -> {
                int period = scaledPeriod(frequency, 120, 32);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                // The cosine term runs from 0 at the start of the cycle to 1 at mid-cycle and
                // back. After smoothstep the rate spans 0.10 to 0.72.
                double wave = 0.5D - 0.5D * Math.cos(phase * 6.2831854820251465D);
                yield 0.10D + 0.62D * smoothstep(wave);
            }
            case RAMP -> {
                int period = scaledPeriod(frequency, 150, 44);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                // The envelope rises over the first 72% of the cycle and falls over the last 28%,
                // giving rates from 0.08 to 0.78.
                double envelope = phase < 0.72D
                        ? smoothstep(phase / 0.72D)
                        : 1.0D - smoothstep((phase - 0.72D) / 0.28D);
                yield 0.08D + 0.70D * envelope;
            }
            case ROLLING -> 0.50D;
            case HAZE -> 0.24D;
            case RANDOM -> randomEmissionRate(gameTime, phaseOffset, frequency, pos);
            case SWELL -> {
                int period = scaledPeriod(frequency, 170, 52);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                double envelope;
                // The envelope holds at 0.18 below phase 0.18 and from 0.90, holds at 1.0 from
                // 0.40 to 0.68, and moves between those levels in the 0.22-wide gaps. Rates
                // therefore span 0.08 + 0.72 * 0.18 = 0.2096 up to 0.80.
                if (phase < 0.18D) {
                    envelope = 0.18D;
                } else if (phase < 0.40D) {
                    envelope = Mth.m_14139_(smoothstep((phase - 0.18D) / 0.22D), 0.18D, 1.0D);
                } else if (phase < 0.68D) {
                    envelope = 1.0D;
                } else if (phase < 0.90D) {
                    envelope = Mth.m_14139_(smoothstep((phase - 0.68D) / 0.22D), 1.0D, 0.18D);
                } else {
                    envelope = 0.18D;
                }
                yield 0.08D + 0.72D * envelope;
            }
        };
    }

    private static double normalizedFrequency(int frequencyPercent) {
        // The raw ratio is 0 at 10 percent and 1 at 200 percent. Example: 105 percent gives 95 /
        // 190 = 0.5, with 0 and 1 passed as the bounds.
        return Mth.m_14008_((frequencyPercent - 10) / 190.0D, 0.0D, 1.0D);
    }

    private static int scaledPeriod(double frequency, int slowTicks, int fastTicks) {
        // Higher frequency moves the period toward fastTicks. The rounded result is passed to
        // m_14045_ with fastTicks and slowTicks as the bounds.
        return Mth.m_14045_((int)Math.round(Mth.m_14139_(frequency, slowTicks, fastTicks)), fastTicks, slowTicks);
    }

    private static double cyclicPhase(long gameTime, int phaseOffset, int period) {
        // Position within the current cycle as a fraction in [0, 1). Example: time 130, offset 0,
        // period 50 gives 30 / 50 = 0.6.
        return Math.floorMod(gameTime + phaseOffset, period) / (double)period;
    }

    /**
     * Each cycle gets its own deterministic puff, seeded from the position and the cycle index, so
     * every client computes the same puffs for the same game time.
     */
    private static double randomEmissionRate(long gameTime, int phaseOffset, double frequency, BlockPos pos) {
        int period = scaledPeriod(frequency, 94, 30);
        long shiftedTime = gameTime + phaseOffset;
        long cycle = Math.floorDiv(shiftedTime, period);
        int phase = Math.floorMod(shiftedTime, period);
        long hash = mix64(pos.m_121878_() ^ (cycle * -7046029254386353131L));
        // Three bits give puffTicks from 3 to 10. Ten further bits scale strength from 0.45 up to
        // 0.45 + 0.90 = 1.35.
        int puffTicks = 3 + (int)((hash >>> 9) & 7L);
        double strength = 0.45D + (((hash >>> 17) & 1023L) / 1023.0D) * 0.90D;
        return phase < puffTicks ? strength : 0.0D;
    }

    // Bit mixer giving a deterministic pseudo-random value per position and cycle.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static double smoothstep(double value) {
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        // Cubic 3x² − 2x³ on the clamped input. Examples: 0.5 maps to 0.5 and 0.25 maps to
        // 0.15625.
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Full density up to 48 blocks. Beyond that, the fraction (distance − 48) / 48 is passed with
     * 1.0 and 0.25; at 72 blocks it is 0.5, and it reaches 1 at the 96-block cutoff.
     */
    private static double distanceDensityScale(double distanceSqr) {
        double distance = Math.sqrt(distanceSqr);
        if (distance <= 48.0D) {
            return 1.0D;
        }
        return Mth.m_14139_(Mth.m_14008_((distance - 48.0D) / 48.0D, 0.0D, 1.0D), 1.0D, 0.25D);
    }

    private static double particleBudgetScale(int activeParticles) {
        // Pressure starts at 70% of the cap, 1260 particles. Example: 1530 active gives (1530 −
        // 1260) / 540 = 0.5, passed with 1.0 and 0.08.
        double pressureStart = MAX_ACTIVE_PARTICLES * 0.70D;
        if (activeParticles <= pressureStart) {
            return 1.0D;
        }
        double pressure = (activeParticles - pressureStart) / (MAX_ACTIVE_PARTICLES - pressureStart);
        return Mth.m_14139_(Mth.m_14008_(pressure, 0.0D, 1.0D), 1.0D, 0.08D);
    }

    private static void warnIfEmissionStalled(
            long gameTime,
            BlockPos pos,
            BlockState state,
            SmokeMachineBlockEntity machine,
            SmokeMachineSettings settings,
            SmokeMachineMode mode,
            double distanceSqr,
            String particleSetting,
            double requested,
            int requestedCount,
            String customResult
    ) {
        // The short-circuit order matters: claimWarningSlot is reached only for a stalled
        // CONTINUOUS machine. Claiming a slot starts the 100-tick cooldown, so calling it earlier
        // would suppress warnings that never got logged.
        if (mode != SmokeMachineMode.CONTINUOUS
                || !machine.hasClientEmissionStalled(gameTime, DIAGNOSTIC_INTERVAL_TICKS)
                || !claimWarningSlot(gameTime)) {
            return;
        }

        LOGGER.warn(
                "[StageBox Smoke] Active machine has not emitted for 5s: pos={}, active={}, sync={}, mode={}, density={}%, distance={}, particleSetting={}, accumulator={}, activeSmoke={}, globalSpawnedThisTick={}, requestedRate={}, requestedCount={}, customCreateResult={}",
                pos,
                state.m_61143_(SmokeMachineBlock.ACTIVE),
                settings.syncWithSpeaker(),
                mode,
                settings.densityPercent(),
                diagnosticNumber(Math.sqrt(distanceSqr)),
                particleSetting,
                diagnosticNumber(machine.getClientEmissionAccumulator()),
                StageBoxSmokeParticle.getActiveCount(),
                globalSpawnedThisTick,
                diagnosticNumber(requested),
                requestedCount,
                customResult
        );
    }

    private static void warnCustomParticleFailure(
            long gameTime,
            BlockPos pos,
            BlockState state,
            SmokeMachineSettings settings,
            double distanceSqr,
            String particleSetting,
            double requested,
            int requestedCount,
            double accumulator,
            String customResult
    ) {
        // Shares the cooldown with the stall warning, so at most one of the two is logged per
        // interval across all machines.
        if (!claimWarningSlot(gameTime)) {
            return;
        }

        LOGGER.warn(
                "[StageBox Smoke] Failed to create stagebox_smoke particle; spawned vanilla fallback: pos={}, active={}, sync={}, mode={}, density={}%, distance={}, particleSetting={}, accumulator={}, activeSmoke={}, globalSpawnedThisTick={}, requestedRate={}, requestedCount={}, customCreateResult={}",
                pos,
                state.m_61143_(SmokeMachineBlock.ACTIVE),
                settings.syncWithSpeaker(),
                SmokeMachineMode.byId(settings.mode()),
                settings.densityPercent(),
                diagnosticNumber(Math.sqrt(distanceSqr)),
                particleSetting,
                diagnosticNumber(accumulator),
                StageBoxSmokeParticle.getActiveCount(),
                globalSpawnedThisTick,
                diagnosticNumber(requested),
                requestedCount,
                customResult
        );
    }

    private static boolean claimWarningSlot(long gameTime) {
        // The sentinel lets the first warning through. Example: a warning at time 500 sets the
        // next slot to 600, so a request at 599 is refused and one at 600 succeeds.
        if (nextWarningGameTime != Long.MIN_VALUE && gameTime < nextWarningGameTime) {
            return false;
        }
        nextWarningGameTime = gameTime + DIAGNOSTIC_INTERVAL_TICKS;
        return true;
    }

    private static double diagnosticNumber(double value) {
        // Rounds to three decimals for logging. Example: 12.34567 becomes 12.346.
        return Math.round(value * 1000.0D) / 1000.0D;
    }

    private static SpawnResult spawnSmokeParticle(
            Minecraft minecraft,
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            SmokeMachineSettings settings
    ) {
        // Nothing spawns when m_61138_ reports no FACING property. This is the only result whose
        // spawned flag is false.
        if (!state.m_61138_(SmokeMachineBlock.FACING)) {
            return SpawnResult.INVALID_STATE;
        }

        Direction facing = state.m_61143_(SmokeMachineBlock.FACING);
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        // Spread scale is spreadPercent / 200 times the mode factor, with bounds 0 and 1.5.
        // Example: 100% in ROLLING gives 0.5 * 1.30 = 0.65.
        double spreadScale = Mth.m_14008_(settings.spreadPercent() / 200.0D * modeSpreadMultiplier(mode), 0.0D, 1.5D);
        double speedScale = (settings.outputSpeedPercent() / 100.0D) * modeOutputMultiplier(mode);
        // Example: 100% output in BURST gives speedScale 1.08 and forwardSpeed 0.035 + 0.120 *
        // 1.08 = 0.1646.
        double forwardSpeed = 0.035D + 0.120D * speedScale;
        double lateralSpread = 0.004D + 0.060D * spreadScale;
        double verticalSpread = 0.003D + 0.024D * spreadScale;
        double sideVelocity = triangular() * lateralSpread;
        double verticalVelocity = triangular() * verticalSpread;
        // The right vector is the forward axis used in velocityX and velocityZ with its components
        // swapped and one negated. Its dot product with forward is zero, so side velocity and side
        // offset stay perpendicular to the nozzle.
        int rightX = -facing.m_122431_();
        int rightZ = facing.m_122429_();
        double velocityX = facing.m_122429_() * forwardSpeed + rightX * sideVelocity;
        double velocityZ = facing.m_122431_() * forwardSpeed + rightZ * sideVelocity;
        double riseScale = Mth.m_14008_(settings.risePercent() / 200.0D * modeRiseMultiplier(mode), 0.0D, 1.5D);
        // A small baseline upward speed plus rise-scaled lift and vertical jitter.
        // riseAcceleration is handed to the particle through configure.
        double velocityY = 0.0015D + riseScale * 0.0060D + verticalVelocity;
        double riseAcceleration = 0.00008D + riseScale * 0.00060D;
        // The lifetime is jittered by a factor of 0.88 plus a random sample times 0.24, and
        // bounded by the settings' minimum and maximum.
        int lifetime = Mth.m_14045_((int)Math.round(settings.lifetimeTicks() * modeLifetimeMultiplier(mode) * (0.88D + RANDOM.m_188500_() * 0.24D)), SmokeMachineSettings.MIN_LIFETIME_TICKS, SmokeMachineSettings.MAX_LIFETIME_TICKS);
        float size = (0.26F + RANDOM.m_188501_() * 0.12F) * (float)modeSizeMultiplier(mode);
        float alpha = (0.20F + RANDOM.m_188501_() * 0.08F) * (float)modeAlphaMultiplier(mode);
        float spin = (RANDOM.m_188499_() ? 1.0F : -1.0F) * (0.0035F + RANDOM.m_188501_() * 0.0060F);
        double turbulence = (0.00018D + spreadScale * 0.00042D) * modeTurbulenceMultiplier(mode);

        // Triangular offsets cluster spawn points near the nozzle centre. The depth offset only
        // pushes outward, from 0.535 onward.
        double nozzleSideOffset = triangular() * NOZZLE_HALF_WIDTH;
        double nozzleVerticalOffset = triangular() * NOZZLE_HALF_HEIGHT;
        double nozzleDepthOffset = RANDOM.m_188500_() * 0.035D;
        double nozzleX = getNozzleOriginX(pos, facing, rightX, nozzleSideOffset, nozzleDepthOffset);
        double nozzleY = pos.m_123342_() + NOZZLE_HEIGHT + nozzleVerticalOffset;
        double nozzleZ = getNozzleOriginZ(pos, facing, rightZ, nozzleSideOffset, nozzleDepthOffset);
        Particle particle = minecraft.f_91061_.m_107370_(
                StageBox.STAGEBOX_SMOKE_PARTICLE.get(),
                nozzleX,
                nozzleY,
                nozzleZ,
                velocityX,
                velocityY,
                velocityZ
        );
        // When the custom particle cannot be created, a vanilla particle is spawned with the same
        // position and velocity. It still counts as spawned.
        if (particle == null) {
            level.m_7106_(ParticleTypes.f_123777_, nozzleX, nozzleY, nozzleZ, velocityX, velocityY, velocityZ);
            return SpawnResult.VANILLA_FALLBACK;
        }
        // A particle of another class is left unconfigured but still counts as spawned.
        if (!(particle instanceof StageBoxSmokeParticle smokeParticle)) {
            return SpawnResult.UNEXPECTED_PARTICLE;
        }

        smokeParticle.configure(
                lifetime,
                size,
                alpha,
                riseAcceleration,
                spin,
                rightX,
                rightZ,
                turbulence,
                riseScale
        );
        return SpawnResult.CUSTOM;
    }

    /**
     * Block centre plus the forward step and the sideways offset. Example: for a forward x
     * component of 1 with no depth offset, x is pos + 0.5 + 0.535 = pos + 1.035.
     */
    private static double getNozzleOriginX(BlockPos pos, Direction facing, int rightX, double sideOffset, double depthOffset) {
        return pos.m_123341_() + 0.5D
                + facing.m_122429_() * (NOZZLE_FORWARD_OFFSET + depthOffset)
                + rightX * sideOffset;
    }

    private static double getNozzleOriginZ(BlockPos pos, Direction facing, int rightZ, double sideOffset, double depthOffset) {
        return pos.m_123343_() + 0.5D
                + facing.m_122431_() * (NOZZLE_FORWARD_OFFSET + depthOffset)
                + rightZ * sideOffset;
    }

    /**
     * These per-mode tables change only BURST, ROLLING and HAZE; every other mode uses 1.0. Here
     * HAZE slows output to 55%.
     */
    private static double modeOutputMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 0.72D;
            case HAZE -> 0.55D;
            default -> 1.0D;
        };
    }

    /**
     * HAZE spreads most (1.45) and ROLLING next (1.30). The spread clamp at 1.5 applies after this
     * factor.
     */
    private static double modeSpreadMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.12D;
            case ROLLING -> 1.30D;
            case HAZE -> 1.45D;
            default -> 1.0D;
        };
    }

    /**
     * Lower factors keep ROLLING and HAZE smoke closer to the floor.
     */
    private static double modeRiseMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 0.85D;
            case ROLLING -> 0.60D;
            case HAZE -> 0.50D;
            default -> 1.0D;
        };
    }

    private static double modeLifetimeMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 1.15D;
            case HAZE -> 1.35D;
            default -> 1.0D;
        };
    }

    private static double modeSizeMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 1.15D;
            case HAZE -> 0.72D;
            default -> 1.0D;
        };
    }

    /**
     * HAZE pairs lower alpha (0.52) with smaller size (0.72) and longer lifetime (1.35).
     */
    private static double modeAlphaMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.05D;
            case ROLLING -> 0.90D;
            case HAZE -> 0.52D;
            default -> 1.0D;
        };
    }

    /**
     * ROLLING gets the strongest turbulence (1.70). The result multiplies the spread-dependent
     * base turbulence passed to configure.
     */
    private static double modeTurbulenceMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.10D;
            case ROLLING -> 1.70D;
            case HAZE -> 0.65D;
            default -> 1.0D;
        };
    }

    // Difference of two uniform samples: triangular distribution in [-1, 1].
    private static double triangular() {
        return RANDOM.m_188500_() - RANDOM.m_188500_();
    }

    /**
     * Outcome of one spawn attempt. spawned decides whether the global counter and the machine's
     * emission record advance, and diagnosticName is what the warnings log as customCreateResult.
     */
    private enum SpawnResult {
        CUSTOM(true, "custom_created"),
        VANILLA_FALLBACK(true, "custom_null_vanilla_fallback"),
        UNEXPECTED_PARTICLE(true, "unexpected_particle_type"),
        INVALID_STATE(false, "missing_facing_state");

        private final boolean spawned;
        private final String diagnosticName;

        SpawnResult(boolean spawned, String diagnosticName) {
            this.spawned = spawned;
            this.diagnosticName = diagnosticName;
        }
    }
}
