// Stand-in for Fabric used to run the mod here; written from the mod's calls, not Fabric's code.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/** Lets listeners add lines to an item's tooltip; the lines start with the item's name. */
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, context, lines) -> {
        for (ItemTooltipCallback listener : listeners) {
            listener.getTooltip(stack, context, lines);
        }
    });

    void getTooltip(class_1799 stack, class_1836 context, List<class_2561> lines);
}
