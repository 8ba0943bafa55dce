// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

/**
 * What the loader does for @Mod.EventBusSubscriber classes: finds them in the mod's classes and
 * registers their static @SubscribeEvent methods on the mod's bus or the game bus.
 */
public final class AutomaticEventSubscriber {
    /** How a class file names the annotation; a class without it is not loaded (mixins may not be). */
    private static final byte[] ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;"
            .getBytes(StandardCharsets.UTF_8);

    private AutomaticEventSubscriber() {
    }

    /**
     * Scans the classes beside the mod's main class (its class folder or jar) and registers every
     * subscriber class of that mod for the running dist; returns the classes registered.
     */
    public static List<Class<?>> inject(Class<?> modClass, IEventBus modBus, IEventBus gameBus) {
        String modId = modClass.getAnnotation(Mod.class).value();
        List<Class<?>> registered = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
                 Stream<Path> files = Files.walk(jar == null ? root : jar.getPath("/"))) {
                Path base = jar == null ? root : jar.getPath("/");
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    if (!contains(Files.readAllBytes(file), ANNOTATION)) {
                        continue;
                    }
                    String name = base.relativize(file).toString().replace('/', '.').replace('\\', '.');
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, modClass.getClassLoader());
                    if (register(type, modId, modBus, gameBus)) {
                        registered.add(type);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the classes of " + modClass.getName(), e);
        }
        return registered;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the class's static @SubscribeEvent methods on the bus its annotation names, when it
     * is a subscriber of this mod for the running dist; false for any other class.
     */
    public static boolean register(Class<?> type, String modId, IEventBus modBus, IEventBus gameBus) {
        Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (subscriber == null || !subscriber.modid().equals(modId)
                || !Arrays.asList(subscriber.value()).contains(DistExecutor.current)) {
            return false;
        }
        (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
        return true;
    }
}
