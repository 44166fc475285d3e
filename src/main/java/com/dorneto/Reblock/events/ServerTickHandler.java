/*
 * Runs the generation manager's work at the end of each world tick and times it. On every 100th
 * call it averages that call's duration with the one saved at the previous 100th call, and prints
 * the result only when it exceeds 20 ms.
 */
package com.dorneto.Reblock.events;

import com.dorneto.Reblock.managers.GenerationManager;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3218;

/**
 * 服务器刻处理器
 * 负责处理生成任务的tick
 */
public class ServerTickHandler implements ServerTickEvents.EndWorldTick {
    private long lastTickTime = 0;
    private int tickCounter = 0;
    @Override
    public void onEndTick(class_3218 world) {
        long startTime = System.nanoTime();
        // 处理生成任务
        GenerationManager.getInstance().tick(world);

        // 性能监控
        long tickTime = System.nanoTime() - startTime;
        tickCounter++;
        if (tickCounter % 100 == 0) {
            if (lastTickTime > 0) {
                // Example: 30 ms now and 14 ms saved give (30 + 14) / 2 = 22 ms, which is printed.
                double avgMsPerTick = (tickTime + lastTickTime) / 2.0 / 1_000_000.0;
                if (avgMsPerTick > 20.0) { // 超过20ms
                    System.out.println("[Reblock] Tick处理平均时间: " +
                            String.format("%.2f", avgMsPerTick) + "ms");
                }
            }
            lastTickTime = tickTime;
        }
    }
}
