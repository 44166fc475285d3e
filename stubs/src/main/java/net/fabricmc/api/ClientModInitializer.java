// Stand-in for Fabric used to run the mod here; written from the mod's calls, not Fabric's code.
package net.fabricmc.api;

/** A mod's client entrypoint, named under entrypoints.client in fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
