/*
 * Registers the mod's blocks, items, block entity types, menu types, particle types and creative
 * tab through six DeferredRegister instances, and wires the event handlers that drive its
 * per-level background work. Static fields initialize in textual order, so the registers and the
 * two speaker-wire maps must stay declared above every field that registers through them. The
 * constructor attaches the registers to the mod event bus and subscribes the instance to the Forge
 * bus. There, level ticks drain pending work of the pixel, speaker and lighting systems, chunk
 * loads re-queue lighting, level unloads clear per-level state, and sneak-using a fixture opens an
 * editor.
 */
package com.example.stagebox;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.DjControllerPartBlock;
import com.example.stagebox.block.DjControllerVariant;
import com.example.stagebox.block.FloodlightLightBlock;
import com.example.stagebox.block.GroupSwitchBlock;
import com.example.stagebox.block.LineArraySpeakerBlock;
import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.StageDecorBlock;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLedScreenPartBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.StageTrussBlock;
import com.example.stagebox.block.StageTrussCornerBlock;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.FloodlightLightBlockEntity;
import com.example.stagebox.block.entity.GroupSwitchBlockEntity;
import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.floodlight.StageFloodlightLighting;
import com.example.stagebox.light.StageBoxEmitterLighting;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.GroupSwitchMenu;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.network.FixtureEditorPackets;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * Entry class that Forge constructs for the id in MODID. The instance holds no fields of its own;
 * everything it touches is a static registry handle or a static helper of another class.
 */
@Mod(StageBox.MODID)
public class StageBox {
    /**
     * Must stay equal to the "stagebox" literal given to each DeferredRegister below, because id()
     * builds resource locations from this constant; changing only one side would spread the mod's
     * names across two namespaces.
     */
    public static final String MODID = "stagebox";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed listing order for the sixteen wire colours, used by both creative-tab fillers;
     * iterating SPEAKER_WIRE_ITEMS directly would follow DyeColor declaration order instead. Every
     * colour listed here must also have a registerSpeakerWire call below, otherwise
     * SPEAKER_WIRE_ITEMS.get(color) returns null in the fillers and the following .get() throws.
     */
    public static final DyeColor[] SPEAKER_WIRE_COLOR_ORDER = new DyeColor[]{DyeColor.BLACK, DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW, DyeColor.WHITE, DyeColor.ORANGE, DyeColor.PINK, DyeColor.PURPLE, DyeColor.CYAN, DyeColor.LIME, DyeColor.LIGHT_BLUE, DyeColor.MAGENTA, DyeColor.GRAY, DyeColor.LIGHT_GRAY, DyeColor.BROWN};
    /**
     * Filled as a side effect of registerSpeakerWire while the wire fields initialize. It must be
     * declared above BLACK_SPEAKER_WIRE, because a static field declared later would still be null
     * when the first put runs and class initialization would fail.
     */
    public static final Map<DyeColor, RegistryObject<Block>> SPEAKER_WIRES = new EnumMap<DyeColor, RegistryObject<Block>>(DyeColor.class);
    /**
     * Wire item handles keyed by colour under the same keys as SPEAKER_WIRES; the wire items have
     * no named fields, so the tab fillers reach them only through this map.
     */
    public static final Map<DyeColor, RegistryObject<Item>> SPEAKER_WIRE_ITEMS = new EnumMap<DyeColor, RegistryObject<Item>>(DyeColor.class);
    /**
     * Entries added here are held until the constructor attaches the register to the mod bus; each
     * supplier runs only when Forge fires the matching registry event, so a RegistryObject.get()
     * inside a supplier is not evaluated during class initialization.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "stagebox");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "stagebox");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "stagebox");
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "stagebox");
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "stagebox");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "stagebox");
    /**
     * The state function given to m_60953_ reads ACTIVE: 8 while it is true, 0 otherwise. The part
     * block on the next line gets no such function, no item and no block entity type in this
     * class.
     */
    public static final RegistryObject<Block> STAGEBOX_SPEAKER = BLOCKS.register("stagebox_speaker", () -> new StageBoxSpeakerBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(2.0f, 6.0f).m_60955_().m_60953_(state -> state.m_61143_(StageBoxSpeakerBlock.ACTIVE) ? 8 : 0).m_60918_(SoundType.f_56736_)));
    public static final RegistryObject<Block> STAGEBOX_SPEAKER_PART = BLOCKS.register("stagebox_speaker_part", () -> new StageBoxSpeakerPartBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(2.0f, 6.0f).m_60955_().m_60918_(SoundType.f_56736_)));
    /**
     * Laser and disco ball are both StageLightBlock, told apart only by their StageLightType and
     * by this function (10 when ACTIVE versus 8 for the disco ball); they share the single block
     * entity type registered as STAGE_LIGHT_BLOCK_ENTITY.
     */
    public static final RegistryObject<Block> STAGE_LASER_LIGHT = BLOCKS.register("stage_laser_light", () -> new StageLightBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(1.5f, 4.0f).m_60955_().m_60953_(state -> {
        if (state.m_61143_(StageLightBlock.ACTIVE).booleanValue()) {
            return 10;
        }
        return 0;
    }).m_60918_(SoundType.f_56743_), StageLightType.LASER));
    public static final RegistryObject<Block> DISCO_BALL_LIGHT = BLOCKS.register("disco_ball_light", () -> new StageLightBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.5f, 4.0f).m_60955_().m_60953_(state -> {
        if (state.m_61143_(StageLightBlock.ACTIVE).booleanValue()) {
            return 8;
        }
        return 0;
    }).m_60918_(SoundType.f_56743_), StageLightType.DISCO_BALL));
    /**
     * The function given to m_60953_ here ignores the state and yields 2, so the screen's value
     * does not follow any property, unlike the ACTIVE-driven fixtures.
     */
    public static final RegistryObject<Block> STAGE_LED_SCREEN = BLOCKS.register("stage_led_screen", () -> new StageLedScreenBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(1.8f, 6.0f).m_60955_().m_60953_(state -> 2).m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> STAGE_LED_SCREEN_PART = BLOCKS.register("stage_led_screen_part", () -> new StageLedScreenPartBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(1.8f, 6.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> PIXEL_LIGHT = BLOCKS.register("pixel_light", () -> new PixelLightBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.8f, 3.0f).m_60955_().m_60918_(SoundType.f_56744_)));
    /**
     * Same ACTIVE pattern as the speaker: 8 when ACTIVE is true, otherwise 0.
     */
    public static final RegistryObject<Block> TRACKING_SPOTLIGHT = BLOCKS.register("tracking_spotlight", () -> new TrackingSpotlightBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60953_(state -> {
        if (state.m_61143_(TrackingSpotlightBlock.ACTIVE).booleanValue()) {
            return 8;
        }
        return 0;
    }).m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> SMOKE_MACHINE = BLOCKS.register("smoke_machine", () -> new SmokeMachineBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    /**
     * Each call registers both the wire block and its item under the same id and records both in
     * the colour maps. These lines set the registration order only; tab order comes from
     * SPEAKER_WIRE_COLOR_ORDER.
     */
    public static final RegistryObject<Block> BLACK_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.BLACK);
    public static final RegistryObject<Block> RED_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.RED);
    public static final RegistryObject<Block> BLUE_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.BLUE);
    public static final RegistryObject<Block> GREEN_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.GREEN);
    public static final RegistryObject<Block> YELLOW_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.YELLOW);
    public static final RegistryObject<Block> WHITE_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.WHITE);
    public static final RegistryObject<Block> ORANGE_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.ORANGE);
    public static final RegistryObject<Block> PINK_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.PINK);
    public static final RegistryObject<Block> PURPLE_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.PURPLE);
    public static final RegistryObject<Block> CYAN_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.CYAN);
    public static final RegistryObject<Block> LIME_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.LIME);
    public static final RegistryObject<Block> LIGHT_BLUE_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.LIGHT_BLUE);
    public static final RegistryObject<Block> MAGENTA_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.MAGENTA);
    public static final RegistryObject<Block> GRAY_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.GRAY);
    public static final RegistryObject<Block> LIGHT_GRAY_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.LIGHT_GRAY);
    public static final RegistryObject<Block> BROWN_SPEAKER_WIRE = StageBox.registerSpeakerWire(DyeColor.BROWN);
    public static final RegistryObject<Block> SPARK_FOUNTAIN = BLOCKS.register("spark_fountain", () -> new SparkFountainBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    /**
     * Each variant's registry id comes from variant.getRegistryId(), and its item reuses that id.
     * Adding a variant means touching this block, DJ_CONTROLLER_BLOCKS, the item fields,
     * DJ_CONTROLLER_ITEMS and the valid-block array of DJ_CONTROLLER_BLOCK_ENTITY; the last is
     * spelled out by hand rather than built from the list.
     */
    public static final RegistryObject<Block> DJ_CONTROLLER = StageBox.registerDjControllerBlock(DjControllerVariant.ORIGINAL);
    public static final RegistryObject<Block> DJ_CONTROLLER_BLUE = StageBox.registerDjControllerBlock(DjControllerVariant.BLUE);
    public static final RegistryObject<Block> DJ_CONTROLLER_CYAN = StageBox.registerDjControllerBlock(DjControllerVariant.CYAN);
    public static final RegistryObject<Block> DJ_CONTROLLER_GREEN = StageBox.registerDjControllerBlock(DjControllerVariant.GREEN);
    public static final RegistryObject<Block> DJ_CONTROLLER_ORANGE = StageBox.registerDjControllerBlock(DjControllerVariant.ORANGE);
    public static final RegistryObject<Block> DJ_CONTROLLER_PINK = StageBox.registerDjControllerBlock(DjControllerVariant.PINK);
    public static final RegistryObject<Block> DJ_CONTROLLER_PURPLE = StageBox.registerDjControllerBlock(DjControllerVariant.PURPLE);
    public static final RegistryObject<Block> DJ_CONTROLLER_RED = StageBox.registerDjControllerBlock(DjControllerVariant.RED);
    public static final RegistryObject<Block> DJ_CONTROLLER_WHITE = StageBox.registerDjControllerBlock(DjControllerVariant.WHITE);
    public static final RegistryObject<Block> DJ_CONTROLLER_YELLOW = StageBox.registerDjControllerBlock(DjControllerVariant.YELLOW);
    /**
     * Same variant order as DJ_CONTROLLER_ITEMS, so index i in both lists refers to the same
     * variant.
     */
    public static final List<RegistryObject<Block>> DJ_CONTROLLER_BLOCKS = List.of(DJ_CONTROLLER, DJ_CONTROLLER_BLUE, DJ_CONTROLLER_CYAN, DJ_CONTROLLER_GREEN, DJ_CONTROLLER_ORANGE, DJ_CONTROLLER_PINK, DJ_CONTROLLER_PURPLE, DJ_CONTROLLER_RED, DJ_CONTROLLER_WHITE, DJ_CONTROLLER_YELLOW);
    public static final RegistryObject<Block> DJ_CONTROLLER_PART = BLOCKS.register("dj_controller_part", () -> new DjControllerPartBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> GROUP_SWITCH = BLOCKS.register("group_switch", () -> new GroupSwitchBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> LINE_ARRAY_SPEAKER = BLOCKS.register("line_array_speaker", () -> new LineArraySpeakerBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    /**
     * The base floodlight goes through deviceBlock with the single-argument StageFloodlightBlock
     * constructor, while the three larger tiers pass an explicit Tier. All four are valid blocks
     * for STAGE_FLOODLIGHT_BLOCK_ENTITY, and onFixtureUse matches all four through an instanceof
     * test.
     */
    public static final RegistryObject<Block> STAGE_FLOODLIGHT = StageBox.deviceBlock("stage_floodlight", StageFloodlightBlock::new);
    public static final RegistryObject<Block> STAGE_FLOODLIGHT_LARGE = StageBox.floodlight("stage_floodlight_large", StageFloodlightBlock.Tier.LARGE);
    public static final RegistryObject<Block> STAGE_FLOODLIGHT_XL = StageBox.floodlight("stage_floodlight_xl", StageFloodlightBlock.Tier.XL);
    public static final RegistryObject<Block> STAGE_FLOODLIGHT_MEGA = StageBox.floodlight("stage_floodlight_mega", StageFloodlightBlock.Tier.MEGA);
    // Invisible light source placed by floodlights; no mob may spawn on it
    public static final RegistryObject<Block> FLOODLIGHT_LIGHT = BLOCKS.register("floodlight_light", () -> new FloodlightLightBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_().m_280170_().m_280574_().m_246721_().m_60922_((state, level, pos, type) -> false).m_222994_().m_60953_(state -> 12).m_278166_(PushReaction.DESTROY)));
    /**
     * Decor pieces all share StageDecorBlock and differ only by Kind; the two truss blocks are the
     * exception, because they need their own classes and go through deviceBlock.
     */
    public static final RegistryObject<Block> ARRAY_RIG_BAR = StageBox.decor("array_rig_bar", StageDecorBlock.Kind.ARRAY_RIG_BAR);
    public static final RegistryObject<Block> RIGGING_CHAIN = StageBox.decor("rigging_chain", StageDecorBlock.Kind.RIGGING_CHAIN);
    public static final RegistryObject<Block> RIGGING_SHACKLE = StageBox.decor("rigging_shackle", StageDecorBlock.Kind.RIGGING_SHACKLE);
    public static final RegistryObject<Block> STAGE_TRUSS = StageBox.deviceBlock("stage_truss", StageTrussBlock::new);
    public static final RegistryObject<Block> STAGE_TRUSS_CORNER = StageBox.deviceBlock("stage_truss_corner", StageTrussCornerBlock::new);
    public static final RegistryObject<Block> TRUSS_BASE_PLATE = StageBox.decor("truss_base_plate", StageDecorBlock.Kind.TRUSS_BASE_PLATE);
    public static final RegistryObject<Block> STAGE_DECK = StageBox.decor("stage_deck", StageDecorBlock.Kind.STAGE_DECK);
    public static final RegistryObject<Block> STAGE_STEPS = StageBox.decor("stage_steps", StageDecorBlock.Kind.STAGE_STEPS);
    public static final RegistryObject<Block> STAGE_CABLE_GUARD = StageBox.decor("stage_cable_guard", StageDecorBlock.Kind.STAGE_CABLE_GUARD);
    public static final RegistryObject<Block> STAGE_FLIGHT_CASE = StageBox.decor("stage_flight_case", StageDecorBlock.Kind.STAGE_FLIGHT_CASE);
    /**
     * The BlockItem suppliers call the block handle's get() only when the item registry is
     * populated, which Forge does after blocks, so the block instance exists by then.
     */
    public static final RegistryObject<Item> STAGEBOX_SPEAKER_ITEM = ITEMS.register("stagebox_speaker", () -> new BlockItem(STAGEBOX_SPEAKER.get(), new Item.Properties()));
    public static final RegistryObject<Item> STAGE_LASER_LIGHT_ITEM = ITEMS.register("stage_laser_light", () -> new BlockItem(STAGE_LASER_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> DISCO_BALL_LIGHT_ITEM = ITEMS.register("disco_ball_light", () -> new BlockItem(DISCO_BALL_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> STAGE_LED_SCREEN_ITEM = ITEMS.register("stage_led_screen", () -> new BlockItem(STAGE_LED_SCREEN.get(), new Item.Properties()));
    public static final RegistryObject<Item> PIXEL_LIGHT_ITEM = ITEMS.register("pixel_light", () -> new BlockItem(PIXEL_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> TRACKING_SPOTLIGHT_ITEM = ITEMS.register("tracking_spotlight", () -> new BlockItem(TRACKING_SPOTLIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> SMOKE_MACHINE_ITEM = ITEMS.register("smoke_machine", () -> new BlockItem(SMOKE_MACHINE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SPARK_FOUNTAIN_ITEM = ITEMS.register("spark_fountain", () -> new BlockItem(SPARK_FOUNTAIN.get(), new Item.Properties()));
    /**
     * Each DJ item is registered under the same id as its block, taken from the variant, and wraps
     * the matching handle passed in.
     */
    public static final RegistryObject<Item> DJ_CONTROLLER_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.ORIGINAL, DJ_CONTROLLER);
    public static final RegistryObject<Item> DJ_CONTROLLER_BLUE_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.BLUE, DJ_CONTROLLER_BLUE);
    public static final RegistryObject<Item> DJ_CONTROLLER_CYAN_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.CYAN, DJ_CONTROLLER_CYAN);
    public static final RegistryObject<Item> DJ_CONTROLLER_GREEN_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.GREEN, DJ_CONTROLLER_GREEN);
    public static final RegistryObject<Item> DJ_CONTROLLER_ORANGE_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.ORANGE, DJ_CONTROLLER_ORANGE);
    public static final RegistryObject<Item> DJ_CONTROLLER_PINK_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.PINK, DJ_CONTROLLER_PINK);
    public static final RegistryObject<Item> DJ_CONTROLLER_PURPLE_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.PURPLE, DJ_CONTROLLER_PURPLE);
    public static final RegistryObject<Item> DJ_CONTROLLER_RED_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.RED, DJ_CONTROLLER_RED);
    public static final RegistryObject<Item> DJ_CONTROLLER_WHITE_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.WHITE, DJ_CONTROLLER_WHITE);
    public static final RegistryObject<Item> DJ_CONTROLLER_YELLOW_ITEM = StageBox.registerDjControllerItem(DjControllerVariant.YELLOW, DJ_CONTROLLER_YELLOW);
    public static final List<RegistryObject<Item>> DJ_CONTROLLER_ITEMS = List.of(DJ_CONTROLLER_ITEM, DJ_CONTROLLER_BLUE_ITEM, DJ_CONTROLLER_CYAN_ITEM, DJ_CONTROLLER_GREEN_ITEM, DJ_CONTROLLER_ORANGE_ITEM, DJ_CONTROLLER_PINK_ITEM, DJ_CONTROLLER_PURPLE_ITEM, DJ_CONTROLLER_RED_ITEM, DJ_CONTROLLER_WHITE_ITEM, DJ_CONTROLLER_YELLOW_ITEM);
    /**
     * From here on, items go through blockItem, so the id string must be repeated by hand to match
     * the block's id.
     */
    public static final RegistryObject<Item> GROUP_SWITCH_ITEM = StageBox.blockItem("group_switch", GROUP_SWITCH);
    public static final RegistryObject<Item> LINE_ARRAY_SPEAKER_ITEM = StageBox.blockItem("line_array_speaker", LINE_ARRAY_SPEAKER);
    public static final RegistryObject<Item> STAGE_FLOODLIGHT_ITEM = StageBox.blockItem("stage_floodlight", STAGE_FLOODLIGHT);
    public static final RegistryObject<Item> STAGE_FLOODLIGHT_LARGE_ITEM = StageBox.blockItem("stage_floodlight_large", STAGE_FLOODLIGHT_LARGE);
    public static final RegistryObject<Item> STAGE_FLOODLIGHT_XL_ITEM = StageBox.blockItem("stage_floodlight_xl", STAGE_FLOODLIGHT_XL);
    public static final RegistryObject<Item> STAGE_FLOODLIGHT_MEGA_ITEM = StageBox.blockItem("stage_floodlight_mega", STAGE_FLOODLIGHT_MEGA);
    /**
     * Registers the decor items inline, so list order is both their registration order and their
     * order in both creative tabs. The list also holds the two truss items, and none of these
     * items has a field of its own.
     */
    public static final List<RegistryObject<Item>> STAGE_DECOR_ITEMS = List.of(StageBox.blockItem("array_rig_bar", ARRAY_RIG_BAR), StageBox.blockItem("rigging_chain", RIGGING_CHAIN), StageBox.blockItem("rigging_shackle", RIGGING_SHACKLE), StageBox.blockItem("stage_truss", STAGE_TRUSS), StageBox.blockItem("stage_truss_corner", STAGE_TRUSS_CORNER), StageBox.blockItem("truss_base_plate", TRUSS_BASE_PLATE), StageBox.blockItem("stage_deck", STAGE_DECK), StageBox.blockItem("stage_steps", STAGE_STEPS), StageBox.blockItem("stage_cable_guard", STAGE_CABLE_GUARD), StageBox.blockItem("stage_flight_case", STAGE_FLIGHT_CASE));
    /**
     * Each builder names the blocks its block entity may attach to. The arrays resolve block
     * handles inside the supplier, which works only because block entity types are populated after
     * blocks.
     */
    public static final RegistryObject<BlockEntityType<StageBoxSpeakerBlockEntity>> STAGEBOX_SPEAKER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("stagebox_speaker", () -> BlockEntityType.Builder.m_155273_(StageBoxSpeakerBlockEntity::new, new Block[]{STAGEBOX_SPEAKER.get()}).m_58966_(null));
    /**
     * One type serves both StageLightBlock instances, so any new StageLightBlock needs adding to
     * this array.
     */
    public static final RegistryObject<BlockEntityType<StageLightBlockEntity>> STAGE_LIGHT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("stage_light", () -> BlockEntityType.Builder.m_155273_(StageLightBlockEntity::new, new Block[]{STAGE_LASER_LIGHT.get(), DISCO_BALL_LIGHT.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<StageLedScreenBlockEntity>> STAGE_LED_SCREEN_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("stage_led_screen", () -> BlockEntityType.Builder.m_155273_(StageLedScreenBlockEntity::new, new Block[]{STAGE_LED_SCREEN.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<PixelLightBlockEntity>> PIXEL_LIGHT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("pixel_light", () -> BlockEntityType.Builder.m_155273_(PixelLightBlockEntity::new, new Block[]{PIXEL_LIGHT.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TrackingSpotlightBlockEntity>> TRACKING_SPOTLIGHT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("tracking_spotlight", () -> BlockEntityType.Builder.m_155273_(TrackingSpotlightBlockEntity::new, new Block[]{TRACKING_SPOTLIGHT.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<SmokeMachineBlockEntity>> SMOKE_MACHINE_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("smoke_machine", () -> BlockEntityType.Builder.m_155273_(SmokeMachineBlockEntity::new, new Block[]{SMOKE_MACHINE.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<SparkFountainBlockEntity>> SPARK_FOUNTAIN_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("spark_fountain", () -> BlockEntityType.Builder.m_155273_(SparkFountainBlockEntity::new, new Block[]{SPARK_FOUNTAIN.get()}).m_58966_(null));
    /**
     * All ten DJ controller variants share one block entity type; this array must stay in step
     * with DJ_CONTROLLER_BLOCKS.
     */
    public static final RegistryObject<BlockEntityType<DjControllerBlockEntity>> DJ_CONTROLLER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("dj_controller", () -> BlockEntityType.Builder.m_155273_(DjControllerBlockEntity::new, new Block[]{DJ_CONTROLLER.get(), DJ_CONTROLLER_BLUE.get(), DJ_CONTROLLER_CYAN.get(), DJ_CONTROLLER_GREEN.get(), DJ_CONTROLLER_ORANGE.get(), DJ_CONTROLLER_PINK.get(), DJ_CONTROLLER_PURPLE.get(), DJ_CONTROLLER_RED.get(), DJ_CONTROLLER_WHITE.get(), DJ_CONTROLLER_YELLOW.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<GroupSwitchBlockEntity>> GROUP_SWITCH_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("group_switch", () -> BlockEntityType.Builder.m_155273_(GroupSwitchBlockEntity::new, new Block[]{GROUP_SWITCH.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<LineArraySpeakerBlockEntity>> LINE_ARRAY_SPEAKER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("line_array_speaker", () -> BlockEntityType.Builder.m_155273_(LineArraySpeakerBlockEntity::new, new Block[]{LINE_ARRAY_SPEAKER.get()}).m_58966_(null));
    /**
     * Covers all four floodlight tiers with one StageFloodlightBlockEntity type.
     */
    public static final RegistryObject<BlockEntityType<StageFloodlightBlockEntity>> STAGE_FLOODLIGHT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("stage_floodlight", () -> BlockEntityType.Builder.m_155273_(StageFloodlightBlockEntity::new, new Block[]{STAGE_FLOODLIGHT.get(), STAGE_FLOODLIGHT_LARGE.get(), STAGE_FLOODLIGHT_XL.get(), STAGE_FLOODLIGHT_MEGA.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FloodlightLightBlockEntity>> FLOODLIGHT_LIGHT_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("floodlight_light", () -> BlockEntityType.Builder.m_155273_(FloodlightLightBlockEntity::new, new Block[]{FLOODLIGHT_LIGHT.get()}).m_58966_(null));
    /**
     * Both particle types are plain SimpleParticleType entries with no extra options payload.
     */
    public static final RegistryObject<SimpleParticleType> STAGEBOX_SMOKE_PARTICLE = PARTICLE_TYPES.register("stagebox_smoke", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SPARK_PARTICLE = PARTICLE_TYPES.register("spark_particle", () -> new SimpleParticleType(false));
    /**
     * IForgeMenuType.create wraps a factory that also receives the buffer the server writes when
     * it opens the menu, so these three menu constructors get that extra data on the client.
     */
    public static final RegistryObject<MenuType<StageBoxSpeakerMenu>> STAGEBOX_SPEAKER_MENU = MENU_TYPES.register("stagebox_speaker", () -> IForgeMenuType.create(StageBoxSpeakerMenu::new));
    public static final RegistryObject<MenuType<StageLedScreenMenu>> STAGE_LED_SCREEN_MENU = MENU_TYPES.register("stage_led_screen", () -> IForgeMenuType.create(StageLedScreenMenu::new));
    public static final RegistryObject<MenuType<GroupSwitchMenu>> GROUP_SWITCH_MENU = MENU_TYPES.register("group_switch", () -> IForgeMenuType.create(GroupSwitchMenu::new));
    /**
     * The tab is placed after the tab keyed f_256788_ and takes its icon from the speaker item's
     * m_7968_ result. Its contents lambda lists fixtures, floodlights, decor, DJ controllers, then
     * wires; addCreative repeats the same sequence and should be kept in step with it.
     */
    public static final RegistryObject<CreativeModeTab> STAGEBOX_TAB = CREATIVE_MODE_TABS.register("stagebox_tab", () -> CreativeModeTab.builder().withTabsBefore(new ResourceKey[]{CreativeModeTabs.f_256788_}).m_257737_(() -> STAGEBOX_SPEAKER_ITEM.get().m_7968_()).m_257501_((parameters, output) -> {
        output.m_246326_(STAGEBOX_SPEAKER_ITEM.get());
        output.m_246326_(STAGE_LASER_LIGHT_ITEM.get());
        output.m_246326_(DISCO_BALL_LIGHT_ITEM.get());
        output.m_246326_(STAGE_LED_SCREEN_ITEM.get());
        output.m_246326_(PIXEL_LIGHT_ITEM.get());
        output.m_246326_(TRACKING_SPOTLIGHT_ITEM.get());
        output.m_246326_(SMOKE_MACHINE_ITEM.get());
        output.m_246326_(SPARK_FOUNTAIN_ITEM.get());
        output.m_246326_(GROUP_SWITCH_ITEM.get());
        output.m_246326_(LINE_ARRAY_SPEAKER_ITEM.get());
        output.m_246326_(STAGE_FLOODLIGHT_ITEM.get());
        output.m_246326_(STAGE_FLOODLIGHT_LARGE_ITEM.get());
        output.m_246326_(STAGE_FLOODLIGHT_XL_ITEM.get());
        output.m_246326_(STAGE_FLOODLIGHT_MEGA_ITEM.get());
        // Decor follows STAGE_DECOR_ITEMS order, which matches the order those items were
        // registered.
        STAGE_DECOR_ITEMS.forEach(item -> output.m_246326_(item.get()));
        for (RegistryObject<Item> djControllerItem : DJ_CONTROLLER_ITEMS) {
            output.m_246326_(djControllerItem.get());
        }
        // Wires are listed by SPEAKER_WIRE_COLOR_ORDER and looked up in the map, because they have
        // no named item fields.
        for (DyeColor color : SPEAKER_WIRE_COLOR_ORDER) {
            output.m_246326_(SPEAKER_WIRE_ITEMS.get(color).get());
        }
    }).m_257652_());

    /**
     * Runs once when Forge loads the mod. Every register must be attached here, during
     * construction, so it is on the mod bus before Forge fires the registry events that run the
     * suppliers above.
     */
    public StageBox(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();
        modEventBus.addListener(this::commonSetup);
        // Network setup runs before the registers are attached; StageBoxNetwork itself is not part
        // of this class.
        StageBoxNetwork.register();
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // Registering the instance makes its @SubscribeEvent methods receive Forge bus events.
        // commonSetup and addCreative are attached to the mod bus as method references instead,
        // which is why they carry no annotation.
        MinecraftForge.EVENT_BUS.register(this);
        modEventBus.addListener(this::addCreative);
        // Config.SPEC is registered as a COMMON config for this mod.
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * enqueueWork defers the music directory check to the main thread, to run after the parallel
     * setup stage, instead of running it on the thread that calls this listener.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(StageBoxMusicLibrary::ensureMusicDirectory);
        LOGGER.info("StageBox Mod da khoi dong!");
    }

    /**
     * Adds the same item set, in the same order as the mod's own tab contents, to the tab whose
     * key is f_256788_; every other tab key is ignored.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256788_) {
            event.accept(STAGEBOX_SPEAKER_ITEM);
            event.accept(STAGE_LASER_LIGHT_ITEM);
            event.accept(DISCO_BALL_LIGHT_ITEM);
            event.accept(STAGE_LED_SCREEN_ITEM);
            event.accept(PIXEL_LIGHT_ITEM);
            event.accept(TRACKING_SPOTLIGHT_ITEM);
            event.accept(SMOKE_MACHINE_ITEM);
            event.accept(SPARK_FOUNTAIN_ITEM);
            event.accept(GROUP_SWITCH_ITEM);
            event.accept(LINE_ARRAY_SPEAKER_ITEM);
            event.accept(STAGE_FLOODLIGHT_ITEM);
            event.accept(STAGE_FLOODLIGHT_LARGE_ITEM);
            event.accept(STAGE_FLOODLIGHT_XL_ITEM);
            event.accept(STAGE_FLOODLIGHT_MEGA_ITEM);
            // Forwards each decor handle to event.accept in list order.
            STAGE_DECOR_ITEMS.forEach(event::accept);
            for (RegistryObject<Item> djControllerItem : DJ_CONTROLLER_ITEMS) {
                event.accept(djControllerItem);
            }
            for (DyeColor color : SPEAKER_WIRE_COLOR_ORDER) {
                // Unlike the entries above, which pass RegistryObject handles to accept, the wire
                // items are resolved with get() and passed through m_246326_.
                event.m_246326_(SPEAKER_WIRE_ITEMS.get(color).get());
            }
        }
    }

    /**
     * Only logs; it starts and resets no state.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("StageBox server starting!");
    }

    /**
     * Runs per level on every tick. It returns early on the START phase and for levels with
     * f_46443_ set, so the queued work below runs once per tick, after that level's own tick. The
     * first three calls take any Level; emitter and floodlight lighting run only when the level is
     * a ServerLevel.
     */
    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_) {
            return;
        }
        // Pending pixel-light topology changes are processed first, then speaker-wire network
        // changes, then speaker playback syncs, in that fixed order within the same tick.
        PixelLightNetworkManager.processPendingTopologyChanges(event.level);
        StageBoxSpeakerWireNetwork.processPendingNetworkChanges(event.level);
        StageBoxSpeakerBlockEntity.processPendingDevicePlaybackSyncs(event.level);
        if (event.level instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)event.level;
            StageBoxEmitterLighting.process(level);
            StageFloodlightLighting.processPending(level);
        }
    }

    /**
     * Only server levels are handled, and only when the loaded chunk is a LevelChunk; any other
     * ChunkAccess passed with the event is skipped without touching the lighting systems.
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)event.getLevel();
        ChunkAccess chunkAccess = event.getChunk();
        if (chunkAccess instanceof LevelChunk) {
            LevelChunk chunk = (LevelChunk)chunkAccess;
            // Floodlight lighting receives the whole chunk, while emitter lighting is fed
            // individual positions by the loop below.
            StageFloodlightLighting.onChunkLoad(level, chunk);
            // Re-queue emitter lighting for speakers and DJ controllers in the loaded chunk
            for (BlockEntity entity : chunk.m_62954_().values()) {
                // Only speaker and DJ controller block entities are queued. Other entities in the
                // map, floodlights included, are skipped here, since the floodlight call above
                // already received the chunk.
                if (!(entity instanceof StageBoxSpeakerBlockEntity) && !(entity instanceof DjControllerBlockEntity)) continue;
                StageBoxEmitterLighting.queue(level, entity.m_58899_());
            }
        }
    }

    /**
     * Drops every per-level store this class drives from the tick and chunk handlers, plus the
     * speaker level state and the LED screen group cache. A new system that keeps per-level state
     * needs its own clear call here, so nothing keyed to an unloaded server level is kept.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)event.getLevel();
        StageFloodlightLighting.clearLevel(level);
        StageBoxEmitterLighting.clear(level);
        PixelLightNetworkManager.clearLevel(level);
        StageBoxSpeakerWireNetwork.clearLevel(level);
        StageBoxSpeakerBlockEntity.clearLevelState(level);
        StageLedScreenBlockEntity.invalidateGroupCache(level);
    }

    // Sneak-using a line array speaker or floodlight with the main hand opens the fixture editor
    @SubscribeEvent
    public void onFixtureUse(PlayerInteractEvent.RightClickBlock event) {
        // Returns unless the hand is MAIN_HAND, m_6144_ is true, m_5833_ is false and m_36326_ is
        // true. The check runs on both sides, so client and server agree on whether the click is
        // taken over.
        Player player = event.getEntity();
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.m_6144_() || player.m_5833_() || !player.m_36326_()) {
            return;
        }
        Level level = event.getLevel();
        BlockState state = level.m_8055_(event.getPos());
        // A line array speaker is matched by exact block, while floodlights match any
        // StageFloodlightBlock; with the four registrations above, all floodlight tiers open the
        // editor.
        if (!state.m_60713_(LINE_ARRAY_SPEAKER.get()) && !(state.m_60734_() instanceof StageFloodlightBlock)) {
            return;
        }
        // Only a ServerPlayer gets the open packet for the clicked position; on the client the
        // event is still cancelled below, without sending anything.
        if (player instanceof ServerPlayer serverPlayer) {
            FixtureEditorPackets.open(serverPlayer, event.getPos());
        }
        // Cancelling keeps the block's own use handling from running, so the sneak-use opens the
        // editor instead. The reported result comes from m_19078_ applied to the level's f_46443_
        // flag.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
    }

    /**
     * Gives the factory the same property chain that floodlight and decor use, so a block class
     * with a single Properties constructor, such as the two truss blocks, can be registered with a
     * constructor reference.
     */
    private static RegistryObject<Block> deviceBlock(String id, Function<BlockBehaviour.Properties, Block> factory) {
        return BLOCKS.register(id, () -> factory.apply(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_)));
    }

    /**
     * Same property chain as deviceBlock, with the tier passed as a second constructor argument.
     */
    private static RegistryObject<Block> floodlight(String id, StageFloodlightBlock.Tier tier) {
        return BLOCKS.register(id, () -> new StageFloodlightBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_), tier));
    }

    /**
     * Same property chain again; only the Kind passed to StageDecorBlock differs between decor
     * blocks.
     */
    private static RegistryObject<Block> decor(String id, StageDecorBlock.Kind kind) {
        return BLOCKS.register(id, () -> new StageDecorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60918_(SoundType.f_56743_), kind));
    }

    /**
     * The item id is passed separately from the block handle, so callers must keep the two equal;
     * every call in this class passes the block's own id string.
     */
    private static RegistryObject<Item> blockItem(String id, RegistryObject<Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Builds a ResourceLocation in this mod's namespace from a path, for example id("pixel_light")
     * gives the stagebox namespace with path pixel_light.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    /**
     * Builds the id by appending "_speaker_wire" to the colour's m_41065_ result, then registers
     * block and item under that one id and stores both handles in the colour maps. Called once per
     * colour during static initialization; a second call for the same colour would register the
     * same id twice.
     */
    private static RegistryObject<Block> registerSpeakerWire(DyeColor color) {
        String id = color.m_41065_() + "_speaker_wire";
        RegistryObject<Block> block = BLOCKS.register(id, () -> new SpeakerWireBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.2f, 0.2f).m_60955_().m_60918_(SoundType.f_56745_), color));
        SPEAKER_WIRES.put(color, block);
        SPEAKER_WIRE_ITEMS.put(color, ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())));
        return block;
    }

    /**
     * Registers a DjControllerBlock under the variant's registry id. Its state function yields 8
     * while ACTIVE is true and 0 otherwise, matching the speaker and tracking spotlight.
     */
    private static RegistryObject<Block> registerDjControllerBlock(DjControllerVariant variant) {
        return BLOCKS.register(variant.getRegistryId(), () -> new DjControllerBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(1.8f, 5.0f).m_60955_().m_60953_(state -> {
            if (state.m_61143_(DjControllerBlock.ACTIVE).booleanValue()) {
                return 8;
            }
            return 0;
        }).m_60918_(SoundType.f_56743_), variant));
    }

    /**
     * Registers the BlockItem under the same variant id as the block, so the handle passed in must
     * be the one returned by registerDjControllerBlock for that variant.
     */
    private static RegistryObject<Item> registerDjControllerItem(DjControllerVariant variant, RegistryObject<Block> block) {
        return ITEMS.register(variant.getRegistryId(), () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
