// Stand-in for Fabric used to run the mod here; written from the mod's calls, not Fabric's code.
package net.fabricmc.fabric.api.object.builder.v1.block;

import net.minecraft.class_4970;

/** Fabric's block settings; the mod uses the inherited copy, method_9630. */
public class FabricBlockSettings extends class_4970.class_2251 {
}
