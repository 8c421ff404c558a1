// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.entity;

public enum EntityType {
    ALLAY,
    BLAZE,
    CAT,
    ELDER_GUARDIAN,
    EVOKER,
    GUARDIAN,
    HOGLIN,
    IRON_GOLEM,
    PIGLIN,
    PIGLIN_BRUTE,
    PILLAGER,
    VILLAGER,
    VINDICATOR,
    WITCH,
    WITHER_SKELETON
}
