/*
 * Client tooltip callback that acts only when the stack's item is class_1802.field_8825. It reads
 * the mode from GoldenAxeModeHandler and inserts a line naming that mode and a line about
 * switching modes. For modes 1 to 5 it also inserts a usage hint.
 */
package com.dorneto.Reblock.item;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

public class GoldenAxeTooltip implements ItemTooltipCallback {
    
    @Override
    public void getTooltip(class_1799 stack, class_1836 context, List<class_2561> lines) {
        // Any other item returns with its tooltip lines untouched.
        if (stack.method_7909() == class_1802.field_8825) {
            // 未知模式时的默认文本
            String modeText = "未知";
            
            // 确定当前模式
            int mode = GoldenAxeModeHandler.getMode(stack);
            // Mode values outside 0 to 5 skip every case and keep the default text.
            switch (mode) {
                case 0:
                    modeText = "禁用";
                    break;
                case 1:
                    modeText = "选择模式";
                    break;
                case 2:
                    modeText = "移除模式";
                    break;
                case 3:
                    modeText = "生成模式";
                    break;
                case 4:
                    modeText = "方块集合模式";
                    break;
                case 5:
                    modeText = "区块随机化模式";
                    break;
            }
            
            // 添加到工具提示
            lines.add(1, class_2561.method_43470("Reblock模式: " + modeText).method_27692(class_124.field_1080));
            
            // 为不同模式添加帮助信息
            lines.add(2, class_2561.method_43470("潜行+右键切换模式").method_27692(class_124.field_1063));
            
            // Modes 1 to 5 each add one hint at index 3; mode 0 and unknown modes stop after the
            // two lines above.
            if (mode == 1) {
                lines.add(3, class_2561.method_43470("选择两个点后在聊天框输入名称").method_27692(class_124.field_1063));
            } else if (mode == 2) {
                lines.add(3, class_2561.method_43470("点击生成区块后在聊天框输入last移除").method_27692(class_124.field_1063));
            } else if (mode == 3) {
                lines.add(3, class_2561.method_43470("右键选择生成位置，配置参数生成指令").method_27692(class_124.field_1063));
            } else if (mode == 4) {
                lines.add(3, class_2561.method_43470("右键从物品栏选择方块创建集合").method_27692(class_124.field_1063));
            } else if (mode == 5) {
                lines.add(3, class_2561.method_43470("右键选择区域，配置区块随机化参数").method_27692(class_124.field_1063));
            }
        }
    }
}
