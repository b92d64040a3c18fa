// Stand-in host runner (not part of Paper's API): the players' side of the stand-in server (HOST.md
// section 2): who is online, ops and players who joined before (ops.txt and players.txt in the server
// folder), the "@NAME ACTION ARGS" lines, and what players are told and shown.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlayerWorld implements Players {
    private static final String USAGE = "Usage: @NAME join | quit | /CMD ARGS | chat TEXT | gamemode MODE"
            + " | creative MATERIAL [AMOUNT] [ENCHANT:LEVEL ...] | click SLOT [left|right|shift] | chest X Y Z"
            + " | put MATERIAL AMOUNT | take MATERIAL AMOUNT | close | place MATERIAL [X Y Z]"
            + " | break MATERIAL [X Y Z] | drop MATERIAL [AMOUNT] | pickup MATERIAL [AMOUNT] | tp X Y Z [CAUSE]"
            + " | die [KILLER] | tab TEXT | commands";

    private final Host host;
    private final HostWorld world = new HostWorld("world");
    private final List<HostPlayer> online = new CopyOnWriteArrayList<>(); // in join order
    private final Map<String, HostPlayer> known = new ConcurrentHashMap<>(); // everyone who joined this run
    private final Map<Location, Inventory> chests = new HashMap<>();
    private NavigableSet<String> ops;
    private NavigableSet<String> played;

    public PlayerWorld(Host host) { this.host = host; }
    Host host() { return host; }
    boolean isOp(String name) { return names(true).contains(name); }
    boolean hasPlayedBefore(String name) { return names(false).contains(name); }

    /** Offline-mode UUID, as Paper gives it without online mode. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** ops.txt or players.txt: read on first use, when the server folder is known. */
    private synchronized NavigableSet<String> names(boolean opList) {
        if (ops == null) {
            ops = read("ops.txt");
            played = read("players.txt");
        }
        return opList ? ops : played;
    }

    private NavigableSet<String> read(String file) {
        NavigableSet<String> set = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
        Path path = host.folder().toPath().resolve(file);
        try {
            if (Files.exists(path)) for (String line : Files.readAllLines(path)) if (!line.isBlank()) set.add(line.trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return set;
    }

    private synchronized void save(boolean opList) {
        try {
            Files.createDirectories(host.folder().toPath());
            Files.write(host.folder().toPath().resolve(opList ? "ops.txt" : "players.txt"), names(opList));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- Players ----

    @Override public Collection<? extends Player> online() { return Collections.unmodifiableList(online); }

    @Override
    public Player exact(String name) {
        for (HostPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer offline(String name) {
        Player p = exact(name);
        if (p != null) return p;
        String stored = names(false).ceiling(name);
        return new Offline(stored != null && stored.equalsIgnoreCase(name) ? stored : name);
    }

    @Override
    public void setOp(String name, boolean op) {
        if (!(op ? names(true).add(name) : names(true).remove(name))) return;
        save(true);
        Player p = exact(name);
        if (p != null) p.updateCommands(); // Paper sends the command list again
    }

    @Override public void broadcast(String text) { for (HostPlayer p : online) p.sendMessage(text); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new HostInventory(InventoryType.CHEST, size, title, holder, null);
    }

    // ---- what players are told and shown ----

    void tell(HostPlayer player, String text) {
        for (String line : strip(text).split("\n", -1)) host.print("[to " + player.getName() + "] " + line);
    }

    /** The title and every filled slot of the view's top inventory. */
    void show(HostPlayer player, InventoryView view) {
        host.print("[" + player.getName() + " sees] " + plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null && !item.isEmpty()) host.print("slot " + i + ": " + describe(item));
        }
    }

    /** LIME_DYE x5 "name" | lore / lore */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() > 1) sb.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) {
            sb.append(" | ").append(meta.lore().stream().map(PlayerWorld::plain).collect(Collectors.joining(" / ")));
        }
        return sb.toString();
    }

    static String plain(Component c) {
        return c == null ? "" : strip(PlainTextComponentSerializer.plainText().serialize(c));
    }

    /** Plain text in order; each run of text under one click event is followed by " {its value}". */
    static String flatten(Component c) {
        StringBuilder sb = new StringBuilder();
        ClickEvent[] open = {null};
        flatten(c, null, sb, open);
        if (open[0] != null) sb.append(" {").append(open[0].value()).append('}');
        return strip(sb.toString());
    }

    private static void flatten(Component c, ClickEvent inherited, StringBuilder sb, ClickEvent[] open) {
        ClickEvent click = c.clickEvent() != null ? c.clickEvent() : inherited;
        String text = c instanceof TextComponent t ? t.content()
                : PlainTextComponentSerializer.plainText().serialize(c.children(List.of()));
        if (!text.isEmpty()) {
            if (!Objects.equals(click, open[0])) {
                if (open[0] != null) sb.append(" {").append(open[0].value()).append('}');
                open[0] = click;
            }
            sb.append(text);
        }
        for (Component child : c.children()) flatten(child, click, sb, open);
    }

    /** Without legacy §x colour codes. */
    static String strip(String s) { return s.replaceAll("§.?", ""); }

    // ---- the "@NAME ACTION ARGS" lines ----

    @Override
    public void act(String name, String action) {
        // Only leading space goes: "tab creativelog " keeps its trailing space.
        String line = action.stripLeading();
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(words[0].length()).stripLeading();
        String[] a = Arrays.copyOfRange(words, 1, words.length);
        HostPlayer p = (HostPlayer) exact(name);
        if (verb.equals("join")) {
            if (p == null) join(name);
            else host.print("[error] " + name + " is already online");
            return;
        }
        if (p == null) {
            host.print("[error] " + name + " is not online");
            return;
        }
        try {
            if (verb.startsWith("/")) {
                command(p, line);
                return;
            }
            switch (verb) {
                case "quit" -> quit(p);
                case "chat" -> chat(p, rest);
                case "gamemode" -> p.setGameMode(GameMode.valueOf(arg(a, 0).toUpperCase(Locale.ROOT)));
                case "creative" -> creative(p, a);
                case "click" -> click(p, a);
                case "chest" -> {
                    Location at = new Location(world, num(a, 0), num(a, 1), num(a, 2));
                    world.getBlockAt(at).setType(Material.CHEST);
                    p.openInventory(chests.computeIfAbsent(at,
                            l -> new HostInventory(InventoryType.CHEST, 27, Component.text("Chest"), null, l)));
                }
                case "put", "take" -> move(p, verb.equals("put"), material(arg(a, 0)), num(a, 1));
                case "close" -> {
                    if (p.openTop() == null) throw new IllegalArgumentException("nothing open");
                    p.closeInventory();
                }
                case "place", "break" -> block(p, verb.equals("place"), material(arg(a, 0)), a);
                case "drop", "pickup" -> item(p, verb.equals("drop"), material(arg(a, 0)), a.length > 1 ? num(a, 1) : 1);
                case "tp" -> p.teleport(new Location(world, dec(a, 0), dec(a, 1), dec(a, 2)),
                        a.length > 3 ? TeleportCause.valueOf(a[3].toUpperCase(Locale.ROOT)) : TeleportCause.COMMAND);
                case "die" -> die(p, a.length > 0 ? a[0] : null);
                case "tab" -> host.print("[tab " + p.getName() + "] "
                        + String.join(", ", host.tabComplete(p, rest.startsWith("/") ? rest.substring(1) : rest)));
                case "commands" -> {
                    p.updateCommands();
                    host.print("[commands " + p.getName() + "] " + String.join(", ", p.commands));
                }
                default -> host.print(USAGE);
            }
        } catch (IllegalArgumentException e) {
            host.print("[error] " + verb + ": " + e.getMessage());
        }
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new IllegalArgumentException("missing argument " + (i + 1));
        return a[i];
    }

    private static int num(String[] a, int i) { return Integer.parseInt(arg(a, i)); }
    private static double dec(String[] a, int i) { return Double.parseDouble(arg(a, i)); }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private void join(String name) {
        HostPlayer p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new HostPlayer(this, name, new Location(world, 0, 64, 0)));
        online.add(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.text(p.getName() + " joined the game", NamedTextColor.YELLOW));
        event.callEvent();
        // The join message is only logged here; Paper also sends it to every online player.
        if (event.joinMessage() != null) host.log(plain(event.joinMessage()));
        p.updateCommands(); // as Paper sends the command list on join
        if (names(false).add(p.getName())) save(false);
    }

    private void quit(HostPlayer p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        event.callEvent();
        // The quit message is only logged; Paper also sends it to the players still online.
        if (event.quitMessage() != null) host.log(plain(event.quitMessage()));
        p.closeInventory();
        online.remove(p);
    }

    private void command(HostPlayer p, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, line);
        if (!event.callEvent()) return;
        String message = event.getMessage();
        host.log(event.getPlayer().getName() + " issued server command: " + message);
        Bukkit.getServer().dispatchCommand(event.getPlayer(), message.startsWith("/") ? message.substring(1) : message);
    }

    /** AsyncChatEvent on a thread of its own, waited for so that the output keeps its order. */
    private void chat(HostPlayer p, String text) {
        Thread thread = new Thread(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(online);
            AsyncChatEvent event = new AsyncChatEvent(true, p, viewers, Component.text(text), Component.text(text));
            if (!event.callEvent()) return;
            // The line is built from the player's name and the event's message only, so a renderer
            // a handler sets on the event is never used, whereas Paper renders each viewer's line
            // with it.
            Component shown = Component.text("<" + p.getName() + "> ").append(event.message());
            host.log(plain(shown));
            for (Audience viewer : viewers) viewer.sendMessage(shown);
        }, "Async Chat Thread - " + p.getName());
        thread.start();
        try {
            thread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The item taken from the creative menu into the first empty slot (Paper fires this only in creative). */
    private void creative(HostPlayer p, String[] a) {
        if (p.getGameMode() != GameMode.CREATIVE) throw new IllegalArgumentException(p.getName() + " is not in creative mode");
        ItemStack item = new ItemStack(material(arg(a, 0)));
        int i = 1;
        if (a.length > 1 && a[1].matches("\\d+")) item.setAmount(num(a, i++));
        for (; i < a.length; i++) {
            String[] kv = a[i].split(":");
            Enchantment ench = kv.length < 2 ? null : Enchantment.getByKey(
                    kv.length == 2 ? NamespacedKey.minecraft(kv[0]) : new NamespacedKey(kv[0], kv[1]));
            if (ench == null) throw new IllegalArgumentException("not an ENCHANT:LEVEL: " + a[i]);
            int level = Integer.parseInt(kv[kv.length - 1]);
            if (item.getItemMeta() instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(ench, level, true);
                item.setItemMeta(book);
            } else {
                item.addUnsafeEnchantment(ench, level);
            }
        }
        int slot = p.getInventory().firstEmpty();
        if (slot < 0) throw new IllegalArgumentException("inventory full");
        HostView view = p.ownView();
        InventoryCreativeEvent event = new InventoryCreativeEvent(view,
                slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER, view.rawSlotOf(slot), item);
        if (event.callEvent()) p.getInventory().setItem(slot, event.getCursor());
    }

    private void click(HostPlayer p, String[] a) {
        InventoryView view = p.getOpenInventory();
        int raw = num(a, 0);
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new IllegalArgumentException("no slot " + raw + " (0-" + (view.countSlots() - 1) + ")");
        }
        ClickType click = switch (a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("left, right or shift, not " + a[1]);
        };
        InventoryAction action = view.getItem(raw) == null ? InventoryAction.NOTHING
                : click == ClickType.SHIFT_LEFT ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        // Only the event fires: no item moves afterwards, cancelled or not, whereas Paper carries
        // out the click when the event is not cancelled.
        new InventoryClickEvent(view, view.getSlotType(raw), raw, click, action).callEvent();
    }

    /** Moves items between the open chest and the player's inventory. */
    private void move(HostPlayer p, boolean put, Material type, int amount) {
        Inventory top = p.openTop();
        if (top == null) throw new IllegalArgumentException("no chest open");
        // Put and take fire no inventory event, unlike moving items by hand on Paper.
        Map<Integer, ItemStack> left = (put ? top : p.getInventory()).addItem(new ItemStack(type, amount));
        int moved = amount - (left.isEmpty() ? 0 : left.get(0).getAmount());
        if (moved > 0) (put ? p.getInventory() : top).removeItem(new ItemStack(type, moved));
        if (moved < amount) host.print("[error] " + (put ? "put" : "take") + ": only " + moved + " fit");
    }

    private void block(HostPlayer p, boolean place, Material type, String[] a) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        Block block = a.length > 3 ? world.getBlockAt(num(a, 1), num(a, 2), num(a, 3)) : world.getBlockAt(p.getLocation());
        BlockState before = block.getState();
        // Place takes no item from the player's inventory and break drops nothing, whereas Paper
        // does both for a survival player.
        block.setType(type);
        if (place) {
            Block below = world.getBlockAt(block.getX(), block.getY() - 1, block.getZ());
            BlockPlaceEvent event = new BlockPlaceEvent(block, before, below, new ItemStack(type), p, true);
            if (!event.callEvent() || !event.canBuild()) block.setType(before.getType());
        } else if (new BlockBreakEvent(block, p).callEvent()) {
            block.setType(Material.AIR);
        }
    }

    private void item(HostPlayer p, boolean drop, Material type, int amount) {
        HostItem item = new HostItem(p.getLocation(), new ItemStack(type, amount));
        if (drop) {
            // No item entity enters the world, and the stack is removed only once the event
            // passes; Paper takes it out first and gives it back if the event is cancelled.
            if (new PlayerDropItemEvent(p, item).callEvent()) p.getInventory().removeItem(item.getItemStack().clone());
        } else if (new EntityPickupItemEvent(p, item, 0).callEvent()) {
            p.getInventory().addItem(item.getItemStack().clone());
        }
    }

    private void die(HostPlayer p, String killerName) {
        HostPlayer killer = killerName == null ? null : (HostPlayer) exact(killerName);
        if (killerName != null && (killer == null || killer == p)) {
            throw new IllegalArgumentException(killerName + " is not another online player");
        }
        p.killer = killer;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : p.getInventory().getContents()) if (s != null) drops.add(s.clone());
        String text = killer == null ? p.getName() + " died" : p.getName() + " was slain by " + killer.getName();
        PlayerDeathEvent event = new PlayerDeathEvent(p, drops, 0, Component.text(text));
        if (!event.callEvent()) return;
        // The death message is only logged, and the inventory is cleared even when a handler asked
        // to keep it; the event's drops are never spawned, unlike on Paper.
        if (event.deathMessage() != null) host.log(plain(event.deathMessage()));
        p.getInventory().clear();
    }

    /** A player who is not online. */
    private final class Offline implements OfflinePlayer {
        private final String name;

        Offline(String name) { this.name = name; }
        @Override public UUID getUniqueId() { return offlineUuid(name); }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return PlayerWorld.this.hasPlayedBefore(name); }
        @Override public boolean isOnline() { return exact(name) != null; }
        @Override public boolean isOp() { return PlayerWorld.this.isOp(name); }
        @Override public void setOp(boolean value) { PlayerWorld.this.setOp(name, value); }
        @Override public Player getPlayer() { return exact(name); }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer op && getUniqueId().equals(op.getUniqueId()); }
        @Override public int hashCode() { return getUniqueId().hashCode(); }
    }
}
