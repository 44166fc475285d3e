/*
 * Collects block records under a name and keeps an axis-aligned bounding box of their relative
 * positions, widening it as each block is added. The center, corner, size and squared-distance
 * queries all read those bounds.
 */
package com.dorneto.Reblock.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;

public class AreaRecord {
    private final String name;
    private final List<BlockRecord> blocks;

    // 範囲情報
    private int minX = Integer.MAX_VALUE;
    /**
     * Mins start at Integer.MAX_VALUE and maxes at Integer.MIN_VALUE, so the first addBlock sets
     * each min and max to that block's coordinate; with no blocks they keep these extremes.
     */
    private int maxX = Integer.MIN_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxZ = Integer.MIN_VALUE;

    public AreaRecord() {
        this("");
    }

    public AreaRecord(String name) {
        this.name = name;
        this.blocks = new ArrayList<>();
    }

    public void addBlock(BlockRecord block) {
        // Bounds widen only here, so blocks must come through addBlock for the box to match the
        // list.
        blocks.add(block);

        // 範囲情報を更新（相対座標を使用）
        class_2338 pos = block.getRelativePos();
        minX = Math.min(minX, pos.method_10263());
        maxX = Math.max(maxX, pos.method_10263());
        minY = Math.min(minY, pos.method_10264());
        maxY = Math.max(maxY, pos.method_10264());
        minZ = Math.min(minZ, pos.method_10260());
        maxZ = Math.max(maxZ, pos.method_10260());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so adding to it directly leaves the bounds unchanged.
     */
    public List<BlockRecord> getBlocks() {
        return blocks;
    }


    public int getBlockCount() {
        return blocks.size();
    }

    // 範囲アクセサ
    public int getMinX() {
        return minX;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxZ() {
        return maxZ;
    }

    // 中心座標を取得（相対座標）
    public class_2338 getCenterPos() {
        // Integer division truncates toward zero: min -3 and max 0 give -1, min 1 and max 4 give
        // 2.
        return new class_2338((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    // 中心からの距離（ユークリッド距離の2乗）を計算
    public int getDistanceSquaredToCenter(class_2338 relativePos) {
        class_2338 center = getCenterPos();
        int dx = relativePos.method_10263() - center.method_10263();
        int dy = relativePos.method_10264() - center.method_10264();
        int dz = relativePos.method_10260() - center.method_10260();
        // Squared distance needs no square root; an offset of (1, 2, 2) gives 9.
        return dx * dx + dy * dy + dz * dz;
    }

    // AABBの角座標を取得
    public class_2338 getMinCorner() {
        return new class_2338(minX, minY, minZ);
    }

    public class_2338 getMaxCorner() {
        return new class_2338(maxX, maxY, maxZ);
    }

    // 範囲のサイズを取得
    public class_2338 getSize() {
        // Adds 1 because both bounds are inclusive: minX 2 and maxX 4 span 3 blocks.
        return new class_2338(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
    }
}
