// Stand-in for Paper's org.bukkit.Registry: only the enchantment registry.
package org.bukkit;

import java.util.Iterator;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = new Registry<>() {
        @Override public Enchantment get(NamespacedKey key) {
            for (Enchantment e : Enchantment.values()) if (e.getKey().equals(key)) return e;
            return null;
        }
        @Override public Iterator<Enchantment> iterator() { return Enchantment.values().iterator(); }
    };

    T get(NamespacedKey key);
}
