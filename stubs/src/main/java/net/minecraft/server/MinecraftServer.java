// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft.server;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5321;

/** The stand-in server: one run folder, one world (the overworld), one player, Steve. */
public class MinecraftServer {
    public static final String PLAYER_NAME = "Steve";

    private final File runDirectory;
    private final PrintStream out;
    private final class_3218 world;
    private final class_3222 player;

    public MinecraftServer(File runDirectory, PrintStream out) {
        this.runDirectory = runDirectory;
        this.out = out;
        this.world = new class_3218(new class_5321<class_1937>(new class_2960("dimension"), new class_2960("overworld")));
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        this.player = new class_3222(this, world, uuid);
        player.setPosition(0.5, -60, 0.5);
    }

    /** The world folder (ROOT is the only save path). */
    public Path method_27050(class_5218 savePath) {
        return runDirectory.toPath().resolve("world");
    }

    public File method_3831() {
        return runDirectory;
    }

    public class_3218 getOverworld() {
        return world;
    }

    public class_3222 getPlayer() {
        return player;
    }

    /** Prints one line of output at once. */
    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Prints a text as its string, then each click event in it as " [copy: value]" or " [run: value]". */
    public void send(String prefix, class_2561 text) {
        StringBuilder line = new StringBuilder(prefix).append(text.getString());
        appendClickEvents(text, line);
        print(line.toString());
    }

    private static void appendClickEvents(class_2561 text, StringBuilder line) {
        if (!(text instanceof class_5250 mutable)) {
            return;
        }
        class_2558 click = mutable.getStyle().getClickEvent();
        if (click != null) {
            String kind = click.getAction() == class_2558.class_2559.field_21462 ? "copy" : "run";
            line.append(" [").append(kind).append(": ").append(click.getValue()).append("]");
        }
        for (class_2561 sibling : mutable.getSiblings()) {
            appendClickEvents(sibling, line);
        }
    }
}
