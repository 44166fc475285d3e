// Stand-in for Brigadier used by the stand-in server. Written for this project from the mod's calls; not Mojang's code.
package com.mojang.brigadier.suggestion;

import java.util.Collections;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = Collections.unmodifiableList(list);
    }

    public List<Suggestion> getList() {
        return list;
    }
}
