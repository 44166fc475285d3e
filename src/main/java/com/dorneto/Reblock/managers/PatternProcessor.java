/*
 * Reorders a list of block records into a placement order, optionally first giving each record a
 * block state drawn from a named set. sortBlocksForNormal is the entry point. It copies the input,
 * runs replaceBlocksWithSet when SetBlockManager reports the set exists, and forces pattern IDs
 * outside 0–7 to 3. It then either shuffles the list (pattern 0) or sorts it by one position
 * coordinate or by squared distance to the area centre, and logs the first three and last
 * positions. The caller's list is never reordered, because sorting and shuffling act on copies.
 */
package com.dorneto.Reblock.managers;

import com.dorneto.Reblock.Reblock;
import com.dorneto.Reblock.data.AreaRecord;
import com.dorneto.Reblock.data.BlockRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class PatternProcessor {
    private static final Random RANDOM = new Random();

    /**
     * 完全随机排序（每次结果完全不同）
     */
    private static List<BlockRecord> sortCompletelyRandom(List<BlockRecord> blocks, AreaRecord areaRecord) {
        // 复制原始列表，避免修改原数据
        List<BlockRecord> result = new ArrayList<>(blocks);
        // 以「当前时间+方块数量+区域特征」为种子，保证每次种子都极度随机
        long seed = System.nanoTime() + areaRecord.getBlockCount() + areaRecord.getMinX();
        // The seed sums nanoTime, block count and minX, so repeated calls on the same area give
        // different orders and an order cannot be reproduced from the area alone.
        Random random = new Random(seed);

        // 打乱列表（完全随机排序）
        Collections.shuffle(result, random);
        
        // For an empty list both values log as "空" instead of calling get(0), which would throw.
        Reblock.LOGGER.info("[排序调试] 随机排序完成：原始第一个位置={}, 随机后第一个位置={}", 
            blocks.isEmpty() ? "空" : blocks.get(0).getRelativePos(),
            result.isEmpty() ? "空" : result.get(0).getRelativePos());
        
        return result;
    }

    /**
     * Positions are kept and only states change, cycling through the set by index, so the output
     * has exactly as many records as the input.
     */
    private static List<BlockRecord> replaceBlocksWithSet(List<BlockRecord> blocks, String setName, boolean useSetBlocks) {
        List<BlockRecord> result = new ArrayList<>();
        List<String> setBlocks = SetBlockManager.getInstance().getSet(setName);

        if (setBlocks == null || setBlocks.isEmpty()) {
            Reblock.LOGGER.warn("[排序调试] 集合{}不存在/为空，跳过方块替换", setName);
            // This returns the given list itself, not a new one; sortBlocksForNormal passes its
            // own copy here.
            return blocks;
        }

        Reblock.LOGGER.info("[排序调试] 开始集合替换：集合名={}, 集合大小={}, 待替换方块数={}", 
            setName, setBlocks.size(), blocks.size());

        for (int i = 0; i < blocks.size(); i++) {
            BlockRecord original = blocks.get(i);
            // With a set of 3 entries and 7 blocks, the indices run 0,1,2,0,1,2,0.
            int setIndex = i % setBlocks.size();
            class_2248 block = SetBlockManager.getInstance().getBlockFromSet(setName, setIndex);
            
            // 集合中的方块无效时保留原方块状态
            class_2680 newState; 
            // A null from getBlockFromSet falls back to the original state, so an invalid set
            // entry never drops a record.
            if (block != null) {
                newState = block.method_9564();
            } else {
                newState = original.getState();
                Reblock.LOGGER.debug("[排序调试] 集合索引{}方块无效，使用原方块{}", 
                    setIndex, original.getState().method_26204().method_9518());
            }
            // A new record is built, so the caller's BlockRecord objects keep their old states.
            result.add(new BlockRecord(original.getRelativePos(), newState));
        }
        
        Reblock.LOGGER.info("[排序调试] 集合替换完成：替换后方块数={}", result.size());
        return result;
    }

    public static List<BlockRecord> sortBlocksForNormal(List<BlockRecord> blocks, AreaRecord areaRecord, int patternId, String setName, boolean useSetBlocks) {
        Reblock.LOGGER.info("[排序调试] 开始排序：patternId={}, 原始方块数={}, 集合名={}, 双阶段={}", 
            patternId, blocks.size(), setName, useSetBlocks);

        List<BlockRecord> sortedBlocks = new ArrayList<>(blocks);

        // The set name must be non-null and known to SetBlockManager before replacement runs;
        // otherwise the states are left as given.
        if (setName != null && SetBlockManager.getInstance().hasSet(setName)) {
            sortedBlocks = replaceBlocksWithSet(sortedBlocks, setName, useSetBlocks);
        }

        // 处理 patternId 超出范围的问题（0-7为有效值）
        boolean isPatternValid = patternId >= 0 && patternId <= 7;
        // For example, a patternId of -1 or 8 is logged and handled as pattern 3.
        if (!isPatternValid) {
            Reblock.LOGGER.warn("[排序调试] 无效 patternId={}（有效范围0-7），强制使用默认模式3（从左到右）", patternId);
            patternId = 3;
        }

        switch (patternId) {
            case 0: // 全局完全随机
                Reblock.LOGGER.info("[排序调试] 应用模式：0=全局完全随机");
                return sortCompletelyRandom(sortedBlocks, areaRecord);
            case 1: // 从上到下（Y降序）
                Reblock.LOGGER.info("[排序调试] 应用模式：1=从上到下（Y降序）");
                // The swapped arguments sort in descending order. List.sort is stable, so records
                // with equal values keep their earlier relative order.
                sortedBlocks.sort((a, b) -> Integer.compare(b.getRelativePos().method_10264(), a.getRelativePos().method_10264()));
                break;
            case 2: // 从下到上（Y升序）
                Reblock.LOGGER.info("[排序调试] 应用模式：2=从下到上（Y升序）");
                sortedBlocks.sort(Comparator.comparingInt(b -> b.getRelativePos().method_10264()));
                break;
            case 3: // 从左到右（X升序）-默认
                Reblock.LOGGER.info("[排序调试] 应用模式：3=从左到右（X升序）");
                sortedBlocks.sort(Comparator.comparingInt(b -> b.getRelativePos().method_10263()));
                break;
            case 4: // 从右到左（X降序）
                Reblock.LOGGER.info("[排序调试] 应用模式：4=从右到左（X降序）");
                sortedBlocks.sort((a, b) -> Integer.compare(b.getRelativePos().method_10263(), a.getRelativePos().method_10263()));
                break;
            case 5: // 从前往后（Z升序）
                Reblock.LOGGER.info("[排序调试] 应用模式：5=从前往后（Z升序）");
                sortedBlocks.sort(Comparator.comparingInt(b -> b.getRelativePos().method_10260()));
                break;
            case 6: // 从后往前（Z降序）
                Reblock.LOGGER.info("[排序调试] 应用模式：6=从后往前（Z降序）");
                sortedBlocks.sort((a, b) -> Integer.compare(b.getRelativePos().method_10260(), a.getRelativePos().method_10260()));
                break;
            case 7: // 从中心向外
                Reblock.LOGGER.info("[排序调试] 应用模式：7=从中心向外（距离升序）");
                // Ascending squared distance puts the record nearest the centre first; records at
                // equal distance keep their input order.
                sortedBlocks.sort(Comparator.comparingInt((BlockRecord b) ->
                        areaRecord.getDistanceSquaredToCenter(b.getRelativePos())));
                break;
            default:
                Reblock.LOGGER.error("[排序调试] 未处理的 patternId={}，兜底为从左到右", patternId);
                sortedBlocks.sort(Comparator.comparingInt(b -> b.getRelativePos().method_10263()));
                break;
        }

        // 打印排序后前3个方块位置，验证顺序
        if (!sortedBlocks.isEmpty()) {
            Reblock.LOGGER.info("[排序调试] 排序完成：最终方块数={}", sortedBlocks.size());
            // Math.min stops the loop early for lists with fewer than three records.
            for (int i = 0; i < Math.min(3, sortedBlocks.size()); i++) {
                class_2338 pos = sortedBlocks.get(i).getRelativePos();
                Reblock.LOGGER.info("[排序调试] 排序后第{}个方块：位置({},{},{})",
                    i+1, pos.method_10263(), pos.method_10264(), pos.method_10260());
            }
            // 打印最后1个方块位置，验证从上到下是否从高Y到低
            BlockRecord last = sortedBlocks.get(sortedBlocks.size()-1);
            Reblock.LOGGER.info("[排序调试] 排序后最后1个方块：位置({},{},{})",
                last.getRelativePos().method_10263(), last.getRelativePos().method_10264(), last.getRelativePos().method_10260());
        } else {
            Reblock.LOGGER.warn("[排序调试] 排序后方块列表为空！");
        }

        // This is the copy built at the start, possibly with states replaced, now in the chosen
        // order.
        return sortedBlocks;
    }
}
