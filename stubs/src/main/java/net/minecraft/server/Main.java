// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.class_7923;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in server with a console: loads the mods named by fabric.mod.json on the classpath,
 * starts the server in the run folder (args[0], default "run") and then does one action per line
 * of standard input until "stop" or the end of input.
 */
public final class Main {
    private final MinecraftServer server;
    private final CommandDispatcher<class_2168> dispatcher;
    private final Logger log;
    private int playerLevel = 4;

    private Main(MinecraftServer server, CommandDispatcher<class_2168> dispatcher, Logger log) {
        this.server = server;
        this.dispatcher = dispatcher;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        Path runDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        Files.createDirectories(runDir.resolve("logs"));
        // Before anything logs: log lines go to the log file, not to the console.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", runDir.resolve("logs").resolve("latest.log").toString());
            System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
            // mvn -q sets the level to error in the JVM exec:java shares; the log keeps info lines.
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        run(runDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out);
        out.flush();
        System.exit(0);
    }

    /**
     * Starts the server in runDir and reads actions from in until "stop" or the end of input.
     * Mods and events are static, so this runs once per JVM.
     */
    public static void run(Path runDir, BufferedReader in, PrintStream out) throws IOException {
        Logger log = LoggerFactory.getLogger("Server");
        FabricLoader.getInstance().setGameDir(runDir);
        Files.createDirectories(runDir.resolve("world"));
        log.info("Loaded {} blocks", class_7923.field_41175.method_10235().size());
        runEntrypoints(log);

        MinecraftServer server = new MinecraftServer(runDir.toFile(), out);
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        VanillaCommands.register(dispatcher);
        // Fabric API passes a real registry access and the registration environment to command
        // callbacks. This passes null for both, so a callback here must not read either of them.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        // Only SERVER_STARTED is fired. Fabric also fires SERVER_STARTING before it, and
        // SERVER_STOPPING and SERVER_STOPPED on shutdown. This loop's end fires neither of the
        // stopping events.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        log.info("Server started in {}", runDir);

        Main console = new Main(server, dispatcher, log);
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.handle(line)) {
                break;
            }
        }
        log.info("Server stopped");
    }

    /** Calls entrypoints.main, then entrypoints.client, of every fabric.mod.json on the classpath. */
    private static void runEntrypoints(Logger log) throws IOException {
        List<JsonObject> manifests = new ArrayList<>();
        Enumeration<URL> urls = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                manifests.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
            log.info("Found mod manifest {}", url);
        }
        if (manifests.isEmpty()) {
            throw new IllegalStateException("No fabric.mod.json on the classpath");
        }
        // Fabric Loader runs the main entrypoints and then, on a dedicated server, the server
        // entrypoints; on a client it runs the client entrypoints instead. This loop runs main and
        // then client in the one process and never calls server entrypoints, so a mod whose setup
        // lives only under server is not initialised here.
        for (String kind : List.of("main", "client")) {
            for (JsonObject manifest : manifests) {
                JsonObject entrypoints = manifest.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    log.info("Calling {} entrypoint {}", kind, className);
                    // Fabric's default language adapter also accepts a Class::member reference to
                    // a static field or method and honours an adapter key. newInstance only takes
                    // a plain class name with a public no-argument constructor, and it ignores the
                    // adapter key.
                    Object instance = newInstance(className);
                    if (kind.equals("main")) {
                        ((ModInitializer) instance).onInitialize();
                    } else {
                        ((ClientModInitializer) instance).onInitializeClient();
                    }
                }
            }
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** Does one console line; false when the server should stop. */
    private boolean handle(String line) {
        String text = line.replace("\r", "").stripLeading();
        if (text.isBlank()) {
            return true;
        }
        log.info("> {}", text);
        int space = text.indexOf(' ');
        String action = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1);
        try {
            if (action.equals("stop")) {
                return false;
            }
            act(action, rest, text);
        } catch (Exception e) {
            server.print("[error] " + messageOf(e));
            log.error("Console action failed: {}", text, e);
        }
        printParticles();
        return true;
    }

    private void act(String action, String rest, String text) throws Exception {
        class_3222 player = server.getPlayer();
        class_3218 world = server.getOverworld();
        if (text.startsWith("/")) {
            runCommand(new class_2168(server, world, player, playerLevel), text.substring(1).strip());
            return;
        }
        switch (action) {
            case "console" -> {
                String command = rest.strip();
                runCommand(new class_2168(server, world, null, 4), command.startsWith("/") ? command.substring(1) : command);
            }
            case "chat" -> {
                String message = rest.strip();
                if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(
                        new class_7471(class_2561.method_43470(message)), player, new class_2556.class_7602())) {
                    server.print("<" + MinecraftServer.PLAYER_NAME + "> " + message);
                }
            }
            case "hold" -> {
                class_2960 id = new class_2960(rest.strip());
                if (!class_7923.field_41178.method_10250(id)) {
                    throw new IllegalArgumentException("Unknown item '" + id + "'");
                }
                player.method_31548().field_7547.set(0, new class_1799(class_7923.field_41178.method_10223(id)));
            }
            case "use" -> UseItemCallback.EVENT.invoker().interact(player, world, class_1268.field_5808);
            case "sneak" -> {
                String mode = rest.strip();
                if (!mode.equals("on") && !mode.equals("off")) {
                    throw new IllegalArgumentException("Expected sneak on or sneak off");
                }
                player.setSneaking(mode.equals("on"));
            }
            case "break" -> {
                int[] n = ints(rest, 3);
                class_2338 pos = new class_2338(n[0], n[1], n[2]);
                class_2680 state = world.method_8320(pos);
                if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, null)) {
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                }
            }
            case "tooltip" -> {
                class_1799 stack = player.method_5998(class_1268.field_5808);
                if (!stack.isEmpty()) {
                    List<class_2561> lines = new ArrayList<>();
                    lines.add(stack.method_7909().getName());
                    ItemTooltipCallback.EVENT.invoker().getTooltip(stack, new class_1836() { }, lines);
                    for (class_2561 tooltipLine : lines) {
                        server.send("", tooltipLine);
                    }
                }
            }
            case "suggest" -> {
                String partial = rest.startsWith("/") ? rest.substring(1) : rest;
                for (String suggestion : dispatcher.complete(partial, new class_2168(server, world, player, playerLevel))) {
                    server.print(suggestion);
                }
            }
            case "show" -> show(world, ints(rest, 6));
            case "tick" -> {
                int count = rest.isBlank() ? 1 : ints(rest, 1)[0];
                for (int i = 0; i < count; i++) {
                    world.tick();
                    // The game ticks about twenty times a second without being asked, and it fires
                    // the start and end events of both server and world ticks. Here time moves
                    // only on a tick line, and only END_WORLD_TICK is fired.
                    ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
                }
            }
            case "op" -> playerLevel = ints(rest, 1)[0];
            default -> throw new IllegalArgumentException("Unknown action '" + action + "'");
        }
    }

    private void runCommand(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            server.print("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("[error] " + messageOf(e));
            log.error("Command failed: {}", command, e);
        }
    }

    /** Prints each non-air block in the box as {@code x y z id[prop=value,...]}, x outermost, then y, then z. */
    private void show(class_3218 world, int[] n) {
        for (int x = Math.min(n[0], n[3]); x <= Math.max(n[0], n[3]); x++) {
            for (int y = Math.min(n[1], n[4]); y <= Math.max(n[1], n[4]); y++) {
                for (int z = Math.min(n[2], n[5]); z <= Math.max(n[2], n[5]); z++) {
                    class_2680 state = world.method_8320(new class_2338(x, y, z));
                    if (!state.method_26215()) {
                        server.print(x + " " + y + " " + z + " " + VanillaCommands.describe(state));
                    }
                }
            }
        }
    }

    private void printParticles() {
        for (Map.Entry<class_2394, Integer> entry : server.getOverworld().takeParticles().entrySet()) {
            server.print("[particles] " + entry.getValue() + " " + entry.getKey());
        }
    }

    private static int[] ints(String text, int count) {
        String[] parts = text.strip().split("\\s+");
        if (parts.length != count) {
            throw new IllegalArgumentException("Expected " + count + " integer(s)");
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            try {
                values[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid integer '" + parts[i] + "'");
            }
        }
        return values;
    }

    private static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
