package com.example.stagebox.example;

import com.example.stagebox.StageBox;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.AutomaticEventSubscriber;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The start: a short host that does Forge's part for StageBox on the stand-in. boot() constructs
 * the mod through a mod loading context and fires registration and setup (once per JVM, as a game
 * loads its mods once); openWorld() starts a server with one level, joins one player with the
 * client's copy of the level, and tick() runs the game. The player's actions go the way a player's
 * do: first on the client, then to the server.
 */
public final class StageBoxExample {
    /** The registries in the order Forge fills them. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.f_256747_, Registries.f_256913_, Registries.f_256922_, Registries.f_256798_,
            Registries.f_256890_, Registries.f_279569_);
    private static FMLJavaModLoadingContext context;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer serverPlayer;
    public final LocalPlayer player;
    public final ClientLevel clientLevel;
    private final Connection connection;

    private StageBoxExample(CompoundTag save) {
        this.server = new MinecraftServer(save);
        this.level = this.server.m_129783_();
        for (int chunkX = -2; chunkX < 2; chunkX++) {
            for (int chunkZ = -2; chunkZ < 2; chunkZ++) {
                this.level.m_6325_(chunkX, chunkZ);
            }
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        this.serverPlayer = new ServerPlayer(this.server, this.level, profile);
        this.clientLevel = new ClientLevel(Level.f_46428_);
        this.player = new LocalPlayer(this.clientLevel, profile);
        this.connection = new Connection(this.serverPlayer, this.player);
        this.serverPlayer.connection = this.connection;
        this.player.connection = this.connection;
        this.clientLevel.addPlayer(this.player);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(null);
        minecraft.f_91073_ = this.clientLevel;
        minecraft.f_91074_ = this.player;
        minecraft.f_91075_ = this.player;
        minecraft.connection = new ClientPacketListener();
        this.server.m_6846_().add(this.serverPlayer);
        this.level.addPlayer(this.serverPlayer);
        moveTo(0.5, 64.0, 0.5);
    }

    /** Runs the example: boots the mod, opens a world and runs the given number of ticks. */
    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        boot(gameDir);
        System.out.println("StageBox registered " + count(Registries.f_256747_) + " blocks, " + count(Registries.f_256913_)
                + " items, " + count(Registries.f_256922_) + " block entity types, " + count(Registries.f_256798_) + " menus, "
                + count(Registries.f_256890_) + " particles and " + count(Registries.f_279569_) + " creative tab, and "
                + context.getConfigs().size() + " config");
        System.out.println("Music folder: " + gameDir.resolve("stagebox_music").toAbsolutePath());
        StageBoxExample game = openWorld();
        game.tick(ticks);
        System.out.println("Ran " + game.server.m_129921_() + " server ticks; game time " + game.level.m_46467_()
                + " on the server, " + game.clientLevel.m_46467_() + " on the client");
        game.close();
    }

    /** How many entries of a registry are the mod's. */
    public static long count(ResourceKey<? extends Registry<?>> key) {
        ForgeRegistry<?> registry = byKey(key);
        return registry.getValues().stream().filter(value -> keyOf(registry, value).m_135827_().equals(StageBox.MODID)).count();
    }

    @SuppressWarnings("unchecked")
    private static <T> net.minecraft.resources.ResourceLocation keyOf(ForgeRegistry<T> registry, Object value) {
        return registry.getKey((T) value);
    }

    /**
     * Loads the mod once, as Forge would: the game directory, the mod's construction, registration
     * of every registry in order, the mod's event bus subscribers, common and client setup, the
     * client's registration events and resources, and the creative tabs' contents.
     */
    public static synchronized FMLJavaModLoadingContext boot(Path gameDir) {
        if (context != null) {
            return context;
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        CreativeModeTabs.bootstrap(ForgeRegistry.byKey(Registries.f_279569_));
        Blocks.f_50016_.m_49966_();
        context = new FMLJavaModLoadingContext(StageBox.MODID);
        new StageBox(context);
        IEventBus modBus = context.getModEventBus();
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            modBus.post(new RegisterEvent(byKey(key)));
        }
        // The mod's @Mod.EventBusSubscriber classes (its client setup) join their buses.
        AutomaticEventSubscriber.inject(StageBox.class, modBus, MinecraftForge.EVENT_BUS);
        FMLCommonSetupEvent commonSetup = new FMLCommonSetupEvent();
        modBus.post(commonSetup);
        commonSetup.runEnqueuedWork();
        FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
        modBus.post(clientSetup);
        clientSetup.runEnqueuedWork();
        Minecraft minecraft = Minecraft.m_91087_();
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.f_91061_));
        modBus.post(new RegisterClientReloadListenersEvent(minecraft.reloadListeners()));
        minecraft.reloadResources(modBus);
        buildCreativeTabs(modBus);
        return context;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ForgeRegistry<?> byKey(ResourceKey<? extends Registry<?>> key) {
        return ForgeRegistry.byKey((ResourceKey) key);
    }

    private static void buildCreativeTabs(IEventBus modBus) {
        ForgeRegistry<CreativeModeTab> tabs = ForgeRegistry.byKey(Registries.f_279569_);
        for (CreativeModeTab tab : tabs.getValues()) {
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters());
            modBus.post(new BuildCreativeModeTabContentsEvent(tab, ResourceKey.m_135785_(Registries.f_279569_, tabs.getKey(tab))));
        }
    }

    /** A new world with a stone floor at y 63 around the origin, and the player standing on it. */
    public static StageBoxExample openWorld() {
        return openWorld(new CompoundTag());
    }

    /** The world from its save (as close() returns it). */
    public static StageBoxExample openWorld(CompoundTag save) {
        StageBoxExample game = new StageBoxExample(save);
        if (save.m_128456_()) {
            for (int x = -16; x < 16; x++) {
                for (int z = -16; z < 16; z++) {
                    game.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2 | 16);
                }
            }
        }
        game.tick(1);
        return game;
    }

    /** Runs game ticks: the server's, then the client's, each with a frame drawn. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.server.m_5705_();
            Minecraft.m_91087_().tick();
            Minecraft.m_91087_().f_91063_.render(0.0f);
        }
    }

    /** Moves the player (on the client, then on the server as a movement packet would). */
    public void moveTo(double x, double y, double z) {
        this.player.m_6034_(x, y, z);
        this.serverPlayer.m_6034_(x, y, z);
    }

    /** Turns the player's head: yaw 0 looks south, pitch 90 looks down. */
    public void look(float yaw, float pitch) {
        this.player.m_146922_(yaw);
        this.player.m_146926_(pitch);
        this.serverPlayer.m_146922_(yaw);
        this.serverPlayer.m_146926_(pitch);
    }

    public void setSneaking(boolean sneaking) {
        this.player.m_20260_(sneaking);
        this.serverPlayer.m_20260_(sneaking);
    }

    /** Puts a stack in the player's main hand. */
    public void hold(ItemStack stack) {
        this.player.m_150109_().setSelected(stack);
        this.serverPlayer.m_150109_().setSelected(stack);
    }

    /**
     * Right-clicks a face of a block with the main hand: on the client first, then on the server,
     * which gets it at its next tick (this method ticks once so the result is there).
     */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5,
                face.m_122431_() * 0.5), face, pos);
        InteractionResult clientResult = ServerPlayerGameMode.useItemOn(this.player, this.clientLevel,
                this.player.m_150109_().m_36056_(), InteractionHand.MAIN_HAND, hit);
        InteractionResult[] serverResult = {InteractionResult.PASS};
        this.connection.sendToServer(() -> serverResult[0] = ServerPlayerGameMode.useItemOn(this.serverPlayer, this.level,
                this.serverPlayer.m_150109_().m_36056_(), InteractionHand.MAIN_HAND, hit));
        tick(1);
        return clientResult.m_19077_() ? clientResult : serverResult[0];
    }

    /** Places the held block against a face of the block at pos. */
    public InteractionResult place(ItemStack stack, BlockPos against, Direction face) {
        hold(stack);
        InteractionResult result = useOn(against, face);
        hold(ItemStack.f_41583_);
        return result;
    }

    /** Breaks a block as the player (the server does it at its next tick). */
    public void breakBlock(BlockPos pos) {
        this.connection.sendToServer(() -> this.serverPlayer.f_8941_.m_9280_(pos));
        tick(1);
    }

    /** Leaves the world: the server saves and stops (its levels unload); the save is returned. */
    public CompoundTag close() {
        Minecraft.m_91087_().clearLevel();
        return this.server.m_7570_();
    }
}
