// Stand-in for Fabric used to run the mod here; written from the mod's calls, not Fabric's code.
package net.fabricmc.api;

/** A mod's main entrypoint, named under entrypoints.main in fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
