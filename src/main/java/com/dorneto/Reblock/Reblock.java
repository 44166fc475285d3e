/*
 * Wires the mod into the game at startup: it registers the command, tick, item-use and chat
 * handlers, builds the texture pack blocks, and on server start records the server and runs the
 * data migration. The resource pack scan must run before the block setup, because block creation
 * reads the list of available packs that the scan fills.
 */
package com.dorneto.Reblock;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reblock implements ModInitializer {
	public static final String MOD_ID = "reblock";
	
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Set only by the SERVER_STARTED callback, so getServer returns null until the server has
	 * started.
	 */
	private static MinecraftServer server;

	@Override
	public void onInitialize() {
		// 注册命令
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			com.dorneto.Reblock.commands.ReblockCommands.register(dispatcher);
			com.dorneto.Reblock.commands.TexturePackCommand.register(dispatcher);
		});
		
		// 注册服务端tick
		ServerTickEvents.END_WORLD_TICK.register(new com.dorneto.Reblock.events.ServerTickHandler());
		
		// 注册金斧子模式处理器
		com.dorneto.Reblock.item.GoldenAxeModeHandler.register();
		net.fabricmc.fabric.api.event.player.UseItemCallback.EVENT.register(new com.dorneto.Reblock.item.WoodenAxeModeHandler());

		// 材质包方块只能在初始化时注册
		com.dorneto.Reblock.managers.TexturePackManager.getInstance().scanResourcePacks();
		com.dorneto.Reblock.blocks.TexturePackBlocks.initialize();
		
		// 注册聊天消息处理器
		net.fabricmc.fabric.api.message.v1.ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(
				new com.dorneto.Reblock.item.ChatMessageHandler()
		);
		
		// 注册服务器事件
		ServerLifecycleEvents.SERVER_STARTED.register(currentServer -> {
			server = currentServer;
			// 迁移旧数据文件
			try {
				// A migration failure is logged and swallowed, so the server still starts and the
				// server field is already set.
				com.dorneto.Reblock.util.DataMigrationTool.migrateOldDataFiles();
				LOGGER.info("Reblock 数据迁移完成");
			} catch (Exception e) {
				LOGGER.error("Reblock 数据迁移失败", e);
			}
		});		LOGGER.info("Reblock模组加载完成！");
	}
	
	public static MinecraftServer getServer() {
		return server;
	}
}
