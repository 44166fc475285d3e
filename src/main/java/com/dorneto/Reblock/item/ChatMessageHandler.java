/*
 * Lets the axe-mode handlers consume chat text before it is broadcast. The golden handler is tried
 * first, and the wooden one only if the golden one returns false.
 */
package com.dorneto.Reblock.item;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

/**
 * 聊天消息处理器
 * 用于处理斧子模式的聊天输入
 */
public class ChatMessageHandler implements ServerMessageEvents.AllowChatMessage {
    @Override
    public boolean allowChatMessage(class_7471 message,
                                    class_3222 sender,
                                    class_2556.class_7602 params) {
        // 获取消息文本
        String messageContent = message.method_46291().getString();

        // 尝试处理斧子模式消息
        if (GoldenAxeModeHandler.handleChatMessage(sender, messageContent)
                || WoodenAxeModeHandler.handleChatMessage(sender, messageContent)) {
            // 如果消息被处理了，取消消息显示
            sender.method_7353(
                    class_2561.method_43470("§aReblock: " + messageContent), false);
            // When a handler takes the text, the sender sees a private echo and returning false
            // stops the message from going out to chat.
            return false;
        }
        // 允许其他消息正常显示
        return true;
    }
}
