// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/** ServerPlayerEntity: its messages go to the stand-in server's output. */
public class class_3222 extends class_1657 {
    private final MinecraftServer server;

    public class_3222(MinecraftServer server, class_3218 world, UUID uuid) {
        super(world, uuid);
        this.server = server;
    }

    @Override
    public void method_7353(class_2561 text, boolean actionBar) {
        server.send(actionBar ? "[actionbar] " : "", text);
    }

    public void method_43496(class_2561 text) {
        server.send("", text);
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }
}
