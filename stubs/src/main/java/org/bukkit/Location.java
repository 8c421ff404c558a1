// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }
}
