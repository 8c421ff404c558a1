// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.event.world;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.generator.structure.Structure;
import org.bukkit.util.BlockTransformer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.EntityTransformer;

// Called off the main thread while a structure piece is placed; its transformers, one per key, change its blocks and entities.
public class AsyncStructureGenerateEvent extends WorldEvent {
    private final Map<NamespacedKey, BlockTransformer> blockTransformers = new LinkedHashMap<>();
    private final Map<NamespacedKey, EntityTransformer> entityTransformers = new LinkedHashMap<>();

    public AsyncStructureGenerateEvent(World world, Structure structure, BoundingBox boundingBox) {
        super(world, structure, boundingBox);
    }

    public void setBlockTransformer(NamespacedKey key, BlockTransformer transformer) {
        blockTransformers.put(key, transformer);
    }

    public void setEntityTransformer(NamespacedKey key, EntityTransformer transformer) {
        entityTransformers.put(key, transformer);
    }

    public Map<NamespacedKey, BlockTransformer> getBlockTransformers() {
        return Collections.unmodifiableMap(blockTransformers);
    }

    public Map<NamespacedKey, EntityTransformer> getEntityTransformers() {
        return Collections.unmodifiableMap(entityTransformers);
    }
}
