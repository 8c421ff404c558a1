// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.generator.structure.Structure;
import org.bukkit.util.BoundingBox;

// Both structure events name the world, the structure and the piece's bounds.
public abstract class WorldEvent extends Event {
    private final World world;
    /**
     * Bukkit's WorldEvent holds only the world. The structure and bounds belong to the structure
     * events.
     */
    private final Structure structure;
    private final BoundingBox boundingBox;

    protected WorldEvent(World world, Structure structure, BoundingBox boundingBox) {
        this.world = world;
        this.structure = structure;
        this.boundingBox = boundingBox;
    }

    public World getWorld() {
        return world;
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
