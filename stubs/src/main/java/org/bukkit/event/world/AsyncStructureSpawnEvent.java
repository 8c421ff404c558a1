// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.generator.structure.Structure;
import org.bukkit.util.BoundingBox;

// Called off the main thread before a structure piece is placed; cancelled, it is not placed.
public class AsyncStructureSpawnEvent extends WorldEvent implements Cancellable {
    private boolean cancelled;

    public AsyncStructureSpawnEvent(World world, Structure structure, BoundingBox boundingBox) {
        super(world, structure, boundingBox);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
