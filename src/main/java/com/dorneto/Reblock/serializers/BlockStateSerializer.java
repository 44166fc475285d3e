/*
 * Gson adapter that writes class_2680 values as {"block": id, "properties": {name: value}} and
 * reads them back. Reading also takes a bare block id string, which yields that block's
 * method_9564 state and logs a warning. A malformed or unregistered block id throws
 * JsonParseException, while a bad or unknown property is logged and skipped, so the rest of the
 * state still loads.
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
import java.util.Optional;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BlockStateSerializer implements JsonSerializer<class_2680>, JsonDeserializer<class_2680> {

    @Override
    public JsonElement serialize(class_2680 state, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        // The block of the state (method_26204) is written as its id string from
        // class_7923.field_41175.
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        json.addProperty("block", blockId.toString());

        JsonObject properties = new JsonObject();
        // One entry per property of the state, with each value written as the string method_11901
        // gives for it.
        for (class_2769<?> prop : state.method_28501()) {
            String value = getPropertyValueAsString(state, prop);
            properties.addProperty(prop.method_11899(), value);
        }

        // A block without properties is written as just {"block": "minecraft:stone"}, with no
        // properties key.
        if (properties.size() > 0) {
            json.add("properties", properties);
        }

        return json;
    }

    /**
     * The type parameter ties the property to its value type, so method_11901 accepts the value
     * that method_11654 returns for a class_2769<?>.
     */
    private <T extends Comparable<T>> String getPropertyValueAsString(class_2680 state, class_2769<T> prop) {
        return prop.method_11901(state.method_11654(prop));
    }

    @Override
    public class_2680 deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            // 处理旧格式：直接是方块ID字符串
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                String blockIdStr = json.getAsString();
                // method_12829 gives null for a malformed id string.
                class_2960 blockId = class_2960.method_12829(blockIdStr);
                if (blockId == null) {
                    throw new JsonParseException("无效的方块ID格式: " + blockIdStr);
                }

                class_2248 block = class_7923.field_41175.method_10223(blockId);
                // The block is only returned after method_10250 confirms the id is registered;
                // otherwise reading fails.
                if (!class_7923.field_41175.method_10250(blockId)) {
                    Reblock.LOGGER.error("无法找到方块: " + blockIdStr);
                    throw new JsonParseException("未知方块: " + blockIdStr);
                }

                // 打印警告信息，帮助用户发现可能的升级需求
                Reblock.LOGGER.warn("检测到旧格式 BlockState: {}，建议重新保存数据以包含完整属性信息", blockIdStr);

                // 对于旧格式，只能返回默认状态
                return block.method_9564();
            }

            // 处理新格式：包含方块ID和属性的JSON对象
            if (!json.isJsonObject()) {
                throw new JsonParseException("无法解析 BlockState，未知格式: " + json);
            }

            JsonObject obj = json.getAsJsonObject();
            // A missing "block" key makes obj.get return null and the call throw; the catch below
            // rethrows it as JsonParseException.
            String blockIdStr = obj.get("block").getAsString();
            class_2960 blockId = class_2960.method_12829(blockIdStr);
            if (blockId == null) {
                throw new JsonParseException("无效的方块ID格式: " + blockIdStr);
            }

            class_2248 block = class_7923.field_41175.method_10223(blockId);
            if (!class_7923.field_41175.method_10250(blockId)) {
                Reblock.LOGGER.error("无法找到方块: " + blockIdStr);
                throw new JsonParseException("未知方块: " + blockIdStr);
            }

            // Starts from the block's method_9564 state and overrides properties one at a time, so
            // properties absent from the JSON keep their method_9564 values.
            class_2680 state = block.method_9564();

            if (obj.has("properties")) {
                JsonObject properties = obj.getAsJsonObject("properties");

                // 检查已知属性
                for (class_2769<?> prop : state.method_28501()) {
                    String propName = prop.method_11899();
                    if (properties.has(propName)) {
                        // Values are read as strings, so a JSON number such as 3 is parsed as "3".
                        String valueStr = properties.get(propName).getAsString();
                        // Each call returns a new state; a value that cannot be applied leaves the
                        // state as it was and the loop goes on.
                        state = setProperty(state, prop, valueStr, blockIdStr);
                    }
                }

                // 检查并警告未使用的属性
                for (String jsonPropName : properties.keySet()) {
                    // Only names the block does not have are warned here; known names with bad
                    // values were already logged by setProperty.
                    boolean isKnownProperty = state.method_28501().stream()
                            .anyMatch(prop -> prop.method_11899().equals(jsonPropName));
                    if (!isKnownProperty) {
                        Reblock.LOGGER.warn("方块 " + blockIdStr + " 不支持属性: " + jsonPropName);
                    }
                }
            }

            return state;
        } catch (Exception e) {
            // 添加详细的错误日志
            Reblock.LOGGER.error("解析BlockState失败: " + json, e);
            // Logged before rethrowing, so the failure shows in the log even when the caller
            // catches it.
            throw new JsonParseException("解析BlockState失败: " + json, e);
        }
    }

    private <T extends Comparable<T>> class_2680 setProperty(class_2680 state, class_2769<T> property,
                                                             String value, String blockId) {
        try {
            // method_11900 parses the string; an empty Optional is routed to the catch below like
            // any other failure.
            Optional<T> parsedValue = property.method_11900(value);
            if (!parsedValue.isPresent()) {
                throw new IllegalArgumentException("无法解析值");
            }

            T parsedVal = parsedValue.get();

            // 验证值是否在有效范围内
            if (!property.method_11898().contains(parsedVal)) {
                throw new IllegalArgumentException("值不在有效范围内");
            }

            return state.method_11657(property, parsedVal);
        } catch (Exception e) {
            // 获取所有有效值并格式化
            StringBuilder validValues = new StringBuilder();
            // Lists every allowed value as a string, for example "north, south, west, east", for
            // the error message.
            for (T val : property.method_11898()) {
                if (validValues.length() > 0) validValues.append(", ");
                validValues.append(property.method_11901(val));
            }

            // The error is logged here and not thrown, so one bad property does not fail the whole
            // state.
            Reblock.LOGGER.error("方块 " + blockId + " 的属性 " +
                    property.method_11899() + " 无法使用值 '" + value + "'", e);
            Reblock.LOGGER.error("有效的值为: " + validValues.toString());

            // 返回未修改的状态而不是抛出异常
            return state;
        }
    }
}
