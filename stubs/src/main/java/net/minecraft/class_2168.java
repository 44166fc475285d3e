// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** ServerCommandSource: who runs a command (the player, or the console when player is null). */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3218 world, class_3222 player, int level) {
        this.server = server;
        this.world = world;
        this.player = player;
        this.level = level;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public void method_45068(class_2561 text) {
        server.send("", text);
    }

    public void method_9213(class_2561 text) {
        server.send("[error] ", text);
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
