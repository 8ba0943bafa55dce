/*
 * Holds one pixel light's stored settings and optional sync controller position, and offers static
 * helpers that apply settings to the whole connected pixel-light component through
 * PixelLightNetworkManager. A weak, synchronized static set tracks instances, so getLoadedPixels
 * can list them for a level without keeping collected entities alive. Loading and removal also
 * mark the chunk topology as changed. Settings reach the save data only once they are stored.
 * Clients receive the same data as an update tag or packet and read it with the same loader.
 * handleNetworkChanged matches every speaker-synced component to its controller speaker's active
 * state after wiring changes and switches off those whose controller cannot be reached.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlockEntity extends BlockEntity {
    /**
     * Weak keys let garbage-collected entities drop out of the set. Iteration must synchronize on
     * the set, as getLoadedPixels does.
     */
    private static final Set<PixelLightBlockEntity> LOADED_PIXELS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private PixelLightSettings settings = PixelLightSettings.defaults();
    /**
     * False until storeGroupState runs or a tag with HasPixelSettings true loads. While false,
     * defaults apply and no pixel keys are saved.
     */
    private boolean hasStoredSettings;
    @Nullable
    private BlockPos syncControllerPos;

    public PixelLightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.PIXEL_LIGHT_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED_PIXELS.add(this);
        // The level can be null here, so topology is only marked when the entity has one.
        if (f_58857_ != null) {
            PixelLightNetworkManager.markChunkTopologyChanged(f_58857_, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // Marks topology as changed for the position it is leaving, then drops the entity from the
        // tracking set.
        if (f_58857_ != null) PixelLightNetworkManager.markChunkTopologyChanged(f_58857_, f_58858_);
        LOADED_PIXELS.remove(this);
        super.m_7651_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // With nothing stored, no pixel keys are written, so a reload returns to defaults.
        if (!hasStoredSettings) return;
        tag.m_128379_("HasPixelSettings", true);
        tag.m_128379_("Active", settings.active());
        tag.m_128379_("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.m_128405_("Mode", settings.mode());
        tag.m_128405_("MainColorRgb", settings.mainColorRgb());
        tag.m_128405_("SecondaryColorRgb", settings.secondaryColorRgb());
        tag.m_128405_("SpeedPercent", settings.speedPercent());
        tag.m_128405_("BrightnessPercent", settings.brightnessPercent());
        tag.m_128379_("Reverse", settings.reverse());
        tag.m_128405_("TailLength", settings.tailLength());
        if (syncControllerPos != null) tag.m_128356_("SyncControllerPos", syncControllerPos.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing flag and a false flag both mean defaults, and the controller position is
        // cleared as well.
        hasStoredSettings = tag.m_128441_("HasPixelSettings") && tag.m_128471_("HasPixelSettings");
        if (!hasStoredSettings) {
            settings = PixelLightSettings.defaults();
            syncControllerPos = null;
            return;
        }
        PixelLightSettings defaults = PixelLightSettings.defaults();
        // Booleans missing from the tag read as false, not as their defaults, while missing
        // numbers fall back to the default values.
        settings = new PixelLightSettings(
                tag.m_128441_("Active") && tag.m_128471_("Active"),
                tag.m_128441_("SyncWithSpeaker") && tag.m_128471_("SyncWithSpeaker"),
                tag.m_128441_("Mode") ? tag.m_128451_("Mode") : defaults.mode(),
                tag.m_128441_("MainColorRgb") ? tag.m_128451_("MainColorRgb") : defaults.mainColorRgb(),
                tag.m_128441_("SecondaryColorRgb") ? tag.m_128451_("SecondaryColorRgb") : defaults.secondaryColorRgb(),
                tag.m_128441_("SpeedPercent") ? tag.m_128451_("SpeedPercent") : defaults.speedPercent(),
                tag.m_128441_("BrightnessPercent") ? tag.m_128451_("BrightnessPercent") : defaults.brightnessPercent(),
                tag.m_128441_("Reverse") && tag.m_128471_("Reverse"),
                tag.m_128441_("TailLength") ? tag.m_128451_("TailLength") : defaults.tailLength());
        syncControllerPos = tag.m_128441_("SyncControllerPos")
                ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos"))
                : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // The client loads the full tag with the save reader, so a tag without HasPixelSettings
        // resets it to defaults.
        m_142466_(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet without a tag leaves the current state unchanged.
        if (tag != null) m_142466_(tag);
    }

    public PixelLightSettings getSettings() { return settings; }
    public boolean hasStoredSettings() { return hasStoredSettings; }
    @Nullable public BlockPos getSyncControllerPos() { return syncControllerPos; }

    public boolean storeGroupState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
        // A new record is built from the fields, so the entity keeps its own instance rather than
        // the caller's.
        PixelLightSettings normalized = new PixelLightSettings(settings.active(), settings.syncWithSpeaker(),
                settings.mode(), settings.mainColorRgb(), settings.secondaryColorRgb(), settings.speedPercent(),
                settings.brightnessPercent(), settings.reverse(), settings.tailLength());
        BlockPos normalizedController = controllerPos == null ? null : controllerPos.m_7949_();
        // Returns false without marking a change when the state is identical, so callers can skip
        // sending updates.
        if (hasStoredSettings && this.settings.equals(normalized)
                && Objects.equals(syncControllerPos, normalizedController)) {
            return false;
        }
        hasStoredSettings = true;
        this.settings = normalized;
        syncControllerPos = normalizedController;
        m_6596_();
        return true;
    }

    public void syncRootState() {
        // Does nothing while detached from a level.
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public static List<PixelLightBlockEntity> getLoadedPixels(@Nullable Level level) {
        List<PixelLightBlockEntity> pixels = new ArrayList<>();
        synchronized (LOADED_PIXELS) {
            for (PixelLightBlockEntity pixel : LOADED_PIXELS) {
                // Skips removed entities and those in other levels; a null level matches only
                // entities that have no level.
                if (pixel != null && !pixel.m_58901_() && pixel.m_58904_() == level) {
                    pixels.add(pixel);
                }
            }
        }
        return pixels;
    }

    public static void applySettingsForGroup(PixelLightBlockEntity root, PixelLightSettings settings,
            @Nullable BlockPos controllerPos) {
        Level level = root.m_58904_();
        // Server only. The settings go to the whole component found from the root's position, not
        // just this block; nothing happens if no component is found.
        if (level == null || level.f_46443_) return;
        PixelLightNetworkManager.PixelLightComponent component =
                PixelLightNetworkManager.findComponent(level, root.m_58899_());
        if (component != null) {
            PixelLightNetworkManager.applySettings(level, component, settings, controllerPos);
        }
    }

    public static void refreshSpeakerConnectionForGroup(PixelLightBlockEntity root,
            BlockPos controllerPos, boolean speakerActive) {
        Level level = root.m_58904_();
        if (level == null || level.f_46443_) return;
        PixelLightNetworkManager.PixelLightComponent component =
                PixelLightNetworkManager.findComponent(level, root.m_58899_());
        if (component == null) return;
        // Unlike applySpeakerSyncForGroup, this writes even when active already matches and binds
        // the component to the given controller, as long as sync is enabled.
        PixelLightSettings current = component.settings(level);
        if (!current.syncWithSpeaker()) return;
        PixelLightNetworkManager.applySettings(level, component,
                current.withActive(speakerActive), controllerPos);
    }

    public static void applySpeakerSyncForGroup(PixelLightBlockEntity root,
            BlockPos controllerPos, boolean speakerActive) {
        Level level = root.m_58904_();
        if (level == null || level.f_46443_) return;
        PixelLightNetworkManager.PixelLightComponent component =
                PixelLightNetworkManager.findComponent(level, root.m_58899_());
        if (component == null) return;
        PixelLightSettings current = component.settings(level);
        BlockPos currentController = component.controllerPos(level);
        // Skips when sync is off, when the component follows a different controller, or when
        // active already matches, so repeated calls make no writes.
        if (!current.syncWithSpeaker() || !controllerPos.equals(currentController)
                || current.active() == speakerActive) {
            return;
        }
        PixelLightNetworkManager.applySettings(level, component,
                current.withActive(speakerActive), controllerPos);
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.f_46443_) return;
        // Only synced components that have a controller are candidates. They are keyed by root
        // position in discovery order, which is also the order used for the final switch-off.
        Map<BlockPos, PixelLightNetworkManager.PixelLightComponent> pending = new LinkedHashMap<>();
        for (PixelLightNetworkManager.PixelLightComponent component
                : PixelLightNetworkManager.getLoadedComponents(level)) {
            if (component.settings(level).syncWithSpeaker()
                    && component.controllerPos(level) != null) {
                pending.put(component.rootPos(), component);
            }
        }
        if (pending.isEmpty()) return;

        Map<BlockPos, StageBoxSpeakerBlockEntity> loadedSpeakers = new HashMap<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Keying by position removes speakers that are listed twice.
            loadedSpeakers.put(speaker.m_58899_().m_7949_(), speaker);
        }
        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : loadedSpeakers.values()) {
            // Every speaker on a network that has been walked is marked as processed, so each wire
            // network is searched once. For example, if A, B and C share a network, walking A
            // marks B and C, and they are skipped.
            if (!processedSpeakers.add(speaker.m_58899_().m_7949_())) continue;
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                BlockPos speakerPos = connectedSpeaker.m_58899_().m_7949_();
                processedSpeakers.add(speakerPos);
                networkSpeakers.put(speakerPos, connectedSpeaker);
            }
            for (BlockPos rootPos : network.pixelLightRoots()) {
                PixelLightNetworkManager.PixelLightComponent component = pending.get(rootPos);
                if (component == null) continue;
                BlockPos controllerPos = component.controllerPos(level);
                StageBoxSpeakerBlockEntity controller = controllerPos == null
                        ? null : networkSpeakers.get(controllerPos);
                if (controller != null && level.m_7702_(rootPos) instanceof PixelLightBlockEntity root) {
                    applySpeakerSyncForGroup(root, controllerPos, controller.isActive());
                    // A root leaves pending only when it is handled, so anything left at the end
                    // had no controller on its network.
                    pending.remove(rootPos);
                }
            }
        }
        // Synced groups whose controller speaker was not reached are switched off.
        for (PixelLightNetworkManager.PixelLightComponent disconnected : pending.values()) {
            PixelLightSettings current = disconnected.settings(level);
            // Only active components are written. They keep their controller position, so a later
            // call can turn them back on once the controller is reachable.
            if (current.active()) {
                PixelLightNetworkManager.applySettings(level, disconnected,
                        current.withActive(false), disconnected.controllerPos(level));
            }
        }
    }
}
