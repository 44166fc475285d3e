/*
 * Gson adapter that writes class_2338 values as {"x", "y", "z"} JSON objects and reads back either
 * that form or an older string form such as "BlockPos{x=1, y=2, z=3}". Whatever fails while
 * reading, including the adapter's own JsonParseExceptions, is caught and rethrown as a
 * JsonParseException that carries the input and the cause.
 */
package com.dorneto.Reblock.serializers;

import com.dorneto.Reblock.Reblock;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;

/**
 * BlockPos Gson序列化器
 * 用于处理BlockPos对象的JSON序列化和反序列化
 */
public class BlockPosSerializer implements JsonSerializer<class_2338>, JsonDeserializer<class_2338> {

    // 用于保存旧格式警告信息状态的标志
    private static final AtomicBoolean LEGACY_FORMAT_WARNED = new AtomicBoolean(false);

    // 用于解析旧格式JSON的模式
    private static final Pattern LEGACY_PATTERN = Pattern.compile(
            "([a-zA-Z_0-9]+\\{)?x=(-?\\d+),\\s*y=(-?\\d+),\\s*z=(-?\\d+)(})?"
    );

    @Override
    public JsonElement serialize(class_2338 pos, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // Coordinates come from method_10263, method_10264 and method_10260 in that order, under
        // the keys x, y and z.
        json.addProperty("x", pos.method_10263());
        json.addProperty("y", pos.method_10264());
        json.addProperty("z", pos.method_10260());
        return json;
    }

    @Override
    public class_2338 deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            if (json.isJsonObject()) {
                // 新格式: {"x": 1, "y": 2, "z": 3}
                JsonObject obj = json.getAsJsonObject();
                // Missing keys default to 0: {"x": 5} reads as (5, 0, 0); a key holding a
                // non-number makes getAsInt throw, which the outer catch wraps.
                int x = obj.has("x") ? obj.get("x").getAsInt() : 0;
                int y = obj.has("y") ? obj.get("y").getAsInt() : 0;
                int z = obj.has("z") ? obj.get("z").getAsInt() : 0;
                return new class_2338(x, y, z);
            } else if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                // 旧格式: "BlockPos{x=1, y=2, z=3}"
                String posStr = json.getAsString().trim();
                Matcher matcher = LEGACY_PATTERN.matcher(posStr);
                // The whole trimmed string must match; the "Name{" prefix and the "}" suffix are
                // each optional, so both "BlockPos{x=1, y=-2, z=3}" and "x=1,y=-2,z=3" are read.
                if (matcher.matches()) {
                    // 如果是第一次遇到旧格式，打印警告
                    if (LEGACY_FORMAT_WARNED.compareAndSet(false, true)) {
                        Reblock.LOGGER.warn("检测到旧格式 BlockPos: {}，建议重新保存数据以转换为新格式", posStr);
                    }

                    // 从匹配组中提取坐标值
                    int x = Integer.parseInt(matcher.group(2));
                    int y = Integer.parseInt(matcher.group(3));
                    int z = Integer.parseInt(matcher.group(4));
                    return new class_2338(x, y, z);
                } else {
                    throw new JsonParseException("无法解析旧格式 BlockPos: " + posStr);
                }
            } else {
                // Numbers, booleans, arrays and JSON null all end up here.
                throw new JsonParseException("无法解析 BlockPos，未知格式: " + json);
            }
        } catch (Exception e) {
            // 包装任何可能的异常
            throw new JsonParseException("解析 BlockPos 失败: " + json, e);
        }
    }
}
