/*
 * Backs one tile of a wall of LED screen blocks: it stores the scrolling-text settings, saves and
 * loads them as NBT, sends them in update packets, and exposes them to the settings menu through a
 * seven-slot ContainerData. Tiles that face the same way and touch form a group whose layout is
 * computed once and cached per Level in GROUP_CACHES. The root tile of a group holds the settings
 * that count, so every group-wide edit is sent to the root, which bumps its configRevision and
 * writes a new snapshot into the cache. Any change to the cache bumps the static
 * renderCacheVersion, and layout changes also bump topologyRevision, so other code can poll either
 * number to see that something changed. Layout entries are dropped on block changes or loads, and
 * the settings of broken groups are kept aside until a rebuilt group picks them up.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class StageLedScreenBlockEntity extends BlockEntity implements MenuProvider {
   /**
    * Texts are cut to this many UTF-16 chars by sanitizeText.
    */
   public static final int MAX_TEXT_LENGTH = 256;
   /**
    * Shown by getRenderedText only while displayText is empty; it is never stored.
    */
   public static final String DEFAULT_DISPLAY_TEXT = "Vui Lòng Nhập Chữ";
   /**
    * 0xFFFFFF; it is also the mask clampColor applies to every value except RAINBOW_COLOR.
    */
   public static final int DEFAULT_COLOR = 16777215;
   /**
    * One above the largest 24-bit colour, so it cannot clash with a real RGB value and clampColor
    * lets it through unmasked as a special marker.
    */
   public static final int RAINBOW_COLOR = 16777216;
   public static final int MIN_SPEED = 1;
   public static final int MAX_SPEED = 100;
   public static final int DEFAULT_SPEED = 45;
   public static final int DEFAULT_BRIGHTNESS = 100;
   public static final int MIN_TEXT_SCALE = 50;
   public static final int MAX_TEXT_SCALE = 2000;
   public static final int DEFAULT_TEXT_SCALE = 100;
   public static final int MODE_RIGHT_TO_LEFT = 0;
   public static final int MODE_LEFT_TO_RIGHT = 1;
   public static final int MODE_STILL = 2;
   public static final int MODE_BLINK = 3;
   public static final int MODE_BOUNCE = 4;
   public static final int MODE_RAINBOW = 5;
   public static final int MODE_UP = 6;
   public static final int MODE_DOWN = 7;
   public static final int MODE_VERTICAL_BOUNCE = 8;
   public static final int MODE_DIAGONAL_BOUNCE = 9;
   public static final int MODE_TYPEWRITER = 10;
   public static final int MODE_WAVE = 11;
   /**
    * Mode ids run 0..MODE_COUNT-1; clampMode uses this as the upper bound.
    */
   public static final int MODE_COUNT = 12;
   /**
    * Must match the number of cases handled by the ContainerData below (slots 0..6).
    */
   public static final int DATA_SLOT_COUNT = 7;
   /**
    * Inset in block units applied on the left and right of the text viewport; the width loses
    * twice this, hence the 0.16 and 0.84 constants below.
    */
   private static final float TEXT_MARGIN = 0.08F;
   /**
    * Keyed weakly by Level so an unloaded level's cache can be collected. The synchronized wrapper
    * is not enough on its own: every compound use takes the lock on GROUP_CACHES explicitly, and
    * that same lock also guards the two static counters.
    */
   private static final Map<Level, StageLedScreenBlockEntity.LedGroupCache> GROUP_CACHES = Collections.synchronizedMap(new WeakHashMap<>());
   /**
    * Shared by all levels; bumped on any settings or layout change so renderers can tell their
    * derived data is stale.
    */
   private static long renderCacheVersion;
   /**
    * Bumped only on layout changes, through nextRevision, so it wraps to 1 rather than going
    * negative.
    */
   private static long topologyRevision;
   /**
    * Empty means the default text is shown; see getRenderedText.
    */
   private String displayText = "";
   private int colorRgb = DEFAULT_COLOR;
   private int mode = MODE_STILL;
   private int speedPercent = DEFAULT_SPEED;
   private int brightnessPercent = DEFAULT_BRIGHTNESS;
   private int textScalePercent = DEFAULT_TEXT_SCALE;
   private boolean screenOn = true;
   private boolean syncWithSpeaker;
   private @Nullable BlockPos syncControllerPos;
   /**
    * Bumped by syncCanonicalState each time the root changes settings; it is part of LedGroupState
    * so snapshots with equal settings but different revisions compare unequal.
    */
   private long configRevision;
   /**
    * Created once per tile and shared by every menu opened on it, so menu slot writes go straight
    * into this tile's fields.
    */
   private final ContainerData dataAccess;

   public StageLedScreenBlockEntity(BlockPos pos, BlockState state) {
      super(StageBox.STAGE_LED_SCREEN_BLOCK_ENTITY.get(), pos, state);
      // Slot layout: 0 colour, 1 mode, 2 speed, 3 brightness, 4 text scale, 5 screen on, 6 sync
      // with speaker; booleans travel as 1 or 0 and any other index reads as 0.
      this.dataAccess = new ContainerData() {
         public int m_6413_(int index) {
            return switch (index) {
               case 0 -> StageLedScreenBlockEntity.this.colorRgb;
               case 1 -> StageLedScreenBlockEntity.this.mode;
               case 2 -> StageLedScreenBlockEntity.this.speedPercent;
               case 3 -> StageLedScreenBlockEntity.this.brightnessPercent;
               case 4 -> StageLedScreenBlockEntity.this.textScalePercent;
               case 5 -> StageLedScreenBlockEntity.this.screenOn ? 1 : 0;
               case 6 -> StageLedScreenBlockEntity.this.syncWithSpeaker ? 1 : 0;
               default -> 0;
            };
         }

         // Each write goes through the same clamp used when loading NBT, so a menu cannot store an
         // out-of-range value; for example writing 500 to slot 3 stores the result of
         // clampBrightness(500) with bounds 0 and 100. Any nonzero value turns a boolean slot on.
         public void m_8050_(int index, int value) {
            switch (index) {
               case 0 -> StageLedScreenBlockEntity.this.colorRgb = StageLedScreenBlockEntity.clampColor(value);
               case 1 -> StageLedScreenBlockEntity.this.mode = StageLedScreenBlockEntity.clampMode(value);
               case 2 -> StageLedScreenBlockEntity.this.speedPercent = StageLedScreenBlockEntity.clampSpeed(value);
               case 3 -> StageLedScreenBlockEntity.this.brightnessPercent = StageLedScreenBlockEntity.clampBrightness(value);
               case 4 -> StageLedScreenBlockEntity.this.textScalePercent = StageLedScreenBlockEntity.clampTextScale(value);
               case 5 -> StageLedScreenBlockEntity.this.screenOn = value != 0;
               case 6 -> StageLedScreenBlockEntity.this.syncWithSpeaker = value != 0;
               default -> {}
            }

            // Runs for every call, even an unknown index, so the render version always moves and
            // the cache receives this tile's new snapshot if the tile is a cached root.
            StageLedScreenBlockEntity.this.invalidateLocalRenderCache();
         }

         public int m_6499_() {
            return DATA_SLOT_COUNT;
         }
      };
   }

   /**
    * Any newly loaded tile may join or split a group, so the cached layout is marked stale, to be
    * rebuilt lazily on the next lookup. The speaker network is told only when f_46443_ is false.
    */
   public void onLoad() {
      super.onLoad();
      invalidateLoadedTopology(this.f_58857_);
      if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
         StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
      }
   }

   /**
    * Only the root reports the bounds of the whole group, inflated by 0.35, so its renderer is not
    * culled while another part of the wall is in view; other tiles keep a box just 0.05 larger
    * than their own block.
    */
   public AABB getRenderBoundingBox() {
      StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = this.getCachedGroupInfo();
      return groupInfo != null && groupInfo.isRoot(this.f_58858_) ? groupInfo.renderBounds() : new AABB(this.f_58858_).m_82400_(0.05D);
   }

   /**
    * Same bookkeeping as onLoad: removing a tile can split or shrink its group, so the layout is
    * marked stale and the speaker network is notified when f_46443_ is false.
    */
   public void m_7651_() {
      super.m_7651_();
      invalidateLoadedTopology(this.f_58857_);
      if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
         StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
      }
   }

   protected void m_183515_(CompoundTag tag) {
      super.m_183515_(tag);
      tag.m_128359_("DisplayText", this.displayText);
      tag.m_128405_("ColorRgb", this.colorRgb);
      tag.m_128405_("Mode", this.mode);
      tag.m_128405_("SpeedPercent", this.speedPercent);
      tag.m_128405_("BrightnessPercent", this.brightnessPercent);
      tag.m_128405_("TextScalePercent", this.textScalePercent);
      tag.m_128379_("ScreenOn", this.screenOn);
      tag.m_128379_("SyncWithSpeaker", this.syncWithSpeaker);
      // Written only when set, as the packed long from m_121878_; load restores it with m_122022_
      // and treats a missing key as null.
      if (this.syncControllerPos != null) {
         tag.m_128356_("SyncControllerPos", this.syncControllerPos.m_121878_());
      }

      tag.m_128356_("ConfigRevision", this.configRevision);
   }

   /**
    * A missing key falls back to its default: screen on, speaker sync off, no controller and
    * revision 0. A negative stored revision is raised to 0. Every number goes through its clamp,
    * so hand-edited NBT cannot exceed the ranges the menu allows.
    */
   public void m_142466_(CompoundTag tag) {
      super.m_142466_(tag);
      this.displayText = sanitizeText(tag.m_128461_("DisplayText"));
      this.colorRgb = tag.m_128441_("ColorRgb") ? clampColor(tag.m_128451_("ColorRgb")) : DEFAULT_COLOR;
      this.mode = tag.m_128441_("Mode") ? clampMode(tag.m_128451_("Mode")) : MODE_STILL;
      this.speedPercent = tag.m_128441_("SpeedPercent") ? clampSpeed(tag.m_128451_("SpeedPercent")) : DEFAULT_SPEED;
      this.brightnessPercent = tag.m_128441_("BrightnessPercent") ? clampBrightness(tag.m_128451_("BrightnessPercent")) : DEFAULT_BRIGHTNESS;
      this.textScalePercent = tag.m_128441_("TextScalePercent") ? clampTextScale(tag.m_128451_("TextScalePercent")) : DEFAULT_TEXT_SCALE;
      this.screenOn = !tag.m_128441_("ScreenOn") || tag.m_128471_("ScreenOn");
      this.syncWithSpeaker = tag.m_128441_("SyncWithSpeaker") && tag.m_128471_("SyncWithSpeaker");
      this.syncControllerPos = tag.m_128441_("SyncControllerPos") ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos")) : null;
      this.configRevision = tag.m_128441_("ConfigRevision") ? Math.max(0L, tag.m_128454_("ConfigRevision")) : 0L;
      // Loading also runs on the receiving side of update packets, so the render version is bumped
      // and the cache snapshot refreshed to match the newly loaded fields.
      this.invalidateLocalRenderCache();
   }

   /**
    * Sends the same keys that saving writes, so handleUpdateTag and onDataPacket can reuse the
    * load path.
    */
   public CompoundTag m_5995_() {
      return this.m_187482_();
   }

   public void handleUpdateTag(CompoundTag tag) {
      this.m_142466_(tag);
   }

   public @Nullable Packet<ClientGamePacketListener> m_58483_() {
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   /**
    * A packet without a tag leaves the fields untouched.
    */
   public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
      CompoundTag tag = packet.m_131708_();
      if (tag != null) {
         this.m_142466_(tag);
      }

   }

   public Component m_5446_() {
      return Component.m_237115_("screen.stagebox.stage_led_screen");
   }

   /**
    * Hands over the shared dataAccess so the menu reads and writes this tile's live fields.
    */
   public @Nullable StageLedScreenMenu createMenu(int containerId, Inventory inventory, Player player) {
      return new StageLedScreenMenu(containerId, inventory, this, this.dataAccess);
   }

   /**
    * Same as createMenu but also passes the position the player actually opened, which may differ
    * from this tile.
    */
   public StageLedScreenMenu createMenuForOpenedPos(int containerId, Inventory inventory, BlockPos openedPos) {
      return new StageLedScreenMenu(containerId, inventory, this, this.dataAccess, openedPos);
   }

   public String getDisplayText() {
      return this.displayText;
   }

   public String getRenderedText() {
      return this.displayText.isEmpty() ? DEFAULT_DISPLAY_TEXT : this.displayText;
   }

   public int getColorRgb() {
      return this.colorRgb;
   }

   public int getMode() {
      return this.mode;
   }

   public int getSpeedPercent() {
      return this.speedPercent;
   }

   public int getBrightnessPercent() {
      return this.brightnessPercent;
   }

   public int getTextScalePercent() {
      return this.textScalePercent;
   }

   public boolean isScreenOn() {
      return this.screenOn;
   }

   public boolean isSyncWithSpeaker() {
      return this.syncWithSpeaker;
   }

   public @Nullable BlockPos getSyncControllerPos() {
      return this.syncControllerPos;
   }

   /**
    * Falls back to NORTH when the block state has no FACING property, so cache keys always have a
    * direction.
    */
   public Direction getFacing() {
      BlockState state = this.m_58900_();
      return state.m_61138_(StageLedScreenBlock.FACING) ? state.m_61143_(StageLedScreenBlock.FACING) : Direction.NORTH;
   }

   /**
    * May compute and cache the group layout. It returns null when there is no level or the block
    * is no longer a StageLedScreenBlock, and also when getOrCreate finds this tile is not a
    * matching main screen. The cache for a level is created on first use under the GROUP_CACHES
    * lock.
    */
   public @Nullable StageLedScreenBlockEntity.LedScreenGroupInfo getCachedGroupInfo() {
      Level level = this.m_58904_();
      if (level != null && this.m_58900_().m_60734_() instanceof StageLedScreenBlock) {
         synchronized(GROUP_CACHES) {
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.computeIfAbsent(level, ignored -> new StageLedScreenBlockEntity.LedGroupCache());
            return cache.getOrCreate(level, this.f_58858_, this.getFacing());
         }
      } else {
         return null;
      }
   }

   /**
    * Unlike getCachedGroupInfo this never builds a layout: it only reads what is already cached,
    * so it returns null until some lookup has resolved this tile's group.
    */
   private @Nullable StageLedScreenBlockEntity.LedScreenGroupInfo getExistingGroupInfo() {
      Level level = this.m_58904_();
      if (level == null) {
         return null;
      } else {
         synchronized(GROUP_CACHES) {
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(level);
            return cache == null ? null : cache.getExisting(this.f_58858_, this.getFacing());
         }
      }
   }

   /**
    * Full reset for one level: resolved groups and pending states are all dropped. Both counters
    * move even if the level has no cache yet.
    */
   public static void invalidateGroupCache(@Nullable Level level) {
      if (level != null) {
         synchronized(GROUP_CACHES) {
            ++renderCacheVersion;
            topologyRevision = nextRevision(topologyRevision);
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
               cache.clearTopology();
            }

         }
      }
   }

   /**
    * Narrow reset: only groups touching changedPos or its four in-plane neighbours are dropped,
    * and their settings are kept as pending state so the rebuilt group keeps its text and colour.
    */
   public static void invalidateGroupCache(@Nullable Level level, BlockPos changedPos, Direction facing) {
      if (level != null) {
         synchronized(GROUP_CACHES) {
            ++renderCacheVersion;
            topologyRevision = nextRevision(topologyRevision);
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
               cache.invalidateAround(level, changedPos, facing);
            }

         }
      }
   }

   /**
    * Only flags the cache; the actual clearing waits for the next getOrCreate. Pending states
    * survive this reset, unlike invalidateGroupCache(level).
    */
   private static void invalidateLoadedTopology(@Nullable Level level) {
      if (level != null) {
         synchronized(GROUP_CACHES) {
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
               cache.markLoadedTopologyDirty();
            }

            ++renderCacheVersion;
            topologyRevision = nextRevision(topologyRevision);
         }
      }
   }

   public static long getRenderCacheVersion() {
      synchronized(GROUP_CACHES) {
         return renderCacheVersion;
      }
   }

   public static long getTopologyRevision() {
      synchronized(GROUP_CACHES) {
         return topologyRevision;
      }
   }

   /**
    * Keeps the speaker-sync flag and controller position that the passed tile itself holds, which
    * may not be the root's.
    */
   public static void applySettingsForGroup(StageLedScreenBlockEntity controller, String text, int colorRgb, int mode, int speedPercent, int brightnessPercent, int textScalePercent, boolean screenOn) {
      applySettingsForGroup(controller, text, colorRgb, mode, speedPercent, brightnessPercent, textScalePercent, screenOn, controller.isSyncWithSpeaker(), controller.getSyncControllerPos());
   }

   /**
    * Does nothing when there is no level or f_46443_ is true. The edit is redirected to the
    * group's root so every tile in the group reads one set of settings.
    */
   public static void applySettingsForGroup(StageLedScreenBlockEntity controller, String text, int colorRgb, int mode, int speedPercent, int brightnessPercent, int textScalePercent, boolean screenOn, boolean syncWithSpeaker, @Nullable BlockPos syncControllerPos) {
      Level level = controller.m_58904_();
      if (level != null && !level.f_46443_) {
         StageLedScreenBlockEntity root = resolveCanonicalController(controller);
         root.applySettings(text, colorRgb, mode, speedPercent, brightnessPercent, textScalePercent, screenOn, syncWithSpeaker, syncControllerPos);
      }
   }

   /**
    * Only the root's screenOn changes; an unchanged value skips the revision bump and update.
    */
   public static void applyPowerCommandForGroup(StageLedScreenBlockEntity controller, boolean screenOn) {
      Level level = controller.m_58904_();
      if (level != null && !level.f_46443_) {
         StageLedScreenBlockEntity root = resolveCanonicalController(controller);
         if (root.screenOn != screenOn) {
            root.screenOn = screenOn;
            root.syncCanonicalState();
         }

      }
   }

   /**
    * The root ignores the signal unless it is synced to exactly controllerPos; a change is pushed
    * out only when screenOn actually flips.
    */
   public static void applySpeakerSyncForGroup(StageLedScreenBlockEntity controller, BlockPos controllerPos, boolean speakerActive) {
      Level level = controller.m_58904_();
      if (level != null && !level.f_46443_) {
         StageLedScreenBlockEntity root = resolveCanonicalController(controller);
         if (root.applySpeakerSyncWithoutClientUpdate(controllerPos, speakerActive)) {
            root.syncCanonicalState();
         }

      }
   }

   /**
    * Lets a synced group follow a speaker to a new controllerPos; groups with sync off are left
    * alone.
    */
   public static void refreshSpeakerConnectionForGroup(StageLedScreenBlockEntity controller, BlockPos controllerPos, boolean speakerActive) {
      Level level = controller.m_58904_();
      if (level != null && !level.f_46443_) {
         StageLedScreenBlockEntity root = resolveCanonicalController(controller);
         if (root.isSyncWithSpeaker()) {
            root.refreshSpeakerConnection(controllerPos, speakerActive);
         }

      }
   }

   /**
    * Uses only the cached layout, never builds one. It falls back to the passed tile when no group
    * is cached, when m_46805_ reports the root position as false, or when the block entity there
    * is not a screen, so the edit still lands on some tile.
    */
   private static StageLedScreenBlockEntity resolveCanonicalController(StageLedScreenBlockEntity controller) {
      Level level = controller.m_58904_();
      if (level == null) {
         return controller;
      } else {
         StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = controller.getExistingGroupInfo();
         return groupInfo != null && level.m_46805_(groupInfo.rootPos()) && level.m_7702_(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root ? root : controller;
      }
   }

   /**
    * All inputs are normalised first so the equality check compares stored forms. If nothing
    * differs, no field is written and the revision stays the same, so sending identical settings
    * again costs no update.
    */
   private void applySettings(String text, int colorRgb, int mode, int speedPercent, int brightnessPercent, int textScalePercent, boolean screenOn, boolean syncWithSpeaker, @Nullable BlockPos syncControllerPos) {
      String nextText = sanitizeText(text);
      int nextColor = clampColor(colorRgb);
      int nextMode = clampMode(mode);
      int nextSpeed = clampSpeed(speedPercent);
      int nextBrightness = clampBrightness(brightnessPercent);
      int nextTextScale = clampTextScale(textScalePercent);
      BlockPos nextControllerPos = syncControllerPos == null ? null : syncControllerPos.m_7949_();
      // With sync on and a speaker block entity at the controller position, the speaker's isActive
      // wins over the requested value; otherwise the requested value is used.
      boolean nextScreenOn = this.resolveScreenOn(screenOn, syncWithSpeaker, nextControllerPos);
      if (!this.displayText.equals(nextText) || this.colorRgb != nextColor || this.mode != nextMode || this.speedPercent != nextSpeed || this.brightnessPercent != nextBrightness || this.textScalePercent != nextTextScale || this.screenOn != nextScreenOn || this.syncWithSpeaker != syncWithSpeaker || !Objects.equals(this.syncControllerPos, nextControllerPos)) {
         this.displayText = nextText;
         this.colorRgb = nextColor;
         this.mode = nextMode;
         this.speedPercent = nextSpeed;
         this.brightnessPercent = nextBrightness;
         this.textScalePercent = nextTextScale;
         this.syncWithSpeaker = syncWithSpeaker;
         this.syncControllerPos = nextControllerPos;
         this.screenOn = nextScreenOn;
         this.syncCanonicalState();
      }
   }

   /**
    * Returns true only when screenOn actually changed; the caller then runs syncCanonicalState, so
    * nothing is pushed out here.
    */
   private boolean applySpeakerSyncWithoutClientUpdate(BlockPos controllerPos, boolean speakerActive) {
      if (this.syncWithSpeaker && this.syncControllerPos != null && this.syncControllerPos.equals(controllerPos)) {
         if (this.screenOn != speakerActive) {
            this.screenOn = speakerActive;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Unlike applySpeakerSyncWithoutClientUpdate this adopts controllerPos as the new controller
    * even if another one was stored, then copies the speaker's state.
    */
   private void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
      if (this.syncWithSpeaker) {
         BlockPos targetControllerPos = controllerPos.m_7949_();
         if (!targetControllerPos.equals(this.syncControllerPos) || this.screenOn != speakerActive) {
            this.syncControllerPos = targetControllerPos;
            this.screenOn = speakerActive;
            this.syncCanonicalState();
         }
      }
   }

   private boolean resolveScreenOn(boolean fallback, boolean syncWithSpeaker, @Nullable BlockPos controllerPos) {
      if (syncWithSpeaker && controllerPos != null && this.f_58857_ != null) {
         // If the block entity at the controller position is not a StageBoxSpeakerBlockEntity, for
         // example because the speaker was removed, the requested value is kept.
         return this.f_58857_.m_7702_(controllerPos) instanceof StageBoxSpeakerBlockEntity speaker ? speaker.isActive() : fallback;
      } else {
         return fallback;
      }
   }

   /**
    * The revision must be bumped before the snapshot is taken in updateCachedGroupState, or the
    * cache would hold the old revision. m_6596_ runs next, then the cache snapshot, then m_7260_
    * with the unchanged state and flag 2.
    */
   private void syncCanonicalState() {
      this.configRevision = nextRevision(this.configRevision);
      this.m_6596_();
      if (this.f_58857_ != null) {
         updateCachedGroupState(this.f_58857_, this);
         this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
      }

   }

   /**
    * Only a root's snapshot is stored; for other tiles updateState finds no matching root and only
    * the version bump has an effect.
    */
   private void invalidateLocalRenderCache() {
      synchronized(GROUP_CACHES) {
         ++renderCacheVersion;
         if (this.f_58857_ != null) {
            StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(this.f_58857_);
            if (cache != null) {
               cache.updateState(this.f_58858_, this.getFacing(), this.snapshotGroupState());
            }

         }
      }
   }

   /**
    * Builds a full value copy of the settings; record equality then lets adoptGroupState and the
    * cache compare tiles field by field.
    */
   private StageLedScreenBlockEntity.LedGroupState snapshotGroupState() {
      return new StageLedScreenBlockEntity.LedGroupState(this.displayText, this.colorRgb, this.mode, this.speedPercent, this.brightnessPercent, this.textScalePercent, this.screenOn, this.syncWithSpeaker, this.syncControllerPos == null ? null : this.syncControllerPos.m_7949_(), this.configRevision);
   }

   /**
    * Overwrites every field, revision included, with a snapshot taken from a former group. Returns
    * false for null or an identical snapshot. Only when f_46443_ is false is the tile marked dirty
    * and m_7260_ called, so no update goes out while in the other role.
    */
   private boolean adoptGroupState(StageLedScreenBlockEntity.LedGroupState state) {
      if (state != null && !this.snapshotGroupState().equals(state)) {
         this.displayText = state.displayText();
         this.colorRgb = state.colorRgb();
         this.mode = state.mode();
         this.speedPercent = state.speedPercent();
         this.brightnessPercent = state.brightnessPercent();
         this.textScalePercent = state.textScalePercent();
         this.screenOn = state.screenOn();
         this.syncWithSpeaker = state.syncWithSpeaker();
         this.syncControllerPos = state.syncControllerPos() == null ? null : state.syncControllerPos().m_7949_();
         this.configRevision = state.configRevision();
         if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.m_6596_();
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Writes the root's new snapshot into the level cache under the lock and bumps the render
    * version, even if no cache exists yet.
    */
   private static void updateCachedGroupState(Level level, StageLedScreenBlockEntity root) {
      synchronized(GROUP_CACHES) {
         ++renderCacheVersion;
         StageLedScreenBlockEntity.LedGroupCache cache = GROUP_CACHES.get(level);
         if (cache != null) {
            cache.updateState(root.f_58858_, root.getFacing(), root.snapshotGroupState());
         }

      }
   }

   /**
    * Wraps Long.MAX_VALUE to 1 instead of overflowing to a negative number, so a revision that
    * started at 0 or more stays positive after its first bump.
    */
   private static long nextRevision(long revision) {
      return revision == Long.MAX_VALUE ? 1L : revision + 1L;
   }

   /**
    * Null and empty both give "". Line breaks become spaces so the text stays on one line, then
    * the result is cut to 256 chars; for example "A\r\nB" becomes "A  B".
    */
   public static String sanitizeText(@Nullable String text) {
      if (text != null && !text.isEmpty()) {
         String sanitized = text.replace('\n', ' ').replace('\r', ' ');
         return sanitized.length() > MAX_TEXT_LENGTH ? sanitized.substring(0, MAX_TEXT_LENGTH) : sanitized;
      } else {
         return "";
      }
   }

   /**
    * RAINBOW_COLOR passes through as-is; everything else keeps only its low 24 bits, so 0xFF00FF00
    * becomes 0x00FF00 and -1 becomes 0xFFFFFF.
    */
   public static int clampColor(int colorRgb) {
      return colorRgb == RAINBOW_COLOR ? colorRgb : colorRgb & 16777215;
   }

   /**
    * The bounds passed to Mth.m_14045_ are 0 and 11, the full range of mode ids.
    */
   public static int clampMode(int mode) {
      return Mth.m_14045_(mode, 0, MODE_COUNT - 1);
   }

   public static int clampSpeed(int speedPercent) {
      return Mth.m_14045_(speedPercent, MIN_SPEED, MAX_SPEED);
   }

   /**
    * The bounds passed to Mth.m_14045_ are 0 and 100, so a brightness of zero is allowed, unlike
    * speed, whose lower bound is MIN_SPEED.
    */
   public static int clampBrightness(int brightnessPercent) {
      return Mth.m_14045_(brightnessPercent, 0, 100);
   }

   public static int clampTextScale(int textScalePercent) {
      return Mth.m_14045_(textScalePercent, MIN_TEXT_SCALE, MAX_TEXT_SCALE);
   }

   /**
    * Walks the group from its root, turns each block into a tile with a column and row relative to
    * the root, and collects world bounds. If collectGroup returns nothing, the tile becomes a
    * one-block group rooted at itself so callers always get a usable layout.
    */
   private static StageLedScreenBlockEntity.LedScreenGroupInfo buildGroupInfo(Level level, BlockPos pos, Direction facing) {
      BlockPos rootPos = StageLedScreenBlock.findGroupRoot(level, pos, facing);
      List<BlockPos> group = StageLedScreenBlock.collectGroup(level, rootPos, facing);
      if (group.isEmpty()) {
         rootPos = pos.m_7949_();
         group = List.of(rootPos);
      }

      // complete is false while connected screens remain outside the walk; such groups are
      // returned but not cached by getOrCreate.
      boolean complete = !StageLedScreenBlock.hasUnvisitedConnectedScreens(level, group, facing);
      List<StageLedScreenBlockEntity.LedTile> tiles = new ArrayList(group.size());
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      int maxZ = Integer.MIN_VALUE;

      for (BlockPos tilePos : group) {
         tiles.add(new StageLedScreenBlockEntity.LedTile(StageLedScreenBlock.getModuleColumn(rootPos, tilePos, facing), StageLedScreenBlock.getModuleRow(rootPos, tilePos)));
         minX = Math.min(minX, tilePos.m_123341_());
         minY = Math.min(minY, tilePos.m_123342_());
         minZ = Math.min(minZ, tilePos.m_123343_());
         // The +1 on the max corner is needed because a block at x fills x..x+1; a single tile at
         // (3,4,5) yields the box (3,4,5)-(4,5,6).
         maxX = Math.max(maxX, tilePos.m_123341_() + 1);
         maxY = Math.max(maxY, tilePos.m_123342_() + 1);
         maxZ = Math.max(maxZ, tilePos.m_123343_() + 1);
      }

      StageLedScreenBlockEntity.LedGroupBounds bounds = resolveBounds(tiles);
      StageLedScreenBlockEntity.LedTextViewport viewport = resolveTextViewport(tiles, bounds);
      AABB renderBounds = (new AABB(minX, minY, minZ, maxX, maxY, maxZ)).m_82400_(0.35D);
      return new StageLedScreenBlockEntity.LedScreenGroupInfo(rootPos.m_7949_(), facing, List.copyOf(group), List.copyOf(tiles), bounds, viewport, renderBounds, bounds.width(), bounds.height(), group.size(), complete);
   }

   /**
    * Gives min and max column and row over all tiles. An empty list yields all zeros, which
    * width() and height() read as 1 by 1.
    */
   private static StageLedScreenBlockEntity.LedGroupBounds resolveBounds(List<StageLedScreenBlockEntity.LedTile> tiles) {
      int minColumn = 0;
      int maxColumn = 0;
      int minRow = 0;
      int maxRow = 0;
      if (!tiles.isEmpty()) {
         minColumn = Integer.MAX_VALUE;
         maxColumn = Integer.MIN_VALUE;
         minRow = Integer.MAX_VALUE;
         maxRow = Integer.MIN_VALUE;

         for(StageLedScreenBlockEntity.LedTile tile : tiles) {
            minColumn = Math.min(minColumn, tile.column());
            maxColumn = Math.max(maxColumn, tile.column());
            minRow = Math.min(minRow, tile.row());
            maxRow = Math.max(maxRow, tile.row());
         }
      }

      return new StageLedScreenBlockEntity.LedGroupBounds(minColumn, maxColumn, minRow, maxRow);
   }

   /**
    * Finds where the text is drawn in tile units: x is the left edge, y the vertical centre. A
    * full rectangle uses the whole area minus the margins; for a 3x2 rectangle at column 0, row 0
    * this gives x 0.08, y 1.0, width 2.84, height 1.84. Widths and heights never fall below 0.25.
    */
   private static StageLedScreenBlockEntity.LedTextViewport resolveTextViewport(List<StageLedScreenBlockEntity.LedTile> tiles, StageLedScreenBlockEntity.LedGroupBounds bounds) {
      if (tiles.isEmpty()) {
         return new StageLedScreenBlockEntity.LedTextViewport(TEXT_MARGIN, 0.5F, 0.84000003F, 0.84000003F);
      } else if (isFilledRectangle(tiles, bounds)) {
         return new StageLedScreenBlockEntity.LedTextViewport(bounds.minColumn() + TEXT_MARGIN, bounds.minRow() + bounds.height() * 0.5F, Math.max(0.25F, bounds.width() - 0.16F), Math.max(0.25F, bounds.height() - 0.16F));
      } else {
         Set<Long> occupied = tileSet(tiles);
         float verticalCenter = bounds.minRow() + bounds.height() * 0.5F;
         int bestStart = tiles.get(0).column();
         int bestLength = 1;
         int bestRow = tiles.get(0).row();
         // Starts at length 1 with the largest distance, so the first single-tile run found
         // replaces the first tile's defaults and later runs must be longer or nearer the centre.
         float bestDistance = Float.MAX_VALUE;

         for(int row = bounds.minRow(); row <= bounds.maxRow(); ++row) {
            int runStart = 0;
            int runLength = 0;

            // The loop goes one column past maxColumn as a sentinel that is never present, which
            // closes a run reaching the right edge; without it that run would never be scored.
            for(int column = bounds.minColumn(); column <= bounds.maxColumn() + 1; ++column) {
               boolean present = column <= bounds.maxColumn() && occupied.contains(tileKey(column, row));
               if (present) {
                  if (runLength == 0) {
                     runStart = column;
                  }

                  ++runLength;
               } else if (runLength > 0) {
                  float distance = Math.abs(row + 0.5F - verticalCenter);
                  // Strict comparisons keep the earliest row when two runs have equal length and
                  // equal distance.
                  if (runLength > bestLength || runLength == bestLength && distance < bestDistance) {
                     bestStart = runStart;
                     bestLength = runLength;
                     bestRow = row;
                     bestDistance = distance;
                  }

                  runLength = 0;
               }
            }
         }

         return new StageLedScreenBlockEntity.LedTextViewport(bestStart + TEXT_MARGIN, bestRow + 0.5F, Math.max(0.25F, bestLength - 0.16F), 0.84000003F);
      }
   }

   /**
    * The count check rejects most shapes cheaply; the cell scan is still needed because duplicate
    * tiles could match the count while leaving a hole.
    */
   private static boolean isFilledRectangle(List<StageLedScreenBlockEntity.LedTile> tiles, StageLedScreenBlockEntity.LedGroupBounds bounds) {
      if (tiles.size() != bounds.width() * bounds.height()) {
         return false;
      } else {
         Set<Long> occupied = tileSet(tiles);

         for(int row = bounds.minRow(); row <= bounds.maxRow(); ++row) {
            for(int column = bounds.minColumn(); column <= bounds.maxColumn(); ++column) {
               if (!occupied.contains(tileKey(column, row))) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   private static Set<Long> tileSet(List<StageLedScreenBlockEntity.LedTile> tiles) {
      Set<Long> occupied = new HashSet();

      for(StageLedScreenBlockEntity.LedTile tile : tiles) {
         occupied.add(tileKey(tile.column(), tile.row()));
      }

      return occupied;
   }

   /**
    * Packs column into the high 32 bits and row into the low 32. Shift binds tighter than &, and &
    * tighter than ^, so the row is masked first and a negative row cannot spill into the column
    * bits; column 1, row -1 gives 0x1FFFFFFFF.
    */
   private static long tileKey(int column, int row) {
      return ((long)column << 32) ^ row & 4294967295L;
   }

   /**
    * Delegates to createMenu so both entry points build the same menu.
    */
   public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
      return this.createMenu(containerId, inventory, player);
   }

   /**
    * Holds one level's layout data; every method runs under the GROUP_CACHES lock taken by the
    * outer class.
    */
   private static final class LedGroupCache {
      /**
       * Every tile of a complete group maps to the same LedScreenGroupInfo instance, which
       * invalidateAround relies on to deduplicate by identity.
       */
      private final Map<StageLedScreenBlockEntity.GroupPositionKey, StageLedScreenBlockEntity.LedScreenGroupInfo> byPosition;
      /**
       * Latest settings snapshot for each cached root, keyed by root position and facing.
       */
      private final Map<StageLedScreenBlockEntity.GroupPositionKey, StageLedScreenBlockEntity.LedGroupState> stateByRoot;
      /**
       * Snapshots from groups dropped by invalidateAround, stored under each former member's
       * position so whichever tile roots the rebuilt group can inherit them.
       */
      private final Map<StageLedScreenBlockEntity.GroupPositionKey, StageLedScreenBlockEntity.LedGroupState> pendingStateByPosition;
      private boolean loadedTopologyDirty;

      private LedGroupCache() {
         this.byPosition = new HashMap();
         this.stateByRoot = new HashMap();
         this.pendingStateByPosition = new HashMap();
      }

      private @Nullable StageLedScreenBlockEntity.LedScreenGroupInfo getExisting(BlockPos pos, Direction facing) {
         return this.byPosition.get(new StageLedScreenBlockEntity.GroupPositionKey(pos.m_7949_(), facing));
      }

      /**
       * A dirty flag first drops all resolved groups while keeping pending states. Positions that
       * fail isMatchingMain get null. A fresh layout first adopts any pending state for its root,
       * then is cached only if complete, so incomplete groups are rebuilt on every call until the
       * whole wall is reachable.
       */
      private @Nullable StageLedScreenBlockEntity.LedScreenGroupInfo getOrCreate(Level level, BlockPos pos, Direction facing) {
         if (this.loadedTopologyDirty) {
            this.clearResolvedTopology();
         }

         StageLedScreenBlockEntity.GroupPositionKey key = new StageLedScreenBlockEntity.GroupPositionKey(pos.m_7949_(), facing);
         StageLedScreenBlockEntity.LedScreenGroupInfo cached = this.byPosition.get(key);
         if (cached != null) {
            return cached;
         } else if (!StageLedScreenBlock.isMatchingMain(level, pos, facing)) {
            return null;
         } else {
            StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = StageLedScreenBlockEntity.buildGroupInfo(level, pos, facing);
            this.adoptPendingState(level, groupInfo);
            // Pending entries for this group's positions were already consumed by
            // adoptPendingState above, even when the group turns out incomplete.
            if (!groupInfo.complete()) {
               return groupInfo;
            } else {
               for(BlockPos groupPos : groupInfo.positions()) {
                  this.byPosition.put(new StageLedScreenBlockEntity.GroupPositionKey(groupPos.m_7949_(), facing), groupInfo);
               }

               if (level.m_7702_(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
                  this.stateByRoot.put(new StageLedScreenBlockEntity.GroupPositionKey(groupInfo.rootPos(), facing), root.snapshotGroupState());
               }

               return groupInfo;
            }
         }
      }

      /**
       * Ignores calls from tiles that are not the root of their cached group, so a non-root tile
       * never overwrites the group's snapshot.
       */
      private void updateState(BlockPos rootPos, Direction facing, StageLedScreenBlockEntity.LedGroupState state) {
         StageLedScreenBlockEntity.GroupPositionKey rootKey = new StageLedScreenBlockEntity.GroupPositionKey(rootPos.m_7949_(), facing);
         StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = this.byPosition.get(rootKey);
         if (groupInfo != null && groupInfo.isRoot(rootPos)) {
            this.stateByRoot.put(rootKey, state);
         }

      }

      /**
       * Drops pending states too, so settings of broken groups are lost after a full reset.
       */
      private void clearTopology() {
         this.clearResolvedTopology();
         this.pendingStateByPosition.clear();
      }

      private void clearResolvedTopology() {
         this.byPosition.clear();
         this.stateByRoot.clear();
         this.loadedTopologyDirty = false;
      }

      private void markLoadedTopologyDirty() {
         this.loadedTopologyDirty = true;
      }

      /**
       * Checks the changed block, both horizontal neighbours in the screen plane and the blocks
       * above and below. The identity set makes a group hit through several of these positions
       * processed only once.
       */
      private void invalidateAround(Level level, BlockPos changedPos, Direction facing) {
         Direction side = StageLedScreenBlock.getHorizontalDirection(facing);
         Set<StageLedScreenBlockEntity.LedScreenGroupInfo> affected = Collections.newSetFromMap(new IdentityHashMap());
         this.collectAffected(affected, changedPos, facing);
         this.collectAffected(affected, changedPos.m_121945_(side), facing);
         this.collectAffected(affected, changedPos.m_121945_(side.m_122424_()), facing);
         this.collectAffected(affected, changedPos.m_7494_(), facing);
         this.collectAffected(affected, changedPos.m_7495_(), facing);

         for(StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo : affected) {
            StageLedScreenBlockEntity.GroupPositionKey rootKey = new StageLedScreenBlockEntity.GroupPositionKey(groupInfo.rootPos(), groupInfo.facing());
            // Prefers the cached snapshot; if none is cached, reads the live root when m_46805_
            // reports its position as true, so state still carries over.
            StageLedScreenBlockEntity.LedGroupState state = this.stateByRoot.get(rootKey);
            if (state == null && level.m_46805_(groupInfo.rootPos()) && level.m_7702_(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
               state = root.snapshotGroupState();
            }

            if (state != null) {
               // The same snapshot is stored under every former member's position because any of
               // them may become root of a rebuilt group.
               for(BlockPos groupPos : groupInfo.positions()) {
                  this.pendingStateByPosition.put(new StageLedScreenBlockEntity.GroupPositionKey(groupPos.m_7949_(), groupInfo.facing()), state);
               }
            }

            for(BlockPos groupPos : groupInfo.positions()) {
               this.byPosition.remove(new StageLedScreenBlockEntity.GroupPositionKey(groupPos, groupInfo.facing()));
            }

            this.stateByRoot.remove(rootKey);
         }

      }

      private void collectAffected(Set<StageLedScreenBlockEntity.LedScreenGroupInfo> affected, BlockPos pos, Direction facing) {
         StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = this.byPosition.get(new StageLedScreenBlockEntity.GroupPositionKey(pos.m_7949_(), facing));
         if (groupInfo != null) {
            affected.add(groupInfo);
         }

      }

      /**
       * Looks only at the new root's position, then clears pending entries for all members so
       * older snapshots cannot be applied later by another lookup.
       */
      private void adoptPendingState(Level level, StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo) {
         StageLedScreenBlockEntity.GroupPositionKey rootKey = new StageLedScreenBlockEntity.GroupPositionKey(groupInfo.rootPos(), groupInfo.facing());
         StageLedScreenBlockEntity.LedGroupState pending = this.pendingStateByPosition.get(rootKey);
         if (pending != null && level.m_46805_(groupInfo.rootPos()) && level.m_7702_(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
            root.adoptGroupState(pending);
         }

         for(BlockPos groupPos : groupInfo.positions()) {
            this.pendingStateByPosition.remove(new StageLedScreenBlockEntity.GroupPositionKey(groupPos, groupInfo.facing()));
         }

      }
   }

   /**
    * Facing is part of the key, so tiles at one position facing different ways never share a cache
    * entry.
    */
   private static record GroupPositionKey(BlockPos pos, Direction facing) {
   }

   public static record LedTile(int column, int row) {
   }

   /**
    * Bounds are inclusive; min column -1 and max column 2 give a width of 4.
    */
   public static record LedGroupBounds(int minColumn, int maxColumn, int minRow, int maxRow) {
      public int width() {
         return this.maxColumn - this.minColumn + 1;
      }

      public int height() {
         return this.maxRow - this.minRow + 1;
      }
   }

   public static record LedTextViewport(float x, float y, float width, float height) {
   }

   /**
    * Equality covers configRevision too, so adoptGroupState rewrites a tile whose settings match
    * but whose revision differs.
    */
   public static record LedGroupState(String displayText, int colorRgb, int mode, int speedPercent, int brightnessPercent, int textScalePercent, boolean screenOn, boolean syncWithSpeaker, @Nullable BlockPos syncControllerPos, long configRevision) {
   }

   /**
    * widthBlocks and heightBlocks repeat bounds.width() and bounds.height(); groupSize is the
    * number of member positions.
    */
   public static record LedScreenGroupInfo(BlockPos rootPos, Direction facing, List<BlockPos> positions, List<StageLedScreenBlockEntity.LedTile> tiles, StageLedScreenBlockEntity.LedGroupBounds bounds, StageLedScreenBlockEntity.LedTextViewport textViewport, AABB renderBounds, int widthBlocks, int heightBlocks, int groupSize, boolean complete) {
      public boolean isRoot(BlockPos pos) {
         return this.rootPos.equals(pos);
      }
   }
}
