/*
 * Lets configured percentages decide whether each generated structure is kept, and hides blocked
 * structures along with their mobs. onStructureGenerate reads a chance for each structure id and
 * rolls once per world, structure type and grid cell through createDecisionKey. It caches that
 * result in structureDecisions, so every piece generated in that cell follows the same roll. A
 * blocked structure gets transformers that restore the prior terrain and drop its entities, and
 * for seven structure families a widened box is recorded. onCreatureSpawn then cancels spawns of
 * the matching mob types inside those boxes, while reload rereads config and clears the cached
 * rolls.
 */
package me.lorbetec.reductstructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.world.AsyncStructureGenerateEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class ReductStructure extends JavaPlugin implements Listener, TabCompleter {

    /**
     * One generator shared by all rolls; it is only called inside computeIfAbsent, once for each
     * new decision key.
     */
    private final Random random = new Random();

    /**
     * Cached allow or block outcome keyed by createDecisionKey. It is concurrent because structure
     * generation events arrive asynchronously, and entries stay until a reload clears them.
     */
    private final Map<String, Boolean> structureDecisions = new ConcurrentHashMap<>();

    /**
     * Widened areas of blocked structures, one map per family, keyed like structureDecisions. A
     * second blocked piece in the same cell overwrites the earlier box rather than adding another.
     * onCreatureSpawn scans these maps, and nothing in this class removes their entries.
     */
    private final Map<String, BoundingBox> blockedMonumentAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedSwampHutAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedOutpostAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedMansionAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedFortressAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedBastionAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedVillageAreas = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Registers the three @EventHandler methods on this instance; commands still reach
        // onCommand because JavaPlugin is the default executor for its own commands.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("reductstructure").setTabCompleter(this);

        getLogger().info("ReductStructure has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("ReductStructure has been disabled!");
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Blocking is on when the key is absent from config.
        if (!getConfig().getBoolean("block-locate-command", true)) {
            return;
        }

        // The lowercased raw message is matched, so "/LOCATE Structure" is caught too, as is any
        // longer text that begins with the same characters.
        String message = event.getMessage().toLowerCase();

        if (message.startsWith("/locate structure")) {
            event.setCancelled(true);

            String locateMessage = getConfig().getString(
                    "locate-message",
                    "&f[&1ReductStructure&f] &cThe /locate structure command has been disabled by this plugin."
            );

            // Turns & codes into section-sign colour codes; every & is replaced, including one
            // meant literally.
            event.getPlayer().sendMessage(locateMessage.replace("&", "§"));
        }
    }

    @EventHandler
    public void onStructureGenerate(AsyncStructureGenerateEvent event) {
        String structureName;

        try {
            // A null key or any exception while reading it skips the event, so the structure
            // generates untouched.
            NamespacedKey createdStructureKey = event.getStructure().getKey();

            if (createdStructureKey == null) {
                return;
            }

            structureName = createdStructureKey.toString().toLowerCase(Locale.ROOT);
        } catch (Exception exception) {
            return;
        }

        // Missing keys default to 100, so unlisted structures always generate. The path uses the
        // full id, for example structures.minecraft:monument, and the result is clamped into 0 to
        // 100.
        int chance = getConfig().getInt("structures." + structureName, 100);

        if (chance < 0) {
            chance = 0;
        }

        if (chance > 100) {
            chance = 100;
        }

        int finalChance = chance;
        // Read once so the lambda below captures a fixed value; logging stays on unless config
        // sets it to false.
        boolean debug = getConfig().getBoolean("debug", true);

        String decisionKey = createDecisionKey(event, structureName);

        // Only the first event for a key rolls, and later pieces in the same cell reuse the stored
        // result. The roll spans 1 to 100, so with chance 30 a roll of 30 allows and 31 blocks,
        // chance 0 always blocks and chance 100 always allows.
        boolean allowStructure = structureDecisions.computeIfAbsent(decisionKey, key -> {
            int roll = random.nextInt(100) + 1;
            boolean result = roll <= finalChance;

            if (debug) {
                getLogger().info("Structure decision: "
                        + structureName
                        + " | chance: " + finalChance + "%"
                        + " | roll: " + roll
                        + " | result: " + (result ? "ALLOWED" : "BLOCKED"));
            }

            return result;
        });

        // One transformer key per structure name, for example block_minecraft_swamp_hut in this
        // plugin's namespace; the colon is replaced because it is not a valid key character.
        NamespacedKey transformerKey = new NamespacedKey(
                this,
                "block_" + structureName.replace(":", "_")
        );

        // Allowed structures get pass-through transformers: blocks keep the structure's own state
        // and every entity spawns.
        if (allowStructure) {
            event.setBlockTransformer(transformerKey, (region, x, y, z, current, state) -> current);
            event.setEntityTransformer(transformerKey, (region, x, y, z, entity, allowedToSpawn) -> true);
            return;
        }

        // Keep the terrain that was there before the structure and spawn none of its entities
        event.setBlockTransformer(transformerKey, (region, x, y, z, current, state) -> state.getWorld());
        event.setEntityTransformer(transformerKey, (region, x, y, z, entity, allowedToSpawn) -> false);

        // Only blocked structures reach this point. The box grows by 120 horizontally and 80
        // vertically on each side, so a box 58 wide becomes 298 wide, and later spawns near the
        // site are caught as well.
        if (structureName.equals("minecraft:monument")) {
            BoundingBox box = event.getBoundingBox();

            BoundingBox expandedBox = new BoundingBox(
                    box.getMinX() - 120,
                    box.getMinY() - 80,
                    box.getMinZ() - 120,
                    box.getMaxX() + 120,
                    box.getMaxY() + 80,
                    box.getMaxZ() + 120
            );

            blockedMonumentAreas.put(decisionKey, expandedBox);
        }

        if (structureName.equals("minecraft:swamp_hut")) {
            // Swamp huts use a smaller margin of 80 horizontally and 60 vertically; the other
            // families below use 120 and 80.
            blockedSwampHutAreas.put(decisionKey, expandBox(event.getBoundingBox(), 80, 60, 80));
        }

        if (structureName.equals("minecraft:pillager_outpost")) {
            blockedOutpostAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }

        if (structureName.equals("minecraft:mansion")) {
            blockedMansionAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }

        if (structureName.equals("minecraft:fortress")) {
            blockedFortressAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }

        if (structureName.equals("minecraft:bastion_remnant")) {
            blockedBastionAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }

        // Prefix match, so every village variant in the minecraft namespace shares one set of
        // areas.
        if (structureName.startsWith("minecraft:village_")) {
            blockedVillageAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }
    }

    /**
     * Groups events into square cells so that pieces of one structure share a decision, while
     * other structure types in the same cell roll on their own. The centre is truncated toward
     * zero and then floor-divided: min X -40 and max X 10 give a centre of -15, and with the
     * default 512 cell floorDiv gives -1, not 0. A cell size of zero makes floorDiv throw
     * ArithmeticException.
     */
    private String createDecisionKey(AsyncStructureGenerateEvent event, String structureName) {
        BoundingBox box = event.getBoundingBox();

        int centerX = (int) ((box.getMinX() + box.getMaxX()) / 2);
        int centerZ = (int) ((box.getMinZ() + box.getMaxZ()) / 2);

        int cellSize = getConfig().getInt("decision-cell-size", 512);

        int cellX = Math.floorDiv(centerX, cellSize);
        int cellZ = Math.floorDiv(centerZ, cellSize);

        return event.getWorld().getName()
                + "|"
                + structureName
                + "|cell:"
                + cellX
                + ":"
                + cellZ;
    }

    /**
     * Builds a new box widened by the given margin on both sides of each axis; the input box is
     * not modified.
     */
    private BoundingBox expandBox(BoundingBox box, double x, double y, double z) {
        return new BoundingBox(
                box.getMinX() - x,
                box.getMinY() - y,
                box.getMinZ() - z,
                box.getMaxX() + x,
                box.getMaxY() + y,
                box.getMaxZ() + z
        );
    }

    /**
     * Cancels only the mob types tied to each family, and only inside that family's recorded
     * areas; the checks stop at the first match. Cats are tested against both swamp hut and
     * village areas.
     */
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        EntityType type = event.getEntityType();
        Vector location = event.getLocation().toVector();

        if ((type == EntityType.GUARDIAN || type == EntityType.ELDER_GUARDIAN)
                && isInsideAnyBox(location, blockedMonumentAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.WITCH || type == EntityType.CAT)
                && isInsideAnyBox(location, blockedSwampHutAreas)) {
            event.setCancelled(true);
            return;
        }

        if (type == EntityType.PILLAGER
                && isInsideAnyBox(location, blockedOutpostAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.EVOKER || type == EntityType.VINDICATOR || type == EntityType.ALLAY)
                && isInsideAnyBox(location, blockedMansionAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.BLAZE || type == EntityType.WITHER_SKELETON)
                && isInsideAnyBox(location, blockedFortressAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.PIGLIN_BRUTE || type == EntityType.PIGLIN || type == EntityType.HOGLIN)
                && isInsideAnyBox(location, blockedBastionAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.VILLAGER || type == EntityType.IRON_GOLEM || type == EntityType.CAT)
                && isInsideAnyBox(location, blockedVillageAreas)) {
            event.setCancelled(true);
        }
    }

    /**
     * Linear scan over every recorded box of one family; an empty map returns false.
     */
    private boolean isInsideAnyBox(Vector location, Map<String, BoundingBox> boxes) {
        for (BoundingBox box : boxes.values()) {
            if (box.contains(location)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("reductstructure")) {
            // Returning false lets Bukkit show the command's usage text; this happens only for
            // other commands routed here.
            return false;
        }

        // Only a single argument equal to reload, in any case, triggers a reload. Anything else,
        // including extra arguments, falls through to the status message.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("reductstructure.reload")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }

            reloadConfig();
            // Cached rolls are cleared so that new chances apply to later generation. The
            // blocked-area maps are kept, so spawns stay cancelled around structures that were
            // already blocked.
            structureDecisions.clear();

            sender.sendMessage("§f[§1ReductStructure§f] §aPlugin settings have been reloaded!");
            return true;
        }

        sender.sendMessage("§f[§1ReductStructure§f] §aPlugin is working correctly!");
        sender.sendMessage("§7Use: §e/reductstructure reload");

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!command.getName().equalsIgnoreCase("reductstructure")) {
            return completions;
        }

        // Offers reload for the first argument whatever has been typed; the list is not filtered
        // by the partial input.
        if (args.length == 1) {
            completions.add("reload");
        }

        return completions;
    }
}
