// Stand-in for Paper's org.bukkit.entity.Player: a player of the stand-in server. What it receives
// (chat, action bar, titles, sounds) is printed as "[Name] …", "[Name actionbar] …" and so on.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uuid;
    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private boolean op;
    private InventoryView view;

    public Player(String name, UUID uuid, Server server) {
        this.name = name;
        this.uuid = uuid;
        this.server = server;
        this.crafting = new Inventory(this, 5, "Crafting");
        this.view = new InventoryView(crafting, inventory, this, "Crafting");
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return server.getPlayerExact(name) == this; }
    public World getWorld() { return server.getWorld(); }
    /**
     * Always a new location at 0, 64, 0 in the server's one world, never the player's real
     * position.
     */
    public Location getLocation() { return new Location(server.getWorld(), 0, 64, 0); }

    // ── permissions ───────────────────────────────────────────────────────────

    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    @Override public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        return set != null ? set : server.hasDefaultPermission(node.toLowerCase(), op);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        permissions.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        for (String node : server.getPermissionDefaults().keySet())
            if (!permissions.containsKey(node) && hasPermission(node)) result.add(new PermissionAttachmentInfo(node, true));
        return result;
    }

    // ── what the player receives ──────────────────────────────────────────────

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message.replaceAll("§.", "")); }
    @Override public void sendMessage(Component message) { server.print("[" + name + "] " + Server.plain(message)); }
    @Override public void sendActionBar(Component message) { server.print("[" + name + " actionbar] " + Server.plain(message)); }

    @Override public void showTitle(Title title) {
        server.print("[" + name + " title] " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + " sound] " + sound);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.key(), volume, pitch);
    }

    // ── inventories ───────────────────────────────────────────────────────────

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override public InventoryView openInventory(Inventory top) {
        closeInventory();
        // No InventoryOpenEvent is called, whereas Bukkit calls one and keeps the old view open if
        // it is cancelled.
        view = new InventoryView(top, inventory, this, top.getTitle());
        return view;
    }

    @Override public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        InventoryView closing = view;
        view = new InventoryView(crafting, inventory, this, "Crafting");
        // The event fires after the view has been switched back, so a handler asking the player
        // for its open inventory sees the crafting view, whereas Bukkit fires it before closing.
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }
}
