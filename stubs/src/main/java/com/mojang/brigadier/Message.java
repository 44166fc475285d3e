// Stand-in for Brigadier used by the stand-in server. Written for this project from the mod's calls; not Mojang's code.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
