// The start: a stand-in for the game's and Fabric Loader's launch. It initializes the mod from
// fabric.mod.json, registers its commands, opens the title screen with the mod's mixins applied and
// then plays the player from standard input.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class Main {
    /** Named mixin targets to intermediary names (what a refmap would say). */
    private static final Map<String, String> REFMAP = Map.of("init", "method_25426");
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final ClassLoader LOADER = Main.class.getClassLoader();

    private final class_310 client;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands;
    private final FabricClientCommandSource clientSource = new FabricClientCommandSource() { };

    /**
     * Unlike the game's launch, only --username is read from the arguments, and lines from
     * standard input take the place of a window and its input.
     */
    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        Main game = start(username);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (echo) System.out.println("> " + line);
            game.play(line);
        }
        System.exit(0);
    }

    /**
     * Loads the mod as the loader would, starts the client with the player in a singleplayer
     * world and opens the title screen.
     */
    public static Main start(String username) throws Exception {
        // The loader's part: run the mod's entrypoints.
        JsonObject mod = readJson("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entrypoint must be a class-name string here; Fabric Loader also accepts objects
        // with an adapter and method or field references.
        for (String name : strings(entrypoints, "main")) ((ModInitializer) create(name)).onInitialize();
        for (String name : strings(entrypoints, "client")) ((ClientModInitializer) create(name)).onInitializeClient();

        // The game's part: a client with a player in a singleplayer world, and both command trees.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        class_310 client = new class_310(new class_320(username, uuid.toString()));
        CommandDispatcher<class_2168> serverCommands = new CommandDispatcher<>();
        class_2168 source = new class_2168(new class_3222(username, uuid), new MinecraftServer(),
                text -> client.field_1724.method_7353(text, false));
        client.field_1724 = new class_746(new class_634(serverCommands, source));
        Main game = new Main(client, new CommandDispatcher<>());
        class_7157 registryAccess = new class_7157() { };
        CommandRegistrationCallback.EVENT.invoker().register(serverCommands, registryAccess, class_2170.class_5364.field_25421);
        ClientCommandRegistrationCallback.EVENT.invoker().register(game.clientCommands, registryAccess);

        Map<String, Class<?>> mixed = applyMixins(mod);
        Constructor<?> titleScreen = mixed.getOrDefault(class_442.class.getName(), class_442.class)
                .getDeclaredConstructor(class_2561.class);
        titleScreen.setAccessible(true);
        client.method_1507((class_437) titleScreen.newInstance(class_2561.method_43470("Title Screen")));
        printScreen(client);
        return game;
    }

    private Main(class_310 client, CommandDispatcher<FabricClientCommandSource> clientCommands) {
        this.client = client;
        this.clientCommands = clientCommands;
    }

    /**
     * Acts on one typed line, runs the queued client tasks and prints the open screen.
     */
    public void play(String line) {
        try {
            handle(line);
            client.method_5383();
        } catch (Throwable t) {
            System.out.println("Error: " + t);
            t.printStackTrace();
        }
        printScreen(client);
    }

    private void handle(String line) {
        class_437 screen = client.field_1755;
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (clientCommands.hasCommand(command.split(" ", 2)[0])) {
                try {
                    clientCommands.execute(command, clientSource);
                } catch (CommandSyntaxException e) {
                    client.field_1724.method_7353(class_2561.method_43470(e.getMessage()), false);
                }
            } else {
                client.field_1724.field_3944.method_45730(command);
            }
        } else if (line.startsWith("click ")) {
            String label = line.substring(6).trim();
            class_4185 button = null;
            for (class_339 widget : screen == null ? List.<class_339>of() : screen.method_25396()) {
                if (button == null && widget instanceof class_4185 b && strip(b.method_25369().getString()).equalsIgnoreCase(label)) button = b;
            }
            if (button == null) System.out.println("No button \"" + label + "\" on this screen.");
            else if (!button.field_22763) System.out.println("The button \"" + label + "\" is disabled.");
            else button.method_25306();
        } else if (line.startsWith("type ")) {
            class_342 field = null;
            for (class_339 widget : screen == null ? List.<class_339>of() : screen.method_25396()) {
                if (widget instanceof class_342 f && f.method_25370()) field = f;
            }
            if (field == null) System.out.println("No focused text field on this screen.");
            else field.method_1852(line.substring(5));
        } else if (line.startsWith("clipboard ")) {
            client.field_1774.method_1455(line.substring(10));
        } else if (!line.equals("screen")) {
            System.out.println("Type /<command>, click <label>, type <text>, clipboard <text> or screen.");
        }
    }

    private static void printScreen(class_310 client) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[screen] none (in game)");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        System.out.println("[screen] " + strip(screen.method_25440().getString()));
        for (String line : context.lines()) System.out.println("  " + strip(line));
        StringBuilder buttons = new StringBuilder("  buttons:");
        for (class_339 widget : screen.method_25396()) {
            if (widget instanceof class_4185) {
                buttons.append(" [").append(strip(widget.method_25369().getString()))
                        .append(widget.field_22763 ? "]" : " (disabled)]");
            }
        }
        System.out.println(buttons);
    }

    private static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    private static JsonObject readJson(String resource) throws IOException {
        InputStream stream = Objects.requireNonNull(LOADER.getResourceAsStream(resource), resource + " is not on the classpath");
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) values.add(element.getAsString());
        }
        return values;
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // Mixins: each mixin class is redefined as a subclass of its target, and an override of each
    // method named by an @Inject(at = @At("TAIL")) calls the target's method and then the handlers.
    // The start uses the redefined class in place of the target.

    private static Map<String, Class<?>> applyMixins(JsonObject mod) throws IOException {
        Map<String, Class<?>> mixed = new HashMap<>();
        MixinLoader loader = new MixinLoader();
        for (String configName : strings(mod, "mixins")) {
            JsonObject config = readJson(configName);
            String pkg = config.get("package").getAsString();
            for (String key : List.of("mixins", "client")) {
                for (String name : strings(config, key)) {
                    Class<?> woven = weave(loader, pkg + "." + name);
                    mixed.put(woven.getSuperclass().getName(), woven);
                }
            }
        }
        return mixed;
    }

    private static Class<?> weave(MixinLoader loader, String name) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = Objects.requireNonNull(LOADER.getResourceAsStream(name.replace('.', '/') + ".class"), name)) {
            new ClassReader(in).accept(node, 0);
        }
        // Only the first @Mixin target is used; Mixin applies a mixin to every class it lists.
        String target = ((Type) ((List<?>) value(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;", "value")).get(0)).getInternalName();
        String oldSuper = node.superName;
        // Mixin alters the target class itself; here the mixin becomes a subclass, so target
        // instances made anywhere else keep their old behavior.
        node.superName = target;
        node.access &= ~Opcodes.ACC_ABSTRACT;
        Map<String, List<MethodNode>> tails = new LinkedHashMap<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (method.name.equals("<init>") && insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                        && call.owner.equals(oldSuper) && call.name.equals("<init>")) call.owner = target;
            }
            List<?> targets = (List<?>) value(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;", "method");
            if (targets == null) continue;
            List<?> at = (List<?>) value(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;", "at");
            if (!"TAIL".equals(value(List.of((AnnotationNode) at.get(0)), "Lorg/spongepowered/asm/mixin/injection/At;", "value"))) {
                System.out.println("[mixin] " + name + "." + method.name + ": only @At(\"TAIL\") is supported here, skipped");
                continue;
            }
            for (Object t : targets) {
                String named = t.toString().split("\\(")[0];
                // Mixin reads its refmap from a file named in the mixin config; this fixed map
                // knows only init, and other names are used unchanged.
                tails.computeIfAbsent(REFMAP.getOrDefault(named, named), k -> new ArrayList<>()).add(method);
            }
        }
        for (Map.Entry<String, List<MethodNode>> tail : tails.entrySet()) {
            Type[] handlerArgs = Type.getArgumentTypes(tail.getValue().get(0).desc);
            Type[] args = Arrays.copyOf(handlerArgs, handlerArgs.length - 1);
            String desc = Type.getMethodDescriptor(Type.VOID_TYPE, args);
            MethodVisitor mv = node.visitMethod(Opcodes.ACC_PUBLIC, tail.getKey(), desc, null, null);
            mv.visitCode();
            loadArguments(mv, args);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, target, tail.getKey(), desc, false);
            for (MethodNode handler : tail.getValue()) {
                loadArguments(mv, args);
                mv.visitTypeInsn(Opcodes.NEW, CALLBACK_INFO);
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(tail.getKey());
                // The CallbackInfo is always built non-cancellable, even when @Inject sets
                // cancellable = true, which Mixin honors.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, node.name, handler.name, handler.desc, false);
            }
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return loader.define(name, writer.toByteArray());
    }

    private static void loadArguments(MethodVisitor mv, Type[] args) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        int slot = 1;
        for (Type arg : args) {
            mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
            slot += arg.getSize();
        }
    }

    private static Object value(List<AnnotationNode> annotations, String desc, String key) {
        for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (!annotation.desc.equals(desc) || annotation.values == null) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static final class MixinLoader extends ClassLoader {
        MixinLoader() {
            super(LOADER);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
