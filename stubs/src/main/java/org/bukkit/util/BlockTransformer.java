// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.util;

import org.bukkit.block.BlockState;
import org.bukkit.generator.LimitedRegion;

// Gives the block that a structure places at x, y, z: current, the world's, or another.
@FunctionalInterface
public interface BlockTransformer {
    BlockState transform(LimitedRegion region, int x, int y, int z, BlockState current, TransformationState state);

    interface TransformationState {
        // The block that the world had there before the structure.
        BlockState getWorld();
    }
}
