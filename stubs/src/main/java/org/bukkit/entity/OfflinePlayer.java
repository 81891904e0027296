// Stand-in for Paper's org.bukkit.OfflinePlayer (kept beside Player here).
package org.bukkit.entity;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
