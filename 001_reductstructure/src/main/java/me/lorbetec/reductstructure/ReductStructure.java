/*
 * Lets each configured world keep, thin out or suppress generated structures, and tries to stop
 * the matching mobs from appearing where a structure was suppressed. World settings come from the
 * config into two maps that are swapped whole on load or reload, and every event handler first
 * checks that the world is enabled. For each generated structure one random roll is made per
 * world, structure type and grid cell, and the result is cached so that later pieces in the same
 * cell get the same answer. Suppressed structures of certain types leave an enlarged box per cell.
 * Spawn events then check those boxes to cancel related mobs.
 */
package me.lorbetec.reductstructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.AsyncStructureGenerateEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class ReductStructure extends JavaPlugin implements Listener, TabCompleter {

    /**
     * One generator shared by every roll; the same plugin instance serves all structure events.
     */
    private final Random random = new Random();
    /**
     * Replaced as a whole, never changed in place, so a reader on another thread sees either the
     * old map or the new one. Keys are lower-case world names or dimension aliases.
     */
    private volatile Map<String, Boolean> configuredWorldStates = Collections.emptyMap();
    private volatile Map<String, Boolean> disableAllStructuresWorldStates = Collections.emptyMap();
    /**
     * Cache of allow/block results keyed by createDecisionKey. computeIfAbsent in
     * onStructureGenerate makes each key roll only once, until a reload clears the map.
     */
    private final Map<String, Boolean> structureDecisions = new ConcurrentHashMap<>();

    /**
     * Each map holds the enlarged box of one suppressed structure type, keyed by the decision key.
     * onCreatureSpawn matches keys by their world-name prefix. The reload path leaves these boxes
     * in place.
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
        // Writes the bundled config only when none exists yet, so the settings read next are
        // present on first start.
        saveDefaultConfig();
        loadWorldSettings();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null for a command the plugin has not declared, so the tab completer
        // is only attached when the command exists.
        if (getCommand("reductstructure") != null) {
            getCommand("reductstructure").setTabCompleter(this);
        }
        sendConsoleMessage("§aPlugin has been enabled!");
    }

    @Override
    public void onDisable() {
        sendConsoleMessage("§cPlugin has been disabled!");
    }

    private void sendConsoleMessage(String message) {
        getServer().getConsoleSender().sendMessage("§f[§1ReductStructure§f] " + message);
    }

    /**
     * Reads both world sections, publishes them, then reports on the console. The report includes
     * server worlds that match neither their own name nor an alias, because isWorldEnabled treats
     * those worlds as off.
     */
    private void loadWorldSettings() {
        Map<String, Boolean> loadedStates = loadBooleanWorldSection("enabled-worlds");
        Map<String, Boolean> loadedDisableAllStates = loadBooleanWorldSection("disable-all-structures");

        configuredWorldStates = Collections.unmodifiableMap(loadedStates);
        disableAllStructuresWorldStates = Collections.unmodifiableMap(loadedDisableAllStates);

        if (loadedStates.isEmpty()) {
            sendConsoleMessage("§eNo worlds are configured under enabled-worlds. The plugin is disabled in every world until worlds are added to the config.");
        } else {
            sendConsoleMessage("§bLoaded world settings: §f" + loadedStates);
        }

        if (loadedDisableAllStates.isEmpty()) {
            sendConsoleMessage("§bLoaded disable-all-structures settings: §f{}");
        } else {
            sendConsoleMessage("§bLoaded disable-all-structures settings: §f" + loadedDisableAllStates);
        }

        List<String> unconfiguredWorlds = getUnconfiguredServerWorldNames();
        if (!unconfiguredWorlds.isEmpty()) {
            sendConsoleMessage("§eThese server worlds are missing from enabled-worlds, so the plugin is disabled there: §c" + String.join(", ", unconfiguredWorlds));
        }
    }

    /**
     * Builds a name-to-flag map from one config section, or an empty map when the section is
     * missing. Keys are lower-cased, so "World" and "world" collapse into one entry and the later
     * one wins. A value that is not a Boolean goes through parseBoolean, so only a text of "true"
     * in any case counts as on; "yes" or 1 gives false.
     */
    private Map<String, Boolean> loadBooleanWorldSection(String path) {
        ConfigurationSection section = getConfig().getConfigurationSection(path);
        Map<String, Boolean> loadedStates = new LinkedHashMap<>();

        if (section == null) {
            return loadedStates;
        }

        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            String normalizedName = entry.getKey().toLowerCase(Locale.ROOT);
            Object configuredValue = entry.getValue();
            boolean enabled = configuredValue instanceof Boolean
                    ? (Boolean) configuredValue
                    : Boolean.parseBoolean(String.valueOf(configuredValue));
            loadedStates.put(normalizedName, enabled);
        }

        return loadedStates;
    }

    /**
     * An unmatched world and a world set to false both count as disabled.
     */
    private boolean isWorldEnabled(World world) {
        String configuredKey = findConfiguredWorldKey(configuredWorldStates, world);
        if (configuredKey == null) {
            return false;
        }
        return configuredWorldStates.getOrDefault(configuredKey, false);
    }

    /**
     * Looks up the exact lower-cased world name first and falls back to the paired alias. For
     * example, a server world "world_nether" matches a config key "the_nether" when no
     * "world_nether" key exists. Returns null for a null world or no match.
     */
    private String findConfiguredWorldKey(Map<String, Boolean> settings, World world) {
        if (world == null) {
            return null;
        }

        String realWorldName = world.getName().toLowerCase(Locale.ROOT);
        if (settings.containsKey(realWorldName)) {
            return realWorldName;
        }

        String alias = getDefaultDimensionAlias(realWorldName);
        if (alias != null && settings.containsKey(alias)) {
            return alias;
        }

        return null;
    }

    /**
     * Pairs the default server folder names with the dimension names in both directions. Every
     * other name has no alias.
     */
    private String getDefaultDimensionAlias(String worldName) {
        return switch (worldName) {
            case "world_nether" -> "the_nether";
            case "the_nether" -> "world_nether";
            case "world_the_end" -> "the_end";
            case "the_end" -> "world_the_end";
            default -> null;
        };
    }

    /**
     * Shows both spellings of a dimension under one name for messages. Other names keep their
     * original case because this returns the unchanged input.
     */
    private String getDisplayWorldName(String worldName) {
        String normalizedName = worldName.toLowerCase(Locale.ROOT);
        return switch (normalizedName) {
            case "world_nether", "the_nether" -> "the_nether";
            case "world_the_end", "the_end" -> "the_end";
            default -> worldName;
        };
    }

    /**
     * Uses the same name-or-alias lookup as isWorldEnabled, against the second config section. A
     * missing entry means structures follow their normal chances.
     */
    private boolean shouldDisableAllStructures(World world) {
        String configuredKey = findConfiguredWorldKey(disableAllStructuresWorldStates, world);
        if (configuredKey == null) {
            return false;
        }
        return disableAllStructuresWorldStates.getOrDefault(configuredKey, false);
    }

    /**
     * Lists only entries explicitly set to false in enabled-worlds. Worlds missing from the config
     * are reported separately by getUnconfiguredServerWorldNames.
     */
    private List<String> getDisabledWorldNames() {
        List<String> disabledWorlds = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : configuredWorldStates.entrySet()) {
            if (!entry.getValue()) {
                disabledWorlds.add(getDisplayWorldName(entry.getKey()));
            }
        }
        return disabledWorlds;
    }

    private List<String> getUnconfiguredServerWorldNames() {
        List<String> unconfiguredWorlds = new ArrayList<>();
        for (World world : getServer().getWorlds()) {
            if (findConfiguredWorldKey(configuredWorldStates, world) == null) {
                unconfiguredWorlds.add(getDisplayWorldName(world.getName()));
            }
        }
        return unconfiguredWorlds;
    }

    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The config switch defaults to on, so warnings are sent unless the setting is explicitly
        // false.
        if (!getConfig().getBoolean("admin-disabled-world-warning", true)) {
            return;
        }

        if (!player.isOp() && !player.hasPermission("reductstructure.admin-notify")) {
            return;
        }

        List<String> disabledWorlds = getDisabledWorldNames();
        List<String> unconfiguredWorlds = getUnconfiguredServerWorldNames();
        if (disabledWorlds.isEmpty() && unconfiguredWorlds.isEmpty()) {
            return;
        }

        if (!disabledWorlds.isEmpty()) {
            player.sendMessage("§f[§1ReductStructure§f] §eWarning: the plugin is disabled in these configured worlds: §c"
                    + String.join(", ", disabledWorlds));
        }

        if (!unconfiguredWorlds.isEmpty()) {
            player.sendMessage("§f[§1ReductStructure§f] §eWarning: these server worlds are missing from enabled-worlds, so the plugin is disabled there: §c"
                    + String.join(", ", unconfiguredWorlds));
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Uses the world the player is standing in, so the command is only blocked there.
        if (!isWorldEnabled(event.getPlayer().getWorld())) {
            return;
        }

        if (!getConfig().getBoolean("block-locate-command", true)) {
            return;
        }

        // Lower-casing before the prefix test also catches variants such as "/LOCATE Structure".
        String message = event.getMessage().toLowerCase(Locale.ROOT);

        if (message.startsWith("/locate structure")) {
            event.setCancelled(true);
            String locateMessage = getConfig().getString(
                    "locate-message",
                    "&f[&1ReductStructure&f] &cThe /locate structure command has been disabled by this plugin."
            );
            // Turns '&' colour codes from the config into the section-sign form the client
            // renders.
            event.getPlayer().sendMessage(locateMessage.replace("&", "§"));
        }
    }

    @EventHandler
    public void onStructureGenerate(AsyncStructureGenerateEvent event) {
        // The event can fire off the main server thread, which is why the shared state uses
        // concurrent maps and volatile fields.
        if (!isWorldEnabled(event.getWorld())) {
            return;
        }

        String structureName;
        try {
            // A missing key or any exception while reading it skips the structure, leaving
            // generation unchanged.
            NamespacedKey structureKey = event.getStructure().getKey();
            if (structureKey == null) {
                return;
            }
            structureName = structureKey.toString().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return;
        }

        // disable-all-structures forces a chance of 0. Otherwise a structure absent from the
        // "structures" section defaults to 100, so it is always kept.
        int chance = shouldDisableAllStructures(event.getWorld())
                ? 0
                : getConfig().getInt("structures." + structureName, 100);

        // Clamps the configured percentage into 0..100; for example 150 becomes 100 and -5 becomes
        // 0.
        if (chance < 0) {
            chance = 0;
        }
        if (chance > 100) {
            chance = 100;
        }
        final int finalChance = chance;

        // Debug logging defaults to on when the setting is absent.
        boolean debug = getConfig().getBoolean("debug", true);

        String decisionKey = createDecisionKey(event, structureName);

        boolean allowStructure = structureDecisions.computeIfAbsent(decisionKey, key -> {
            // The roll is 1..100 and passes when it is at most the chance. With a chance of 30,
            // rolls 1 to 30 allow the structure: 0 never allows it and 100 always does.
            int roll = random.nextInt(100) + 1;
            boolean result = roll <= finalChance;

            if (debug) {
                getLogger().info("Structure decision: " + structureName
                        + " | world: " + getDisplayWorldName(event.getWorld().getName())
                        + " | chance: " + finalChance + "%"
                        + " | roll: " + roll
                        + " | result: " + (result ? "ALLOWED" : "BLOCKED"));
            }

            return result;
        });

        // A NamespacedKey cannot contain ':', so for example "minecraft:monument" becomes the key
        // "block_minecraft_monument".
        NamespacedKey transformerKey = new NamespacedKey(
                this,
                "block_" + structureName.replace(":", "_")
        );

        if (allowStructure) {
            // The allow branch registers pass-through transformers: blocks keep the structure's
            // state and every entity is allowed.
            event.setBlockTransformer(transformerKey, (region, x, y, z, current, state) -> current);
            event.setEntityTransformer(transformerKey, (region, x, y, z, entity, allowedToSpawn) -> true);
            return;
        }

        // Keep the world's original block and drop all structure entities
        event.setBlockTransformer(transformerKey, (region, x, y, z, current, state) -> state.getWorld());
        // Returning false for each entity keeps structure-placed mobs out; spawns that happen
        // later are handled by onCreatureSpawn using the boxes stored below.
        event.setEntityTransformer(transformerKey, (region, x, y, z, entity, allowedToSpawn) -> false);

        if (structureName.equals("minecraft:monument")) {
            // Swamp huts get a smaller margin than the other types. Every village variant shares
            // one map through the "minecraft:village_" prefix.
            blockedMonumentAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }
        if (structureName.equals("minecraft:swamp_hut")) {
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
        if (structureName.startsWith("minecraft:village_")) {
            blockedVillageAreas.put(decisionKey, expandBox(event.getBoundingBox(), 120, 80, 120));
        }
    }

    /**
     * Groups structures by the grid cell that holds the box's centre. A box from x=100 to 140 has
     * a centre of 120, and floorDiv(120, 512) puts it in cell 0. A centre of -10 lands in cell -1
     * because floorDiv rounds down. The world name keeps its original case here, unlike the config
     * keys.
     */
    private String createDecisionKey(AsyncStructureGenerateEvent event, String structureName) {
        BoundingBox box = event.getBoundingBox();
        int centerX = (int) ((box.getMinX() + box.getMaxX()) / 2.0);
        int centerZ = (int) ((box.getMinZ() + box.getMaxZ()) / 2.0);

        // floorDiv throws on a cell size of 0, so the configured value must be positive.
        int cellSize = getConfig().getInt("decision-cell-size", 512);

        int cellX = Math.floorDiv(centerX, cellSize);
        int cellZ = Math.floorDiv(centerZ, cellSize);

        return event.getWorld().getName() + "|" + structureName + "|cell:" + cellX + ":" + cellZ;
    }

    /**
     * Grows the box by the given margin on every side; x from 0 to 40 with a margin of 120 becomes
     * -120 to 160.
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

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!isWorldEnabled(event.getLocation().getWorld())) {
            return;
        }

        String worldName = event.getLocation().getWorld().getName();
        EntityType type = event.getEntityType();
        Vector vector = event.getLocation().toVector();

        // Checks run in order and the first match cancels and returns. A cat is tested against
        // swamp-hut boxes before village boxes.
        if ((type == EntityType.GUARDIAN || type == EntityType.ELDER_GUARDIAN)
                && isInsideAnyBox(worldName, vector, blockedMonumentAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.WITCH || type == EntityType.CAT)
                && isInsideAnyBox(worldName, vector, blockedSwampHutAreas)) {
            event.setCancelled(true);
            return;
        }

        if (type == EntityType.PILLAGER
                && isInsideAnyBox(worldName, vector, blockedOutpostAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.EVOKER || type == EntityType.VINDICATOR || type == EntityType.ALLAY)
                && isInsideAnyBox(worldName, vector, blockedMansionAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.BLAZE || type == EntityType.WITHER_SKELETON)
                && isInsideAnyBox(worldName, vector, blockedFortressAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.PIGLIN_BRUTE || type == EntityType.PIGLIN || type == EntityType.HOGLIN)
                && isInsideAnyBox(worldName, vector, blockedBastionAreas)) {
            event.setCancelled(true);
            return;
        }

        if ((type == EntityType.VILLAGER || type == EntityType.IRON_GOLEM || type == EntityType.CAT)
                && isInsideAnyBox(worldName, vector, blockedVillageAreas)) {
            event.setCancelled(true);
        }
    }

    /**
     * The "|" delimiter keeps world "world" from matching keys of "world_nether", since
     * "world_nether|..." does not start with "world|". The loop scans every stored box, so the
     * cost grows with the number of suppressed structures.
     */
    private boolean isInsideAnyBox(String worldName, Vector vector, Map<String, BoundingBox> areas) {
        String worldPrefix = worldName + "|";

        for (Map.Entry<String, BoundingBox> entry : areas.entrySet()) {
            if (!entry.getKey().startsWith(worldPrefix)) {
                continue;
            }
            if (entry.getValue().contains(vector)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("reductstructure")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("reductstructure.reload")) {
                    sender.sendMessage("§cYou don't have permission.");
                    return true;
                }

                // The config is reloaded before world settings are re-read from it, and cached
                // decisions are dropped so the new chances get fresh rolls.
                reloadConfig();
                loadWorldSettings();
                clearSavedDecisions();

                sender.sendMessage("§f[§1ReductStructure§f] §aPlugin settings have been reloaded!");
                return true;
            }

            // Any other arguments, including none, only print a status and usage line; this branch
            // needs no permission.
            sender.sendMessage("§f[§1ReductStructure§f] §aPlugin is working correctly!");
            sender.sendMessage("§7Use: §e/reductstructure reload");
            return true;
        }
        return false;
    }

    private void clearSavedDecisions() {
        structureDecisions.clear();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!command.getName().equalsIgnoreCase("reductstructure")) {
            return completions;
        }

        if (args.length == 1) {
            // An empty first argument matches too, so "reload" is offered before anything is
            // typed.
            if ("reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                completions.add("reload");
            }
        }

        return completions;
    }
}
