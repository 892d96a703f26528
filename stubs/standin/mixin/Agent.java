// Stand-in for the Mixin part of Fabric Loader: a java agent that, before the game's classes load,
// starts Mixin with the mixin configs the fabric.mod.json files on the class path name and has every
// Minecraft class pass Mixin's transformer as it loads
// (java -javaagent:target/ingamemessenger-<version>-standin-agent.jar).
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Agent {
    private Agent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        // The stand-in game is the client, with its integrated server: client mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL u : Collections.list(Agent.class.getClassLoader().getResources("fabric.mod.json")))
            try (var in = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                var mod = JsonParser.parseReader(in).getAsJsonObject();
                // An entry must be a string here, or getAsString throws; a fabric.mod.json read by
                // Fabric Loader may also give an object with config and environment fields.
                if (mod.has("mixins")) for (JsonElement c : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(c.getAsString());
            }
        // Mixin only applies in the DEFAULT phase, which a launcher enters itself.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // The game's classes, and the mixin packages (Mixin rewrites an invoker interface as it loads).
        List<String> passed = new ArrayList<>(List.of("net/minecraft/", "com/mojang/"));
        for (Config c : Mixins.getConfigs()) passed.add(c.getConfig().getMixinPackage().replace('.', '/'));
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || passed.stream().noneMatch(name::startsWith)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    return MixinService.transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    // The JVM drops a transformer's exceptions silently; a mixin that fails must show.
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
