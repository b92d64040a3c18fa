/*
 * Records what players take from the creative inventory and logs the net gain per material,
 * batching each player's rapid clicks. Each click adds signed amounts to pendingDeltas, keeps a
 * template stack per gained material in pendingDisplays, and replaces the player's scheduled flush
 * in pendingTasks. When 20 ticks pass with no further click, the flush removes all three entries
 * and sends one CREATIVE line for each material with a positive total. runTaskLater runs the flush
 * on the server thread, the same thread as the event, so the plain HashMaps are shared without
 * locks.
 */
package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class CreativeListener implements Listener {

    private final CreativeLoggerPlugin plugin;
    // Per-player net item changes, logged once the player stops clicking for a moment
    private final Map<UUID, Map<Material, Integer>> pendingDeltas = new HashMap<>();
    /**
     * Holds the first gained stack of each material, used for its display name and enchantments;
     * later stacks of the same material with other meta only add to the count.
     */
    private final Map<UUID, Map<Material, ItemStack>> pendingDisplays = new HashMap<>();
    private final Map<UUID, BukkitTask> pendingTasks = new HashMap<>();

    public CreativeListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every creative-menu click counts the cursor item as gained and the slot's
     * previous item (unless the click was outside the window) as lost. The
     * per-material sums are logged after 20 ticks without clicks; only positive
     * net gains are reported. Runs at MONITOR, so a click another plugin cancels is not counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreativeInventory(InventoryCreativeEvent event) {
        Player player = (Player) event.getWhoClicked();
        if (player.getGameMode() != GameMode.CREATIVE) return;

        UUID uuid = player.getUniqueId();
        // Example: swapping a slot holding 10 stone for a cursor of 64 diamonds records stone -10
        // and diamond +64.
        ItemStack oldItem = event.getSlot() == -999 ? null : event.getCurrentItem();
        ItemStack newItem = event.getCursor();

        // Consolidate
        Map<Material, Integer> delta = pendingDeltas.computeIfAbsent(uuid, k -> new HashMap<>());
        Map<Material, ItemStack> displays = pendingDisplays.computeIfAbsent(uuid, k -> new HashMap<>());
        
        if (oldItem != null && !oldItem.getType().isAir()) {
            delta.merge(oldItem.getType(), -oldItem.getAmount(), Integer::sum);
        }
        if (newItem != null && !newItem.getType().isAir()) {
            delta.merge(newItem.getType(), newItem.getAmount(), Integer::sum);
            // The stack is cloned so later changes to the cursor item do not alter the stored
            // template.
            displays.putIfAbsent(newItem.getType(), newItem.clone());
        }

        // Debounce: reset the timer
        BukkitTask prev = pendingTasks.remove(uuid);
        // Cancelling the previous flush means only the latest one runs, so a burst of clicks is
        // logged as one batch instead of once per click.
        if (prev != null) prev.cancel();
        
        // Log after 1 second (20 ticks) of no clicks
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The entries are removed at the start of the flush, so a click after it begins a
            // fresh batch.
            Map<Material, Integer> d = pendingDeltas.remove(uuid);
            Map<Material, ItemStack> disp = pendingDisplays.remove(uuid);
            pendingTasks.remove(uuid);
            
            // If the player went offline before the flush, the whole batch is dropped without
            // logging.
            if (d == null || !player.isOnline()) return;
            for (Map.Entry<Material, Integer> entry : d.entrySet()) {
                int gain = entry.getValue();
                // Taking 64 diamonds and putting them back nets 0, and losing 10 stone nets -10;
                // neither is logged.
                if (gain <= 0) continue; // Only net gains are logged
                
                Material mat = entry.getKey();
                ItemStack display = disp != null ? disp.get(mat) : null;
                // The template is cloned so setting the amount below does not change the stored
                // copy; a plain stack is used if no template exists.
                if (display == null) display = new ItemStack(mat);
                else display = display.clone();
                display.setAmount(gain);
                
                // formatEnchants returns "None" when there are none, which becomes empty strings.
                // Otherwise "enchants" gets the list wrapped as " [list]" with a leading space,
                // and "enchant-list" gets it unwrapped.
                String enchStr = formatEnchants(display);
                LogLine.of(LogCategory.CREATIVE)
                        .set("player", player.getName())
                        .set("item", formatItemName(display))
                        .set("amount", gain)
                        .set("enchants", enchStr.equals("None") ? "" : " [" + enchStr + "]")
                        .set("enchant-list", enchStr.equals("None") ? "" : enchStr)
                        .location(player.getLocation())
                        .send(plugin, player.getUniqueId());
            }
        }, 20L);
        pendingTasks.put(uuid, task);
    }

    static String formatItemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // hasDisplayName is true here, so displayName() is expected to be non-null. The result
            // reads as the custom name followed by the prettified material in parentheses.
            String display = PlainTextComponentSerializer
                    .plainText().serialize(Objects.requireNonNull(meta.displayName()));
            return display + " (" + ListenerUtil.prettify(item.getType().name()) + ")";
        }
        return ListenerUtil.prettify(item.getType().name());
    }

    static String formatEnchants(ItemStack item) {
        Map<Enchantment, Integer> enchants = item.getEnchantments();
        if (enchants.isEmpty()) {
            // Enchanted books keep their enchantments in EnchantmentStorageMeta,
            // which getEnchantments() doesn't report.
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof EnchantmentStorageMeta esm) {
                enchants = esm.getStoredEnchants();
            }
        }
        if (enchants.isEmpty()) return "None";
        // Each entry is the prettified key path without the namespace, a space and the numeric
        // level, joined with ", ".
        return enchants.entrySet().stream()
                .map(e -> ListenerUtil.prettify(e.getKey().getKey().getKey()) + " " + e.getValue())
                .collect(Collectors.joining(", "));
    }
}
