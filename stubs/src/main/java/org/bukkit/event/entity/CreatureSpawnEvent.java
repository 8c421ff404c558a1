// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event implements Cancellable {
    private final Location location;
    private final EntityType entityType;
    private boolean cancelled;

    /**
     * Takes a location and a type, where Bukkit's takes the spawning entity and a spawn reason.
     */
    public CreatureSpawnEvent(Location location, EntityType entityType) {
        this.location = location;
        this.entityType = entityType;
    }

    public Location getLocation() {
        return location;
    }

    public EntityType getEntityType() {
        return entityType;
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
