package com.valvimex.commands;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.LineFormat;
import com.valvimex.config.Settings;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogCategory;
import com.valvimex.watch.WatchAspect;
import com.valvimex.watch.WatchEntry;
import com.valvimex.watch.WatchManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The chest menus behind /creativelog setup. Every click in them is cancelled and handled here;
 * only config admins may change anything. Chat pastes are left to {@link SetupManager}.
 */
public class SetupGui implements Listener {

    private static final int BOTTOM_ROW = 45;

    private final CreativeLoggerPlugin plugin;
    private final SetupManager setup;

    /** Holder of a menu's inventory: which menu it is, whom it is about, and what each slot does. */
    private static final class Menu implements InventoryHolder {
        private final String name;
        private final UUID subject;
        private final Inventory inventory;
        private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();

        private Menu(String name, UUID subject, String title) {
            this.name = name;
            this.subject = subject;
            this.inventory = Bukkit.createInventory(this, 54, Component.text(title));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void set(int slot, Material material, String label, List<String> lore,
                         BiConsumer<Player, ClickType> action) {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(label, NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));
            meta.lore(lore.stream().map(l -> Component.text(l, NamedTextColor.GRAY)).toList());
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
            actions.put(slot, action);
        }
    }

    public SetupGui(CreativeLoggerPlugin plugin, SetupManager setup) {
        this.plugin = plugin;
        this.setup = setup;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        BiConsumer<Player, ClickType> action = menu.actions.get(event.getRawSlot());
        if (action == null) return;
        if (!plugin.getSettings().isConfigAdmin(player)) {
            player.sendMessage(Component.text("  Only config admins can change CreativeLogger settings.",
                    NamedTextColor.RED));
            return;
        }
        action.accept(player, event.getClick());
    }

    /** Closes the menu so the player can type the paste in chat. */
    private static void toChat(Player player, Runnable prompt) {
        player.closeInventory();
        prompt.run();
    }

    // ---- main menu ---------------------------------------------------------

    public void openMain(Player player) {
        Settings s = plugin.getSettings();
        Menu menu = new Menu("main", null, "CreativeLogger Setup");
        LogCategory[] cats = LogCategory.values();
        for (int i = 0; i < cats.length; i++) {
            LogCategory cat = cats[i];
            boolean on = s.isEnabled(cat);
            String dest = s.getWebhook(cat);
            LineFormat format = s.getLineFormat();
            List<String> lore = List.of(
                    on ? "ON" : "OFF",
                    "Destination: " + (dest.isEmpty() ? "none" : DiscordWebhook.isChannelId(dest) ? "bot channel" : "webhook"),
                    "Placeholders: " + LineFormat.placeholdersFor(cat),
                    "Format: " + (format.isEmbed(cat) ? "embed" : format.isCustomised(cat) ? "customised" : "default"),
                    "Left-click: toggle · Right-click: set webhook · Shift-click: test");
            menu.set(i, on ? Material.LIME_DYE : Material.GRAY_DYE, cat.getEmoji() + " " + cat.getKey(), lore,
                    (p, click) -> {
                        if (click.isShiftClick()) {
                            p.performCommand("creativelog test " + cat.getKey());
                        } else if (click.isLeftClick()) {
                            s.setEnabled(cat, !s.isEnabled(cat));
                            openMain(p);
                        } else if (click.isRightClick()) {
                            toChat(p, () -> setup.startWebhookInput(p, cat));
                        }
                    });
        }

        menu.set(BOTTOM_ROW, Material.COMPARATOR, "Discord Bot", List.of(
                "Enabled: " + (s.isBotEnabled() ? "yes" : "no"),
                "Token: " + (s.hasBotTokenConfigured() ? "set" : "not set"),
                "Left-click: switch on/off · Right-click: paste token"), (p, click) -> {
                    if (click.isLeftClick()) {
                        s.setBotEnabled(!s.isBotEnabled());
                        restartPresence();
                        openMain(p);
                    } else if (click.isRightClick()) {
                        toChat(p, () -> setup.startBotTokenInput(p));
                    }
                });
        String presence = plugin.getGatewayPresence() == null ? "off" : plugin.getGatewayPresence().getStatusLine();
        menu.set(BOTTOM_ROW + 1, Material.BEACON, "Bot Presence", List.of(
                "Shown online: " + (s.isPresenceFlagSet() ? "yes" : "no") + " (" + presence + ")",
                s.getPresenceStatus() + ", " + s.getPresenceActivity() + " " + s.getPresenceText(),
                "Click: switch on/off"), (p, click) -> {
                    s.setPresenceEnabled(!s.isPresenceFlagSet());
                    restartPresence();
                    openMain(p);
                });
        menu.set(BOTTOM_ROW + 2, Material.NAME_TAG, "Exempt Players",
                List.of(s.getExemptNames().size() + " exempt"), (p, click) -> openExemptList(p));
        menu.set(BOTTOM_ROW + 3, Material.SPYGLASS, "Watched Players",
                List.of(plugin.getWatchManager().all().size() + " watched"), (p, click) -> openWatchList(p));
        menu.set(BOTTOM_ROW + 4, Material.COMMAND_BLOCK, "Custom Loggers",
                List.of(plugin.getCustomLoggers().all().size() + " defined"),
                (p, click) -> toChat(p, () -> setup.openCustomPanel(p)));
        menu.set(BOTTOM_ROW + 5, Material.BOOK, "Chat Panel", List.of("The same settings as clickable chat"),
                (p, click) -> toChat(p, () -> setup.openPanel(p)));
        menu.set(BOTTOM_ROW + 8, Material.CLOCK, "Reload", List.of("Re-read the config files"), (p, click) -> {
            p.performCommand("creativelog reload");
            openMain(p);
        });
        player.openInventory(menu.getInventory());
    }

    private void restartPresence() {
        if (plugin.getGatewayPresence() != null) plugin.getGatewayPresence().restart();
    }

    // ---- exempt players ----------------------------------------------------

    public void openExemptList(Player player) {
        Settings s = plugin.getSettings();
        Menu menu = new Menu("exempt", null, "Exempt Players");
        int slot = 0;
        for (Map.Entry<UUID, String> e : s.getExemptNames().entrySet()) {
            if (slot >= BOTTOM_ROW) break;
            UUID id = e.getKey();
            menu.set(slot++, Material.PLAYER_HEAD, e.getValue(), List.of(
                    s.getExemptCategories(id).size() + " categories hidden", "Click to edit"),
                    (p, click) -> openExemptPlayer(p, id));
        }
        menu.set(BOTTOM_ROW, Material.EMERALD, "Add Player", List.of("Type a username in chat"),
                (p, click) -> toChat(p, () -> setup.startExemptNameInput(p)));
        menu.set(BOTTOM_ROW + 4, Material.ARROW, "Back", List.of(), (p, click) -> openMain(p));
        player.openInventory(menu.getInventory());
    }

    public void openExemptPlayer(Player player, UUID uuid) {
        Settings s = plugin.getSettings();
        String name = s.getExemptNames().getOrDefault(uuid, uuid.toString());
        Menu menu = new Menu("exempt-player", uuid, "Exempt: " + name);
        EnumSet<LogCategory> hidden = s.getExemptCategories(uuid);
        int slot = 0;
        for (LogCategory cat : LogCategory.values()) {
            if (!cat.isExemptable()) continue;
            boolean isHidden = hidden.contains(cat);
            menu.set(slot++, isHidden ? Material.RED_DYE : Material.LIME_DYE, cat.getEmoji() + " " + cat.getKey(),
                    List.of(isHidden ? "hidden" : "logged", "Click to switch"), (p, click) -> {
                        s.toggleExemptCategory(uuid, cat);
                        openExemptPlayer(p, uuid);
                    });
        }
        menu.set(BOTTOM_ROW, Material.RED_WOOL, "Hide All", List.of(), (p, click) -> {
            s.setExemptAll(uuid, true);
            openExemptPlayer(p, uuid);
        });
        menu.set(BOTTOM_ROW + 1, Material.LIME_WOOL, "Log All", List.of(), (p, click) -> {
            s.setExemptAll(uuid, false);
            openExemptPlayer(p, uuid);
        });
        menu.set(BOTTOM_ROW + 4, Material.ARROW, "Back", List.of(), (p, click) -> openExemptList(p));
        menu.set(BOTTOM_ROW + 8, Material.BARRIER, "Remove", List.of("Take " + name + " off the exempt list"),
                (p, click) -> {
                    s.removeExempt(uuid);
                    openExemptList(p);
                });
        player.openInventory(menu.getInventory());
    }

    // ---- watched players ---------------------------------------------------

    public void openWatchList(Player player) {
        Menu menu = new Menu("watch", null, "Watched Players");
        int slot = 0;
        for (WatchEntry e : plugin.getWatchManager().all()) {
            if (slot >= BOTTOM_ROW) break;
            String aspects = e.getAspects().isEmpty() ? "nothing"
                    : e.getAspects().stream().map(WatchAspect::getKey).collect(Collectors.joining(", "));
            UUID id = e.getUuid();
            menu.set(slot++, Material.PLAYER_HEAD, e.getName(), List.of(
                    e.isExpired() ? "expired" : e.isActive() ? "active" : "off", aspects, "Click to edit"),
                    (p, click) -> openWatchPlayer(p, id));
        }
        menu.set(BOTTOM_ROW, Material.EMERALD, "Watch a Player", List.of("Type a username in chat"),
                (p, click) -> toChat(p, () -> setup.startWatchNameInput(p)));
        menu.set(BOTTOM_ROW + 4, Material.ARROW, "Back", List.of(), (p, click) -> openMain(p));
        player.openInventory(menu.getInventory());
    }

    public void openWatchPlayer(Player player, UUID uuid) {
        WatchManager watches = plugin.getWatchManager();
        WatchEntry entry = watches.get(uuid);
        if (entry == null) {
            openWatchList(player);
            return;
        }
        Menu menu = new Menu("watch-player", uuid, "Watch: " + entry.getName());
        int slot = 0;
        for (WatchAspect aspect : WatchAspect.values()) {
            boolean on = entry.has(aspect);
            menu.set(slot++, on ? Material.LIME_DYE : Material.GRAY_DYE, aspect.getKey(),
                    List.of(on ? "watched" : "ignored", aspect.getDescription()), (p, click) -> {
                        entry.toggle(aspect);
                        watches.save();
                        openWatchPlayer(p, uuid);
                    });
        }
        menu.set(BOTTOM_ROW, entry.isEnabled() ? Material.LIME_WOOL : Material.RED_WOOL,
                "Watching: " + (entry.isEnabled() ? "on" : "off"), List.of("Click to switch"), (p, click) -> {
                    entry.setEnabled(!entry.isEnabled());
                    watches.save();
                    openWatchPlayer(p, uuid);
                });
        menu.set(BOTTOM_ROW + 1, Material.PAPER, "Destination",
                List.of(entry.getWebhook().isEmpty() ? "shared player-watch" : "own", "Click to paste a webhook"),
                (p, click) -> toChat(p, () -> setup.startWatchWebhookInput(p, uuid)));
        menu.set(BOTTOM_ROW + 4, Material.ARROW, "Back", List.of(), (p, click) -> openWatchList(p));
        menu.set(BOTTOM_ROW + 8, Material.BARRIER, "Remove", List.of("Stop watching " + entry.getName()),
                (p, click) -> {
                    watches.remove(uuid);
                    openWatchList(p);
                });
        player.openInventory(menu.getInventory());
    }
}
