/*
 * Registers two item tooltip callbacks on the Fabric client tooltip event when the client mod
 * starts, one for each axe class named here.
 */
package com.dorneto.Reblock;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

public class ReblockClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// 注册斧子模式提示
		ItemTooltipCallback.EVENT.register(new com.dorneto.Reblock.item.GoldenAxeTooltip());
		ItemTooltipCallback.EVENT.register(new com.dorneto.Reblock.item.WoodenAxeTooltip());
	}
}
