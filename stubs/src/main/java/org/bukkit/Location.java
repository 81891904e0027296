// Stand-in for Paper's org.bukkit.Location.
package org.bukkit;

public final class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    /**
     * Throws when the world is null, unlike Bukkit's Location.
     */
    @Override public String toString() { return world.getName() + " " + x + "," + y + "," + z; }
}
