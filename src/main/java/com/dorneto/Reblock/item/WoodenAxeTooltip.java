/*
 * Adds Reblock lines to the tooltip of the item that WoodenAxeModeHandler handles: it reads the
 * mode through getMode, names it with the same four labels used when cycling, and adds a chat hint
 * for the selection and removal modes.
 */
package com.dorneto.Reblock.item;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

public class WoodenAxeTooltip implements ItemTooltipCallback {
    @Override
    public void getTooltip(class_1799 stack, class_1836 context, List<class_2561> lines) {
        if (stack.method_7909() == class_1802.field_8406) {
            int mode = WoodenAxeModeHandler.getMode(stack);
            String modeText;
            switch (mode) {
                case 0: modeText = "禁用"; break;
                case 1: modeText = "选择模式"; break;
                case 2: modeText = "命名模式"; break;
                case 3: modeText = "移除模式"; break;
                default: modeText = "未知";
            }

            // Inserts at fixed indices 1, 2 and then 3, directly after the first existing line;
            // adding at an index past the list's size throws, so this needs a non-empty list.
            lines.add(1, class_2561.method_43470("Reblock模式: " + modeText)
                    .method_27692(class_124.field_1080));
            lines.add(2, class_2561.method_43470("潜行+右键切换模式")
                    .method_27692(class_124.field_1063));

            if (mode == 1) {
                lines.add(3, class_2561.method_43470("选择两个点后在聊天框输入名称")
                        .method_27692(class_124.field_1063));
            }else if(mode == 3){
                lines.add(3, class_2561.method_43470("点击生成区块后在聊天框输入last移除")
                        .method_27692(class_124.field_1063));
            }
        }
    }
}
