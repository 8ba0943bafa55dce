/*
 * Turns StageBox device commands into setting changes for each device reached from a speaker's
 * wire network. connected builds an ordered map from StageBoxDeviceId to block entity. The read
 * helpers (active, synced, color, brightness, speed) pull current values out of each device type.
 * apply writes one command by rebuilding that device's settings with only the targeted field
 * replaced, and applyGroupPower reuses apply for a whole member set. supports checks every write
 * against the capability bits of the device's Kind, so a command a kind does not declare changes
 * nothing.
 */
package com.example.stagebox.device;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.floodlight.StageFloodlightSettings;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Schnittstelle zwischen StageBox-Geräteaktion und konfigurationsbezogener Geräteeinstellung. */
public final class StageBoxDeviceControl {
    /**
     * Each constant maps to one capability bit in supports. Adding a constant needs a matching
     * case there, because that switch expression has no default and must cover every constant.
     */
    public enum Command { POWER, SYNC, COLOR, BRIGHTNESS, SPEED, BEAM_SIZE, BEAM_RANGE, EFFECT, SPREAD, YAW, PITCH }

    private StageBoxDeviceControl() {}

    /**
     * The LinkedHashMap keeps insertion order: stage lights first, then LED screens, pixel lights,
     * spotlights, smoke machines, spark fountains and floodlights. A key put twice keeps its first
     * position but takes the later entity.
     */
    public static Map<StageBoxDeviceId, BlockEntity> connected(StageBoxSpeakerBlockEntity speaker) {
        var result = new LinkedHashMap<StageBoxDeviceId, BlockEntity>();
        var snapshot = StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
        // Precondition: the speaker must sit in a ServerLevel, otherwise this cast throws
        // ClassCastException.
        var level = (ServerLevel) speaker.m_58904_();
        for (var light : snapshot.stageLights()) {
            // Stage lights have no kind of their own. The LASER light type maps to Kind.LASER and
            // every other type becomes DISCO, which decides whether SPREAD is later accepted.
            var kind = light.getLightType() == StageLightType.LASER ? StageBoxDeviceId.Kind.LASER : StageBoxDeviceId.Kind.DISCO;
            result.put(new StageBoxDeviceId(kind, light.m_58899_()), light);
        }
        // LED screens and pixel lights come as root positions rather than entities. Each is looked
        // up in the level and skipped unless the position check passes and the block entity there
        // has the expected type.
        for (var pos : snapshot.ledScreenRoots()) if (level.m_46805_(pos) && level.m_7702_(pos) instanceof StageLedScreenBlockEntity screen) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.LED_SCREEN, pos), screen);
        for (var pos : snapshot.pixelLightRoots()) if (level.m_46805_(pos) && level.m_7702_(pos) instanceof PixelLightBlockEntity light) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.PIXEL_LIGHT, pos), light);
        // The remaining device types are already block entities in the snapshot and are keyed by
        // their own position.
        for (var light : snapshot.trackingSpotlights()) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.SPOTLIGHT, light.m_58899_()), light);
        for (var machine : snapshot.smokeMachines()) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.SMOKE, machine.m_58899_()), machine);
        for (var fountain : snapshot.sparkFountains()) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.SPARK, fountain.m_58899_()), fountain);
        for (var light : snapshot.floodlights()) result.put(new StageBoxDeviceId(StageBoxDeviceId.Kind.FLOODLIGHT, light.m_58899_()), light);
        return result;
    }

    /**
     * Each type is tested in turn, and any unrecognised entity counts as off.
     */
    public static boolean active(BlockEntity entity) {
        if (entity instanceof StageLightBlockEntity light) return light.isActive();
        if (entity instanceof StageLedScreenBlockEntity screen) return screen.isScreenOn();
        if (entity instanceof PixelLightBlockEntity light) return light.getSettings().active();
        if (entity instanceof TrackingSpotlightBlockEntity light) return light.getSettings().active();
        if (entity instanceof StageFloodlightBlockEntity light) return light.getSettings().active();
        if (entity instanceof SmokeMachineBlockEntity machine) return machine.getSettings().active();
        if (entity instanceof SparkFountainBlockEntity fountain) return fountain.getSettings().active();
        return false;
    }

    /**
     * Returns whether the device follows the speaker; unrecognised entities report false.
     */
    public static boolean synced(BlockEntity entity) {
        if (entity instanceof StageLightBlockEntity light) return light.isSyncWithSpeaker();
        if (entity instanceof StageLedScreenBlockEntity screen) return screen.isSyncWithSpeaker();
        if (entity instanceof PixelLightBlockEntity light) return light.getSettings().syncWithSpeaker();
        if (entity instanceof TrackingSpotlightBlockEntity light) return light.getSettings().syncWithSpeaker();
        if (entity instanceof StageFloodlightBlockEntity light) return light.getSettings().syncWithSpeaker();
        if (entity instanceof SmokeMachineBlockEntity machine) return machine.getSettings().syncWithSpeaker();
        if (entity instanceof SparkFountainBlockEntity fountain) return fountain.getSettings().syncWithSpeaker();
        return false;
    }

    /**
     * Pixel lights report their main colour, not the secondary one. Smoke machines, spark
     * fountains and unrecognised entities fall through to 0.
     */
    public static int color(BlockEntity entity) {
        if (entity instanceof StageLightBlockEntity light) return light.getColorRgb();
        if (entity instanceof StageLedScreenBlockEntity screen) return screen.getColorRgb();
        if (entity instanceof PixelLightBlockEntity light) return light.getSettings().mainColorRgb();
        if (entity instanceof TrackingSpotlightBlockEntity light) return light.getSettings().colorRgb();
        if (entity instanceof StageFloodlightBlockEntity light) return light.getSettings().colorRgb();
        return 0;
    }

    /**
     * Only stage lights, LED screens, pixel lights and spotlights report a percentage; every other
     * entity yields 0.
     */
    public static int brightness(BlockEntity entity) {
        if (entity instanceof StageLightBlockEntity light) return light.getBrightnessPercent();
        if (entity instanceof StageLedScreenBlockEntity screen) return screen.getBrightnessPercent();
        if (entity instanceof PixelLightBlockEntity light) return light.getSettings().brightnessPercent();
        if (entity instanceof TrackingSpotlightBlockEntity light) return light.getSettings().brightnessPercent();
        return 0;
    }

    /**
     * For spotlights this is the rotation speed and for smoke machines the output speed; other
     * entities yield 0.
     */
    public static int speed(BlockEntity entity) {
        if (entity instanceof StageLightBlockEntity light) return light.getSpeedPercent();
        if (entity instanceof StageLedScreenBlockEntity screen) return screen.getSpeedPercent();
        if (entity instanceof PixelLightBlockEntity light) return light.getSettings().speedPercent();
        if (entity instanceof TrackingSpotlightBlockEntity light) return light.getSettings().rotationSpeedPercent();
        if (entity instanceof SmokeMachineBlockEntity machine) return machine.getSettings().outputSpeedPercent();
        return 0;
    }

    /**
     * Maps the command to its bit and tests the kind's mask. Example: SPREAD on a LASER id tests
     * bit 1 << 8 against a mask without it and returns false, while a DISCO id returns true.
     */
    public static boolean supports(StageBoxDeviceId id, Command command) {
        int capability = switch (command) {
            case POWER -> StageBoxDeviceId.POWER; case SYNC -> StageBoxDeviceId.SYNC; case COLOR -> StageBoxDeviceId.COLOR;
            case BRIGHTNESS -> StageBoxDeviceId.BRIGHTNESS; case SPEED -> StageBoxDeviceId.SPEED;
            case BEAM_SIZE -> StageBoxDeviceId.BEAM_SIZE; case BEAM_RANGE -> StageBoxDeviceId.BEAM_RANGE;
            case EFFECT -> StageBoxDeviceId.EFFECT; case SPREAD -> StageBoxDeviceId.SPREAD;
            case YAW -> StageBoxDeviceId.YAW; case PITCH -> StageBoxDeviceId.PITCH;
        };
        return id.kind().supports(capability);
    }

    /**
     * Overload that applies power to the members of a stored group.
     */
    public static boolean applyGroupPower(StageBoxSpeakerBlockEntity speaker, StageBoxDeviceData.Group group,
            Map<StageBoxDeviceId, BlockEntity> connected, boolean on) {
        return applyGroupPower(speaker, group.members(), connected, on);
    }

    /**
     * Walks the connected map, not the member set, so members that are not currently connected are
     * skipped without notice. Returns true if at least one member took the POWER command; an empty
     * set or no overlap returns false. The light context is fetched once and shared by every apply
     * call.
     */
    public static boolean applyGroupPower(StageBoxSpeakerBlockEntity speaker, Set<StageBoxDeviceId> members,
            Map<StageBoxDeviceId, BlockEntity> connected, boolean on) {
        boolean changed = false;
        var lightContext = speaker.getStageLightDeviceContext();
        for (var entry : connected.entrySet()) {
            if (!members.contains(entry.getKey()) || !supports(entry.getKey(), Command.POWER)) continue;
            // Power is passed as 1 for on and 0 for off; apply treats any non-zero value as on.
            apply(speaker, lightContext, entry.getKey(), entry.getValue(), Command.POWER, on ? 1 : 0);
            changed = true;
        }
        return changed;
    }

    /**
     * Writes one command value to one device. Boolean commands (POWER, SYNC, SPREAD) read value !=
     * 0 as true. Every type except stage lights builds a new settings object that copies all
     * current fields and replaces only the one the command targets.
     */
    public static void apply(StageBoxSpeakerBlockEntity speaker, StageBoxSpeakerBlockEntity.StageLightDeviceContext lightContext,
            StageBoxDeviceId id, BlockEntity entity, Command command, int value) {
        // FLOODLIGHT declares only POWER and SYNC, so this check stops COLOR, YAW and PITCH before
        // the floodlight branch reads them.
        if (!supports(id, command)) return;
        // Non-stage-light devices get the speaker's own position as controller, while stage lights
        // use the controller position from the light context.
        var controller = speaker.m_58899_();
        // Read once: a synced device takes its power state from this flag instead of its stored
        // one.
        boolean speakerActive = speaker.isActive();
        if (entity instanceof StageLightBlockEntity light) {
            // Set before dispatch, so every command that passes the capability check flags the
            // light, including one that reaches the empty default case.
            light.markIndividuallyControlled();
            var lightController = lightContext.controllerPos();
            switch (command) {
                case POWER -> light.applyPowerCommand(value != 0, lightController);
                // Changing sync also needs to know whether the speaker is logically playing, which
                // comes from the context.
                case SYNC -> light.setSyncWithSpeaker(value != 0, lightController, lightContext.logicallyPlaying());
                case COLOR -> light.setColorRgb(value, lightController);
                case BRIGHTNESS -> light.setBrightnessPercent(value, lightController);
                case SPEED -> light.setSpeedPercent(value, lightController);
                case BEAM_SIZE -> light.setBeamSizePercent(value, lightController);
                case BEAM_RANGE -> light.setBeamRangeBlocks(value, lightController);
                case EFFECT -> light.setEffectMode(value, lightController);
                case SPREAD -> light.setDiscoWideSpread(value != 0, lightController);
                default -> {}
            }
        } else if (entity instanceof StageLedScreenBlockEntity screen) {
            // Power goes through its own static group call and returns early, so it never reaches
            // the full settings rewrite below.
            if (command == Command.POWER) { StageLedScreenBlockEntity.applyPowerCommandForGroup(screen, value != 0); return; }
            // The effective sync is the new value for a SYNC command, otherwise the stored flag.
            boolean sync = command == Command.SYNC ? value != 0 : screen.isSyncWithSpeaker();
            // While synced, the screen's power follows the speaker. Example: setting COLOR on a
            // synced screen while the speaker is inactive also switches the screen off.
            boolean power = sync ? speakerActive : screen.isScreenOn();
            // Display text, mode and text scale are passed back unchanged. The controller position
            // is attached only when synced; otherwise null is passed.
            StageLedScreenBlockEntity.applySettingsForGroup(screen, screen.getDisplayText(),
                    command == Command.COLOR ? value : screen.getColorRgb(), screen.getMode(),
                    command == Command.SPEED ? value : screen.getSpeedPercent(),
                    command == Command.BRIGHTNESS ? value : screen.getBrightnessPercent(),
                    screen.getTextScalePercent(), power, sync, sync ? controller : null);
        } else if (entity instanceof PixelLightBlockEntity light) {
            var s = light.getSettings();
            boolean sync = command == Command.SYNC ? value != 0 : s.syncWithSpeaker();
            // Active is resolved in order: an explicit POWER value wins, else a synced light
            // follows the speaker, else the stored flag stays. Example: SYNC=1 with an active
            // speaker gives active=true.
            var next = new PixelLightSettings(command == Command.POWER ? value != 0 : sync ? speakerActive : s.active(), sync,
                    s.mode(), command == Command.COLOR ? value : s.mainColorRgb(), s.secondaryColorRgb(),
                    command == Command.SPEED ? value : s.speedPercent(), command == Command.BRIGHTNESS ? value : s.brightnessPercent(),
                    s.reverse(), s.tailLength());
            PixelLightBlockEntity.applySettingsForGroup(light, next, controller);
        } else if (entity instanceof TrackingSpotlightBlockEntity light) {
            var s = light.getSettings();
            boolean sync = command == Command.SYNC ? value != 0 : s.syncWithSpeaker();
            // Power is resolved as for pixel lights, and target, tracking range, beam and home
            // angles are carried over. The last argument is the explicit power for POWER,
            // otherwise the speaker's state.
            light.applySettings(new TrackingSpotlightSettings(command == Command.POWER ? value != 0 : sync ? speakerActive : s.active(), sync,
                    s.mode(), s.selectedTargetUuid(), s.selectedTargetName(), s.trackingRangeBlocks(),
                    command == Command.SPEED ? value : s.rotationSpeedPercent(), command == Command.COLOR ? value : s.colorRgb(),
                    command == Command.BRIGHTNESS ? value : s.brightnessPercent(), s.beamSizePercent(), s.beamRangeBlocks(),
                    s.homePanDegrees(), s.homeTiltDegrees()), controller, command == Command.POWER ? value != 0 : speakerActive);
        } else if (entity instanceof StageFloodlightBlockEntity light) {
            // Unlike the other branches, active here ignores sync and changes only on POWER; the
            // speaker's state reaches the device only through the last argument.
            var s = light.getSettings(); boolean sync = command == Command.SYNC ? value != 0 : s.syncWithSpeaker();
            light.applySettings(new StageFloodlightSettings(command == Command.POWER ? value != 0 : s.active(), sync,
                    command == Command.COLOR ? value : s.colorRgb(), command == Command.YAW ? value : s.yawDegrees(),
                    command == Command.PITCH ? value : s.pitchDegrees()), controller, command == Command.POWER ? value != 0 : speakerActive);
        } else if (entity instanceof SmokeMachineBlockEntity machine) {
            // Only power, sync and output speed can change; every other smoke setting is copied.
            var s = machine.getSettings(); boolean sync = command == Command.SYNC ? value != 0 : s.syncWithSpeaker();
            machine.applySettings(new SmokeMachineSettings(command == Command.POWER ? value != 0 : sync ? speakerActive : s.active(),
                    sync, s.mode(), s.densityPercent(), command == Command.SPEED ? value : s.outputSpeedPercent(), s.spreadPercent(),
                    s.risePercent(), s.lifetimeTicks(), s.frequencyPercent()), controller, command == Command.POWER ? value != 0 : speakerActive);
        } else if (entity instanceof SparkFountainBlockEntity fountain) {
            // Only power and sync can change; every other fountain field, including colour, is
            // copied.
            var s = fountain.getSettings(); boolean sync = command == Command.SYNC ? value != 0 : s.syncWithSpeaker();
            fountain.applySettings(new SparkFountainSettings(command == Command.POWER ? value != 0 : sync ? speakerActive : s.active(),
                    sync, s.mode(), s.heightBlocks(), s.widthPercent(), s.intensityPercent(), s.densityPercent(), s.durationTicks(),
                    s.frequencyPercent(), s.sparklePercent(), s.color()), controller, command == Command.POWER ? value != 0 : speakerActive);
        }
    }
}
