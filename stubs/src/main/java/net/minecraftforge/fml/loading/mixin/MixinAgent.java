// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The loader's Mixin start, as a java agent (-javaagent:stagebox-stubs.jar): it starts Mixin for
 * the client, adds the mixin configs that the "MixinConfigs" manifest entries of the class path
 * name (as Forge finds a mod's configs), moves Mixin to its DEFAULT phase and hands every class
 * loaded from then on to the Mixin transformer.
 */
public final class MixinAgent {
    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Enumeration<URL> manifests = ClassLoader.getSystemResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            String configs = readManifest(manifests.nextElement()).getMainAttributes().getValue("MixinConfigs");
            if (configs != null) {
                Mixins.addConfigurations(configs.split("\\s*,\\s*"));
                System.out.println("Mixin configs: " + configs);
            }
        }
        // gotoPhase is package-private: the loader moves Mixin through INIT to DEFAULT by reflection.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        instrumentation.addTransformer(new Transformer(transformer));
    }

    private static Manifest readManifest(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new Manifest(in);
        }
    }

    /** Gives each class the class path loads to Mixin; classes Mixin itself loads meanwhile pass. */
    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

        Transformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || this.busy.get()) {
                return null;
            }
            this.busy.set(true);
            try {
                String name = className.replace('/', '.');
                return this.transformer.transformClassBytes(name, name, bytes);
            } catch (Throwable error) {
                // The JVM drops a transformer's exception silently and loads the class as it was.
                error.printStackTrace();
                return null;
            } finally {
                this.busy.set(false);
            }
        }
    }
}
