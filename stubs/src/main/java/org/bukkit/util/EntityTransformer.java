// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.util;

import org.bukkit.entity.Entity;
import org.bukkit.generator.LimitedRegion;

// Tells whether an entity of a structure spawns.
@FunctionalInterface
public interface EntityTransformer {
    boolean transform(LimitedRegion region, int x, int y, int z, Entity entity, boolean allowedToSpawn);
}
