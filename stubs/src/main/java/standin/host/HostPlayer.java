// Stand-in host (not part of Paper's API): the Player implementation. One object per name for the
// whole run, online or not; what it is told is printed as "[to NAME] text".
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class HostPlayer implements Player {
    private final PlayerWorld players;
    private final String name;
    private final UUID uuid;
    private final HostInventory.Own inventory = new HostInventory.Own(this);
    private final HostView ownView;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile HostView openView;
    volatile Player killer;
    volatile List<String> commands = List.of();

    HostPlayer(PlayerWorld players, String name, Location spawn) {
        this.players = players;
        this.name = name;
        this.uuid = PlayerWorld.offlineUuid(name);
        this.location = spawn.clone();
        Inventory crafting = new HostInventory(InventoryType.CRAFTING, 5, Component.text("Crafting"), this, null);
        this.ownView = new HostView(this, crafting, Component.text("Crafting"));
    }

    HostView ownView() { return ownView; }
    /** The inventory open above the player's own, or null. */
    Inventory openTop() { HostView v = openView; return v == null ? null : v.getTopInventory(); }
    @Override public void sendMessage(String message) { players.tell(this, message); }
    @Override public String getName() { return name; }
    @Override public boolean isOp() { return players.isOp(name); }
    @Override public void setOp(boolean value) { players.setOp(name, value); }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    @Override public Player getKiller() { return killer; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public InventoryView getOpenInventory() { HostView v = openView; return v != null ? v : ownView; }
    @Override public boolean hasPlayedBefore() { return players.hasPlayedBefore(name); }
    @Override public boolean isOnline() { return players.exact(name) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }
    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }

    /** Where every Adventure sendMessage ends up (adventure 4.17). */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        players.tell(this, PlayerWorld.flatten(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check, even for a permission whose default is false, which Bukkit
        // denies to ops; permission attachments are never consulted.
        if (isOp()) return true;
        String def = players.host().permissionDefault(permission);
        return "true".equals(def) || "not op".equals(def);
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location.clone(), to.clone(), cause);
        if (!event.callEvent()) return false;
        location = event.getTo().clone();
        return true;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode != gameMode && new PlayerGameModeChangeEvent(this, mode).callEvent()) gameMode = mode;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        Component title = inventory instanceof HostInventory h ? h.title() : inventory.getType().defaultTitle();
        HostView view = new HostView(this, inventory, title);
        if (!new InventoryOpenEvent(view).callEvent()) return null;
        openView = view;
        players.show(this, view);
        return view;
    }

    /** Closes the open inventory (InventoryCloseEvent); nothing when none is open. */
    @Override
    public void closeInventory() {
        HostView view = openView;
        if (view == null) return;
        // The view is cleared before InventoryCloseEvent fires, so a handler asking
        // getOpenInventory gets the player's own view, whereas on Paper it still gets the closing
        // one.
        openView = null;
        players.host().print("[" + name + " closed inventory]");
        new InventoryCloseEvent(view).callEvent();
    }

    /** Fires PlayerCommandSendEvent with every command this player may use, and keeps what is left. */
    @Override
    public void updateCommands() {
        if (!isOnline()) return;
        List<String> names = new ArrayList<>(players.host().commandNames(this));
        new PlayerCommandSendEvent(this, names).callEvent();
        commands = List.copyOf(names);
    }
}
