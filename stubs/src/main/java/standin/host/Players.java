// Stand-in host (not part of Paper's API): the players' side of the stand-in server.
// Host holds one, made as new PlayerWorld(host); the server side (Host, Bukkit.getServer()) calls it.
package standin.host;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Players {
    /** The players online now. */
    Collection<? extends Player> online();

    /** The online player of that name (ignoring case), or null. */
    Player exact(String name);

    /** The online player, else an offline player with the offline-mode UUID of that name. */
    OfflinePlayer offline(String name);

    /** Makes NAME an operator or not; remembered in the server folder. */
    void setOp(String name, boolean op);

    /** Shows a broadcast line (plain text) to every online player. */
    void broadcast(String text);

    /** A fresh inventory (Bukkit.createInventory). */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** One input line "@NAME ACTION ARGS", given as NAME and "ACTION ARGS"; runs on the main thread. */
    void act(String name, String action);
}
