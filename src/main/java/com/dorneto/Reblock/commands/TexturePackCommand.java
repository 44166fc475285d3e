/*
 * Registers two Brigadier command trees, texture for players and textureadmin for elevated
 * sources, and implements every node as a static handler. Each handler reads its arguments from
 * the CommandContext, queries or updates the shared TexturePackManager singleton, and replies with
 * formatted text. All lasting state lives in that manager: the scanned packs, each player's
 * selected pack keyed by the string from method_5845(), and per-pack replacement rules. The name
 * "default" acts as a pseudo-pack that needs no scanned entry. Handlers return 1 on success and 0
 * when they refuse or fail, and Brigadier passes that value back as the command result.
 */
package com.dorneto.Reblock.commands;

import com.dorneto.Reblock.managers.TexturePackManager;
import com.dorneto.Reblock.util.ResourcePackReader;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/**
 * Holds only static members and no fields, so every handler works purely through
 * TexturePackManager.getInstance(); the private handlers are reached only through the method
 * references wired in register.
 */
public class TexturePackCommand {
    
    /**
     * Builds both literal trees in a single call, so it must run against the dispatcher before any
     * handler can be reached. On the texture root, the scan child carries its own requires check
     * with argument 2, stricter than the root's 0. The list, use, default, info and rules children
     * inherit only the root check. The info node executes with or without a pack argument,
     * choosing showMyPackInfo or showPackInfo. The removerule original argument is completed from
     * the chosen pack's rules instead of from the whole block list.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // 普通玩家命令 - 查看和使用材质包
        dispatcher.register(class_2170.method_9247("texture")
            .requires(source -> source.method_9259(0)) // 所有玩家可用
            .executes(TexturePackCommand::showCurrentPack)
            .then(class_2170.method_9247("scan")
                .requires(source -> source.method_9259(2)) // 扫描需要管理员权限
                .executes(TexturePackCommand::scanResourcePacks))
            .then(class_2170.method_9247("list")
                .executes(TexturePackCommand::listResourcePacks))
            .then(class_2170.method_9247("use")
                .then(class_2170.method_9244("pack", StringArgumentType.word())
                    .suggests(TexturePackCommand::suggestResourcePacks)
                    .executes(TexturePackCommand::useResourcePack)))
            .then(class_2170.method_9247("default")
                .executes(TexturePackCommand::useDefaultPack))
            .then(class_2170.method_9247("info")
                .executes(TexturePackCommand::showMyPackInfo)
                .then(class_2170.method_9244("pack", StringArgumentType.word())
                    .suggests(TexturePackCommand::suggestResourcePacks)
                    .executes(TexturePackCommand::showPackInfo)))
            .then(class_2170.method_9247("rules")
                .then(class_2170.method_9244("pack", StringArgumentType.word())
                    .suggests(TexturePackCommand::suggestResourcePacks)
                    .executes(TexturePackCommand::showPackRules)))
        );
        
        // 管理员命令
        dispatcher.register(class_2170.method_9247("textureadmin")
            .requires(source -> source.method_9259(2)) // 需要二级权限
            .then(class_2170.method_9247("addrule")
                .then(class_2170.method_9244("pack", StringArgumentType.word())
                    .suggests(TexturePackCommand::suggestResourcePacks)
                    .then(class_2170.method_9244("original", class_2232.method_9441())
                        .suggests((context, builder) -> {
                            // 建议已注册的方块ID
                            // Any registered block ID that starts with the typed text is offered
                            // here, because a new rule may name any block as its original.
                            return ReblockCommands.getUnifiedBlockSuggestions(context, builder);
                        })
                        .then(class_2170.method_9244("replacement", class_2232.method_9441())
                            .suggests((context, builder) -> {
                                // 建议已注册的方块ID
                                // The replacement side offers the same block list, so a rule
                                // may map a block to any other registered block.
                                return ReblockCommands.getUnifiedBlockSuggestions(context, builder);
                            })
                            .executes(TexturePackCommand::addReplacementRule)))))
            .then(class_2170.method_9247("removerule")
                .then(class_2170.method_9244("pack", StringArgumentType.word())
                    .suggests(TexturePackCommand::suggestResourcePacks)
                    .then(class_2170.method_9244("original", class_2232.method_9441())
                        .suggests(TexturePackCommand::suggestPackBlocks)
                        .executes(TexturePackCommand::removeReplacementRule))))
            .then(class_2170.method_9247("reload")
                .executes(TexturePackCommand::reloadResourcePacks))
        );
    }
    
    /**
     * Shares its steps with reloadResourcePacks. It re-initializes the manager with the value from
     * method_9211() and then rescans, so the count it reports reflects the folder at this moment
     * rather than an earlier scan.
     */
    private static int scanResourcePacks(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        // 重新初始化并扫描
        TexturePackManager.getInstance().initialize(source.method_9211());
        // The rescan comes after initialize so it runs against the freshly initialized manager.
        TexturePackManager.getInstance().rescanResourcePacks();
        
        List<String> packs = TexturePackManager.getInstance().getAvailableTexturePacks();
        
        source.method_45068(class_2561.method_43470("§a✓ 已扫描材质包文件夹")
            .method_10852(class_2561.method_43470("\n§7找到 §e" + packs.size() + " §7个材质包")));
            
        // The follow-up hint pointing to /texture list appears only when at least one pack was
        // found. With zero packs, the reply is just the count line.
        if (packs.size() > 0) {
            source.method_45068(class_2561.method_43470("§7使用 §e/texture list §7查看列表"));
        }
        
        return 1;
    }
    
    private static int listResourcePacks(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        // An empty list returns early with advice and still counts as success (1), because showing
        // nothing to list is not an error.
        List<String> packs = TexturePackManager.getInstance().getAvailableTexturePacks();
        
        if (packs.isEmpty()) {
            source.method_45068(class_2561.method_43470("§6未找到材质包")
                .method_10852(class_2561.method_43470("\n§7请确保在 §eresourcepacks §7文件夹中有材质包文件"))
                .method_10852(class_2561.method_43470("\n§7或使用 §e/texture scan §7重新扫描")));
            return 1;
        }
        
        // 获取玩家当前使用的材质包
        String currentPack = "";
        // For a non-player source, currentPack stays the empty string, so isCurrent is true only
        // for a pack whose name is itself empty.
        if (source.method_44023() != null) {
            currentPack = TexturePackManager.getInstance()
                .getPlayerTexturePack(source.method_44023().method_5845());
        }
        
        // A single mutable text is built up by appending parts and sent once at the end, so the
        // whole list arrives as one reply.
        class_5250 message = class_2561.method_43470("§6=== 可用材质包 (§e" + packs.size() + "§6个) ===\n\n");
        
        for (String packName : packs) {
            ResourcePackReader.ResourcePackInfo pack = TexturePackManager.getInstance().getTexturePack(packName);
            // Marking the current pack is a plain string comparison of names, so a player whose
            // selection is "default" sees no entry marked, because "default" is never part of this
            // list.
            boolean isCurrent = packName.equals(currentPack);
            
            String prefix = isCurrent ? "§a✓ " : "§7• ";
            
            // Each name becomes its own styled segment: green when current, yellow otherwise, with
            // a hover tooltip and a click event carrying "/texture info <name>". For example, a
            // pack named retro yields a click on "/texture info retro".
            message.method_10852(class_2561.method_43470(prefix))
                   .method_10852(class_2561.method_43470(packName)
                       .method_27694(style -> style
                           .method_10977(isCurrent ? class_124.field_1060 : class_124.field_1054) // 当前的绿色，其他的黄色
                           .method_10949(new class_2568(class_2568.class_5247.field_24342, 
                               class_2561.method_43470("点击查看详情")))
                           .method_10958(new class_2558(class_2558.class_2559.field_11750, "/texture info " + packName))));
            
            // A listed name may have no info object; in that case the texture count is omitted
            // instead of dereferencing null.
            if (pack != null) {
                message.method_10852(class_2561.method_43470(" §7(" + pack.getTextureCount() + "个纹理)"));
            }
            
            if (isCurrent) {
                message.method_10852(class_2561.method_43470(" §a[当前]"));
            }
            
            // The trailing newline is appended per entry, so the usage footer below starts after a
            // blank line.
            message.method_10852(class_2561.method_43470("\n"));
        }
        
        message.method_10852(class_2561.method_43470("\n§6使用:"))
               .method_10852(class_2561.method_43470("\n§7/texture use <名称> §8- 使用材质包"))
               .method_10852(class_2561.method_43470("\n§7/texture info <名称> §8- 查看详情"))
               .method_10852(class_2561.method_43470("\n§7/texture scan §8- 重新扫描材质包"));
        
        source.method_45068(message);
        return 1;
    }
    
    /**
     * Handles the bare /texture command. For "default" it prints a short notice and returns 1. For
     * any other selection it returns whatever showPackInfoInternal returns, which is 0 if the
     * stored pack no longer exists.
     */
    private static int showCurrentPack(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        // The selection is per player, so a source without a player gets an error and 0 instead of
        // a lookup.
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("只有玩家可以使用此命令"));
            return 0;
        }
        
        String playerUUID = source.method_44023().method_5845();
        String currentPack = TexturePackManager.getInstance().getPlayerTexturePack(playerUUID);
        
        // Relies on getPlayerTexturePack returning a non-null name for every player, including
        // those who never chose a pack.
        if (currentPack.equals("default")) {
            source.method_45068(class_2561.method_43470("§6当前使用: §a默认材质包 (原版)")
                .method_10852(class_2561.method_43470("\n§7未应用任何材质包替换规则")));
        } else {
            // 显示当前材质包的详细信息
            return showPackInfoInternal(source, currentPack);
        }
        
        return 1;
    }
    
    /**
     * Unlike showCurrentPack, this always delegates to showPackInfoInternal, so a "default"
     * selection shows the full default-pack block instead of the short notice.
     */
    private static int showMyPackInfo(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("只有玩家可以使用此命令"));
            return 0;
        }
        
        String playerUUID = source.method_44023().method_5845();
        String currentPack = TexturePackManager.getInstance().getPlayerTexturePack(playerUUID);
        
        return showPackInfoInternal(source, currentPack);
    }
    
    /**
     * The pack argument is taken as typed; existence is checked inside showPackInfoInternal, not
     * by the suggestion list.
     */
    private static int showPackInfo(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String packName = StringArgumentType.getString(context, "pack");
        
        return showPackInfoInternal(source, packName);
    }
    
    /**
     * Shared renderer for every info route. It validates the name, builds either the default block
     * or the scanned-pack block, optionally appends a switch button, and sends everything as one
     * message.
     */
    private static int showPackInfoInternal(class_2168 source, String packName) {
        ResourcePackReader.ResourcePackInfo pack = TexturePackManager.getInstance().getTexturePack(packName);
        
        // Trace: for "default" with no scanned entry, pack is null but the name matches, so the
        // default block is shown. For "foo" with no entry, the error is sent and 0 is returned.
        // Past this check, pack is non-null whenever the name is not "default".
        if (pack == null && !packName.equals("default")) {
            source.method_9213(class_2561.method_43470("§c材质包不存在: " + packName));
            return 0;
        }
        
        class_5250 message;
        
        if (packName.equals("default")) {
            message = class_2561.method_43470("§6=== 默认材质包 ===\n")
                .method_10852(class_2561.method_43470("§e名称: §a默认 (原版)\n"))
                .method_10852(class_2561.method_43470("§e描述: §f不进行任何方块替换\n"))
                .method_10852(class_2561.method_43470("§e状态: §a始终可用"));
        } else {
            message = class_2561.method_43470("§6=== 材质包信息 ===\n")
                .method_10852(class_2561.method_43470("§e名称: §a" + pack.getName() + "\n"))
                .method_10852(class_2561.method_43470("§e描述: §f" + pack.getDescription() + "\n"))
                .method_10852(class_2561.method_43470("§e纹理数量: §d" + pack.getTextureCount() + "个\n"))
                .method_10852(class_2561.method_43470("§e文件路径: §7" + pack.getPath() + "\n"));
            
            // The pack format line is shown only for positive values, so a zero or negative format
            // is left out of the reply.
            if (pack.getPackFormat() > 0) {
                message.method_10852(class_2561.method_43470("§ePack格式: §b" + pack.getPackFormat() + "\n"));
            }
        }
        
        // 玩家当前未使用此材质包时，添加切换按钮
        if (source.method_44023() != null) {
            String currentPack = TexturePackManager.getInstance()
                .getPlayerTexturePack(source.method_44023().method_5845());
            // The switch button appears only when the viewer is a player whose current selection
            // differs from packName. Console sources and players already using the pack get no
            // button.
            if (!packName.equals(currentPack)) {
                message.method_10852(class_2561.method_43470("\n"))
                       .method_10852(class_2561.method_43470("[点击使用]")
                           .method_27694(style -> style
                               .method_10977(class_124.field_1060) // 绿色
                               .method_10958(new class_2558(class_2558.class_2559.field_11750, "/texture use " + packName))
                               .method_10949(new class_2568(class_2568.class_5247.field_24342, 
                                   class_2561.method_43470("切换到 " + packName)))));
            }
        }
        
        source.method_45068(message);
        return 1;
    }
    
    /**
     * Selects a pack for the calling player. "default" is accepted without any scanned entry,
     * while any other name must resolve to pack info before the selection is stored.
     */
    private static int useResourcePack(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("只有玩家可以使用此命令"));
            return 0;
        }
        
        String playerUUID = source.method_44023().method_5845();
        String packName = StringArgumentType.getString(context, "pack");
        
        // 处理默认材质包
        if (packName.equals("default")) {
            // The default branch stores the selection and returns before any lookup or rule count,
            // matching the suggestion list that always offers "default".
            TexturePackManager.getInstance().setPlayerTexturePack(playerUUID, "default");
            source.method_45068(class_2561.method_43470("§a✓ 已切换到默认材质包 (原版)"));
            return 1;
        }
        
        // A missing pack leaves the player's previous selection untouched, because
        // setPlayerTexturePack is only reached after this check.
        ResourcePackReader.ResourcePackInfo pack = TexturePackManager.getInstance().getTexturePack(packName);
        if (pack == null) {
            source.method_9213(class_2561.method_43470("§c材质包不存在: " + packName));
            source.method_45068(class_2561.method_43470("§7使用 §e/texture list §7查看可用材质包"));
            return 0;
        }
        
        // Storing the selection here only records the choice; the reply states that the effect
        // applies on the next /reblock play.
        TexturePackManager.getInstance().setPlayerTexturePack(playerUUID, packName);
        
        // 显示应用的材质包信息
        Map<String, String> rules = TexturePackManager.getInstance().getReplacementRules(packName);
        
        class_5250 message = class_2561.method_43470("§a✓ 已切换到材质包: §e" + pack.getName() + "\n")
               .method_10852(class_2561.method_43470("§7下次使用 §e/reblock play §7时会应用材质包效果\n"));
               
        // A pack with zero rules can still be selected; the player is only warned that selecting
        // it will replace nothing until rules are added.
        if (rules.isEmpty()) {
            message.method_10852(class_2561.method_43470("\n§c⚠ 此材质包暂无替换规则\n"))
                   .method_10852(class_2561.method_43470("§7请管理员使用 §e/textureadmin addrule §7添加规则"));
        } else {
            message.method_10852(class_2561.method_43470("\n§a✔ 已配置 §e" + rules.size() + " §a个替换规则"));
        }
        
        source.method_45068(message);
        return 1;
    }
    
    /**
     * Same effect as "/texture use default" through a dedicated literal, with the same non-player
     * rejection.
     */
    private static int useDefaultPack(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("只有玩家可以使用此命令"));
            return 0;
        }
        
        String playerUUID = source.method_44023().method_5845();
        
        TexturePackManager.getInstance().setPlayerTexturePack(playerUUID, "default");
        source.method_45068(class_2561.method_43470("§a✓ 已切换到默认材质包 (原版)"));
        
        return 1;
    }
    
    /**
     * Lists the rules for any typed name, including names with no scanned pack, because existence
     * is not checked here.
     */
    private static int showPackRules(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String packName = StringArgumentType.getString(context, "pack");
        
        Map<String, String> rules = TexturePackManager.getInstance().getReplacementRules(packName);
        
        // Both a null map and an empty one lead to the same "no rules" reply, which still returns
        // 1.
        if (rules == null || rules.isEmpty()) {
            source.method_45068(class_2561.method_43470("§6材质包 §e" + packName + " §6暂无替换规则")
                .method_10852(class_2561.method_43470("\n§7使用 §e/textureadmin addrule §7添加规则")));
            return 1;
        }
        
        class_5250 message = class_2561.method_43470("§6=== " + packName + " 替换规则 (" + rules.size() + "个) ===\n\n");
        
        // The numbering is 1-based and follows the map's own iteration order, so the order shown
        // depends on the manager's map type.
        int index = 1;
        for (Map.Entry<String, String> entry : rules.entrySet()) {
            message.method_10852(class_2561.method_43470("§e" + index + ". §f" + entry.getKey() + 
                                " §7-> §a" + entry.getValue() + "\n"));
            index++;
        }
        
        source.method_45068(message);
        return 1;
    }
    
    /**
     * Both block arguments are read back as class_2960 values and stored through their toString()
     * form, which becomes the rule key and value.
     */
    private static int addReplacementRule(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        String packName = StringArgumentType.getString(context, "pack");
        class_2960 original = class_2232.method_9443(context, "original");
        class_2960 replacement = class_2232.method_9443(context, "replacement");
        
        // A false result is reported as a failure and the handler returns 0. The reason given to
        // the user is the one printed in the error text, not one checked here.
        boolean success = TexturePackManager.getInstance().addReplacementRule(
            packName, original.toString(), replacement.toString());
        
        if (success) {
            source.method_45068(class_2561.method_43470("§a✓ 已添加替换规则: §f" + original + 
                              " §7-> §a" + replacement));
        } else {
            source.method_9213(class_2561.method_43470("§c添加失败: 材质包不存在或规则已存在"));
            return 0;
        }
        
        return 1;
    }
    
    /**
     * Removes the rule whose key equals the original argument's toString(). Any exception thrown
     * by the manager is caught and reported with its message instead of propagating out of the
     * command.
     */
    private static int removeReplacementRule(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        String packName = StringArgumentType.getString(context, "pack");
        class_2960 original = class_2232.method_9443(context, "original");
        
        // The try covers only the manager call and the replies; argument parsing above it runs
        // outside this handler's catch.
        try {
            boolean success = TexturePackManager.getInstance().removeReplacementRule(packName, original.toString());
            
            if (success) {
                source.method_45068(class_2561.method_43470("§a✓ 已删除替换规则: §f" + original));
            } else {
                source.method_9213(class_2561.method_43470("§c删除失败: 规则不存在"));
                return 0;
            }
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("§c删除规则功能未实现或出现错误: " + e.getMessage()));
            return 0;
        }
        
        return 1;
    }
    
    /**
     * Same initialize-then-rescan sequence as scanResourcePacks, exposed under textureadmin. It
     * reports the loaded count without the follow-up list hint.
     */
    private static int reloadResourcePacks(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        
        // initialize receives the current method_9211() value each time, so repeated reloads
        // re-run initialization and do not reuse earlier state.
        TexturePackManager.getInstance().initialize(source.method_9211());
        TexturePackManager.getInstance().rescanResourcePacks();
        
        List<String> packs = TexturePackManager.getInstance().getAvailableTexturePacks();
        
        source.method_45068(class_2561.method_43470("§a✓ 已重新加载材质包管理器")
            .method_10852(class_2561.method_43470("\n§7加载了 §e" + packs.size() + " §7个材质包")));
        
        return 1;
    }
    
    /**
     * Offers "default" first, with a tooltip, then every scanned name. No prefix filter is applied
     * here, so the same full set is offered whatever text has been typed.
     */
    private static CompletableFuture<Suggestions> suggestResourcePacks(
            CommandContext<class_2168> context, SuggestionsBuilder builder) {
        // The pack list is fetched on each suggestion request, so names appear as soon as a scan
        // or reload has picked them up.
        List<String> packs = TexturePackManager.getInstance().getAvailableTexturePacks();
        
        // 添加默认材质包选项
        builder.suggest("default", 
            class_2561.method_43470("默认材质包 (原版)"));
        
        // 添加扫描到的材质包
        for (String pack : packs) {
            builder.suggest(pack);
        }
        
        return builder.buildFuture();
    }
    
    /**
     * Completes the removerule original argument from the keys of the chosen pack's rules, using
     * the pack argument already parsed earlier in the same command.
     */
    private static CompletableFuture<Suggestions> suggestPackBlocks(
            CommandContext<class_2168> context, SuggestionsBuilder builder) {
        String packName = StringArgumentType.getString(context, "pack");
        Map<String, String> rules = TexturePackManager.getInstance().getReplacementRules(packName);
        
        if (rules != null) {
            for (String original : rules.keySet()) {
                // A key matches when either the full key or the part after its first colon starts
                // with the typed text. For example, typing "sto" offers "minecraft:stone" through
                // the second test. A key with no colon gives indexOf of -1, so substring(0) is the
                // whole key, and the two tests coincide.
                if (original.startsWith(builder.getRemaining()) || original.substring(original.indexOf(':') + 1).startsWith(builder.getRemaining())) {
                    builder.suggest(original);
                }
            }
        }
        
        return builder.buildFuture();
    }
}
