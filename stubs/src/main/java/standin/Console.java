// The stand-in server's console: starts a Server with one plugin jar and reads console lines from standard
// input, one a tick, until "stop" or the end of input. See the README for the lines it takes.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public final class Console {

    private static final long TICK_MS = 50;
    private static final String END = "\u0000end";

    private final Server server;
    private Player acting;
    private long nextTick = System.currentTimeMillis();

    public Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.Console PLUGIN_JAR");
            System.exit(2);
        }
        Server server = new Server(new File("."), line -> { System.out.println(line); System.out.flush(); });
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        server.loadPlugin(loader);
        server.print("[INFO] Done! Type console lines, \"stop\" to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        while (true) {
            String line = lines.poll(TICK_MS, TimeUnit.MILLISECONDS);
            if (END.equals(line) || (line != null && !console.line(line))) break;
            console.tick();
        }
        server.disablePlugins();
        System.exit(0);
    }

    /** Runs one console line; false once the server is to stop. */
    public boolean line(String line) {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return true;
        server.print("> " + line);
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "stop" -> { return false; }
                case "join" -> acting = server.join(w[1]);
                case "as" -> acting = player(w[1]);
                case "op" -> player(w[1]).setOp(true);
                case "perm" -> player(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), line.substring("console".length()).strip());
                case "tab" -> server.print("[tab] " + String.join(", ",
                    server.getCommandMap().tabComplete(acting != null ? acting : server.getConsoleSender(),
                        line.substring(line.indexOf('/') + 1))));
                case "give" -> acting().getInventory().addItem(item(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1));
                case "hold" -> acting().getInventory().setItemInMainHand(item(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1));
                case "put" -> put(Integer.parseInt(w[1]), item(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
                case "click" -> click(Integer.parseInt(w[1]));
                case "drag" -> drag(w);
                case "close" -> acting().closeInventory();
                case "view" -> show(acting().getOpenInventory().getTitle(), acting().getOpenInventory().getTopInventory());
                case "inv" -> show(acting().getName() + "'s inventory", acting().getInventory());
                case "balance" -> {
                    Player p = w.length > 1 ? player(w[1]) : acting();
                    server.print("[balance] " + p.getName() + ": " + String.format("%.2f", server.getEconomy().getBalance(p)));
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
                    server.getScheduler().awaitAsync();
                }
                default -> {
                    if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown console line");
                    server.dispatchCommand(acting(), line.substring(1));
                }
            }
        } catch (RuntimeException e) {
            server.print("[console] " + line + ": " + e.getMessage());
        }
        return true;
    }

    /** Runs one server tick, then waits until the next one is due. */
    public void tick() {
        server.tick();
        nextTick += TICK_MS;
        long wait = nextTick - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            nextTick = System.currentTimeMillis();
        }
    }

    private Player acting() {
        if (acting == null) throw new IllegalStateException("no player: join one first");
        return acting;
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** MATERIAL, POTION:TYPE, ENCHANTED_BOOK:ENCHANT:LEVEL or SHULKER_BOX:MATERIAL*N,MATERIAL*N. */
    static ItemStack item(String spec, int amount) {
        String[] parts = spec.toUpperCase().split(":", 2);
        ItemStack item = new ItemStack(Material.valueOf(parts[0]), amount);
        if (parts.length == 1) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta pm) {
            pm.setBasePotionType(PotionType.valueOf(parts[1]));
        } else if (meta instanceof EnchantmentStorageMeta esm) {
            String[] e = parts[1].split(":");
            esm.addStoredEnchant(Registry.ENCHANTMENT.get(NamespacedKey.minecraft(e[0].toLowerCase())),
                e.length > 1 ? Integer.parseInt(e[1]) : 1, true);
        } else if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox box) {
            for (String content : parts[1].split(",")) {
                String[] c = content.split("\\*");
                box.getInventory().addItem(item(c[0], c.length > 1 ? Integer.parseInt(c[1]) : 1));
            }
            bsm.setBlockState(box);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Fires the click on a slot of the open view; false, and says so, when a listener cancels it. */
    private boolean clickAllowed(InventoryView view, int slot) {
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) server.print("[" + acting.getName() + " click] cancelled");
        return !event.isCancelled();
    }

    private void put(int slot, ItemStack item) {
        InventoryView view = acting().getOpenInventory();
        if (!clickAllowed(view, slot)) return;
        Inventory top = view.getTopInventory();
        if (slot < top.getSize()) top.setItem(slot, item);
        else view.getBottomInventory().setItem(slot - top.getSize(), item);
    }

    /** A click takes the slot's item into the player's inventory unless the click is cancelled. */
    private void click(int slot) {
        InventoryView view = acting().getOpenInventory();
        if (!clickAllowed(view, slot)) return;
        Inventory top = view.getTopInventory();
        if (slot < 0 || slot >= top.getSize() || top.getItem(slot) == null) return;
        ItemStack taken = top.getItem(slot);
        top.setItem(slot, null);
        acting.getInventory().addItem(taken).values().forEach(rest -> top.setItem(slot, rest));
    }

    private void drag(String[] w) {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int i = 1; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
        InventoryDragEvent event = new InventoryDragEvent(acting().getOpenInventory(), slots);
        server.getPluginManager().callEvent(event);
        server.print("[" + acting.getName() + " drag] " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void show(String title, Inventory inventory) {
        server.print("[view] " + title.replaceAll("§.", ""));
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null) continue;
            StringBuilder row = new StringBuilder("  " + i + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof PotionMeta pm && pm.getBasePotionType() != null) row.append(" ").append(pm.getBasePotionType());
            if (meta instanceof EnchantmentStorageMeta esm)
                esm.getStoredEnchants().forEach((e, l) -> row.append(" ").append(e.getKey().getKey()).append(" ").append(l));
            if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox box)
                for (ItemStack in : box.getInventory().getContents())
                    if (in != null) row.append(" [").append(in.getType()).append(" x").append(in.getAmount()).append("]");
            if (meta != null && meta.hasDisplayName()) row.append(" \"").append(Server.plain(meta.displayName())).append("\"");
            if (meta != null && meta.hasLore()) {
                row.append(" (");
                row.append(String.join(" | ", meta.lore().stream().map(Server::plain).toList()));
                row.append(")");
            }
            server.print(row.toString());
        }
    }
}
