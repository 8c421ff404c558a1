/*
 * Decides, once per structure location, whether a world-generated structure may appear, and keeps
 * out both the structure and its typical mobs when it may not. Asynchronous structure events call
 * getStructureDecision, which either reuses a nearby decision area or rolls the configured
 * percentage chance. A new decision appends a record to structures.dat and is reported to the
 * console and to players who opted in. Blocked decisions cancel or empty the structure and store
 * expanded boxes that onCreatureSpawn checks. Players cannot run the vanilla /locate structure,
 * but /reductstructure locate runs it internally with feedback muted and then lists the nearest
 * recorded positions.
 */
package me.lorbetec.reductstructure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.AsyncStructureGenerateEvent;
import org.bukkit.event.world.AsyncStructureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class ReductStructure extends JavaPlugin implements Listener, TabCompleter {
    /**
     * Caps how many recorded positions a /reductstructure locate reply lists, nearest first.
     */
    private static final int LOCATE_RESULT_LIMIT = 15;
    /**
     * Ticks between the internal locate command and the restoring of the world's command feedback
     * game rule; 10 ticks is half a second at the normal 20 ticks per second.
     */
    private static final long LOCATE_FEEDBACK_DELAY_TICKS = 10L;

    /**
     * Header value written first in structures.dat and checked on load; a file that starts with
     * anything else is not read.
     */
    private static final int STRUCTURE_DATABASE_MAGIC = 0x52535452; // RSTR
    /**
     * Format version written after the header; loading stops on any other version, so a change to
     * the record layout needs a new number here.
     */
    private static final int STRUCTURE_DATABASE_VERSION = 1;

    /**
     * Only used inside the synchronized getStructureDecision, so rolls from different generation
     * threads never use it at the same time.
     */
    private final Random random = new Random();

    /**
     * Maps each lowercased world name or dimension alias from enabled-worlds to its flag. Load and
     * reload replace it as a whole unmodifiable map, so event threads see either the old settings
     * or the new ones, never a half-built map.
     */
    private volatile Map<String, Boolean> configuredWorldStates = Collections.emptyMap();
    /**
     * Same shape as configuredWorldStates but read from disable-all-structures; a true value
     * forces the chance of every new decision in that world to 0.
     */
    private volatile Map<String, Boolean> disableAllStructuresWorldStates = Collections.emptyMap();

    // One global decision per structure type/position.
    // Example keys: world|minecraft:mansion.
    private final Map<String, List<StructureDecisionArea>> structureDecisionAreas = new ConcurrentHashMap<>();

    // Permanent bookkeeping of structure positions saved to structures.dat in the plugin data folder.
    // Used for custom /reductstructure locate [structure] results; the records are read back on enable to restore their decisions.
    private final Map<String, List<StoredStructure>> storedStructures = new ConcurrentHashMap<>();

    // Temporary data for /reductstructure locate.
    // Example keys: world|minecraft:stronghold.
    private final Map<String, LocateSession> activeLocateSessions = new ConcurrentHashMap<>();

    /**
     * Players whose /locate structure is being run by the plugin itself; onPlayerCommand lets
     * their command through, and the entry is removed as soon as performCommand returns.
     */
    private final Set<UUID> internalLocatePlayers = ConcurrentHashMap.newKeySet();

    // Players who currently want to see in chat Minecraft/structure debug messages.
    // Example keys: player uuid.
    private final Map<UUID, Boolean> playerDebugStates = new ConcurrentHashMap<>();

    // Commands sent by the plugin to Minecraft can print feedback in chat. This counter temporarily suppresses those messages.
    // Example keys: world name.
    private final Map<String, Integer> commandFeedbackSuppressions = new ConcurrentHashMap<>();
    /**
     * The SEND_COMMAND_FEEDBACK value each world had when its first suppression began; it is
     * restored when the world's counter drops back to zero, or on disable.
     */
    private final Map<String, Boolean> originalCommandFeedbackStates = new ConcurrentHashMap<>();

    // Areas blocked for specific mobs after the structure was blocked.
    // Example keys: world|minecraft:monument|structure:uuid.
    // Value: bounding box where mobs from blocked structures must not spawn.
    private final Map<String, BoundingBox> blockedMonumentAreas = new ConcurrentHashMap<>();
    /**
     * This map and the next five follow the same key and box rules as blockedMonumentAreas, one
     * map per structure kind; onCreatureSpawn checks each map only against the mob types listed
     * for it.
     */
    private final Map<String, BoundingBox> blockedSwampHutAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedOutpostAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedMansionAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedFortressAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedBastionAreas = new ConcurrentHashMap<>();
    private final Map<String, BoundingBox> blockedVillageAreas = new ConcurrentHashMap<>();

    /**
     * Points to player-debug.yml in the data folder and is set by loadPlayerDebugSettings; while
     * it or playerDebugConfig is null, savePlayerDebugSettings writes nothing.
     */
    private File playerDebugFile;
    private YamlConfiguration playerDebugConfig;

    /**
     * Set in loadStructureDatabase; appendStructureRecord builds the same path itself if this is
     * still null.
     */
    private File structureDatabaseFile;
    /**
     * Held around every read and write of structures.dat, so records appended from concurrent
     * structure events do not interleave their bytes in the file.
     */
    private final Object structureDatabaseLock = new Object();

    /**
     * One decision that covers a square cell of the world centered on the first structure box
     * seen. Later boxes of the same structure type reuse its allowed value instead of rolling
     * again, provided their center falls in the cell and their bounds lie near observedBounds.
     */
    private static class StructureDecisionArea {
        private final String decisionKey;
        private final String worldName;
        private final String structureName;
        private final double anchorX;
        private final double anchorZ;
        private final double halfSize;
        /**
         * Grows by union each time a matching box arrives, so the 32-block proximity check
         * compares against everything seen of the structure so far; it is volatile because
         * generation threads replace it.
         */
        private volatile BoundingBox observedBounds;
        private final boolean allowed;
        /**
         * chance is the percent and roll the 1..100 draw that produced the decision; both are -1
         * for a decision restored from structures.dat, which does not keep them.
         */
        private final int chance;
        private final int roll;

        private StructureDecisionArea(String decisionKey, String worldName, String structureName, double anchorX, double anchorZ, double halfSize, BoundingBox observedBounds, boolean allowed, int chance, int roll) {
            this.decisionKey = decisionKey;
            this.worldName = worldName;
            this.structureName = structureName;
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            this.halfSize = halfSize;
            this.observedBounds = observedBounds;
            this.allowed = allowed;
            this.chance = chance;
            this.roll = roll;
        }

        /**
         * Edges count as inside. Example: anchor (100, 200) with halfSize 256 (cell 512) accepts x
         * from -156 to 356 and z from -56 to 456.
         */
        private boolean isInsideDecisionArea(double x, double z) {
            return x >= anchorX - halfSize
                    && x <= anchorX + halfSize
                    && z >= anchorZ - halfSize
                    && z <= anchorZ + halfSize;
        }
    }

    /**
     * One record of structures.dat and one locate result line: the floored anchor of a decision
     * and whether it was allowed. No Y value is kept.
     */
    private static class StoredStructure {
        private final String worldName;
        private final String structureName;
        private final int x;
        private final int z;
        private final boolean allowed;

        private StoredStructure(String worldName, String structureName, int x, int z, boolean allowed) {
            this.worldName = worldName;
            this.structureName = structureName;
            this.x = x;
            this.z = z;
            this.allowed = allowed;
        }
    }

    /**
     * Holds the world and structure a locate was started for, so the delayed result header can
     * still name them after the session has been removed from activeLocateSessions.
     */
    private static class LocateSession {
        private final String worldName;
        private final String structureName;

        private LocateSession(String worldName, String structureName) {
            this.worldName = worldName;
            this.structureName = structureName;
        }
    }

    @Override
    public void onEnable() {
        // The default config is written before anything reads settings. loadStructureDatabase runs
        // after loadWorldSettings because restoring decisions reads each structure's cell size
        // from the config. Listeners are registered last, so structure events arrive only once the
        // restored decisions are in place.
        saveDefaultConfig();
        loadWorldSettings();
        loadPlayerDebugSettings();
        loadStructureDatabase();
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared for the plugin, so the tab
        // completer is attached only when the command exists.
        if (getCommand("reductstructure") != null) {
            getCommand("reductstructure").setTabCompleter(this);
        }

        sendConsoleMessage("§aPlugin has been enabled!");
        printEnabledPlayerDebugList();
    }

    @Override
    public void onDisable() {
        // Puts back the feedback game rule in every world that is still muted, including worlds
        // whose release tasks are scheduled but have not run, and then writes the debug toggles
        // once more.
        restoreAllCommandFeedbackStates();
        savePlayerDebugSettings();
        sendConsoleMessage("§cPlugin has been disabled!");
    }

    /**
     * Prefixes every console line with the colored plugin tag; callers put § color codes directly
     * in their messages.
     */
    private void sendConsoleMessage(String message) {
        getServer().getConsoleSender().sendMessage("§f[§1ReductStructure§f] §f" + message);
    }


    /**
     * Reference-counted per world name: only the first of several overlapping suppressions records
     * the current game rule and turns feedback off. A missing rule value counts as true. Example:
     * two locates in one world raise the count to 2, and feedback returns only after both releases
     * bring it back to 0.
     */
    private void beginCommandFeedbackSuppression(World world) {
        String worldName = world.getName();
        int current = commandFeedbackSuppressions.getOrDefault(worldName, 0);

        if (current == 0) {
            Boolean original = world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK);
            originalCommandFeedbackStates.put(worldName, original == null || original);
            world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
        }

        commandFeedbackSuppressions.put(worldName, current + 1);
    }

    /**
     * Releases after LOCATE_FEEDBACK_DELAY_TICKS rather than at once, so feedback stays muted for
     * a short time after the locate command returns. Each call must pair with exactly one
     * beginCommandFeedbackSuppression.
     */
    private void scheduleCommandFeedbackRelease(World world) {
        Bukkit.getScheduler().runTaskLater(this, () -> endCommandFeedbackSuppression(world), LOCATE_FEEDBACK_DELAY_TICKS);
    }

    private void endCommandFeedbackSuppression(World world) {
        String worldName = world.getName();
        Integer current = commandFeedbackSuppressions.get(worldName);

        // A missing counter means no suppression is active, for example after
        // restoreAllCommandFeedbackStates has cleared the maps, so a late release does nothing.
        if (current == null) {
            return;
        }

        int newValue = current - 1;

        if (newValue > 0) {
            commandFeedbackSuppressions.put(worldName, newValue);
            return;
        }

        // On the last release the counter entry is removed and the game rule is set back to the
        // value saved when suppression began.
        commandFeedbackSuppressions.remove(worldName);

        Boolean original = originalCommandFeedbackStates.remove(worldName);
        if (original != null) {
            world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, original);
        }
    }

    /**
     * Worlds that are no longer loaded are skipped. Both maps are then emptied, so release tasks
     * that run afterwards find no counter and change nothing.
     */
    private void restoreAllCommandFeedbackStates() {
        for (Map.Entry<String, Boolean> entry : originalCommandFeedbackStates.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world == null) {
                continue;
            }

            world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, entry.getValue());
        }

        originalCommandFeedbackStates.clear();
        commandFeedbackSuppressions.clear();
    }

    /**
     * Rebuilds the in-memory records and their decision areas from structures.dat; a missing file
     * is created with just a header, and nothing is loaded.
     */
    private void loadStructureDatabase() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        structureDatabaseFile = new File(getDataFolder(), "structures.dat");
        // Cleared before reading, so a file with a bad header or a read error leaves no records in
        // memory rather than stale ones.
        storedStructures.clear();

        if (!structureDatabaseFile.exists()) {
            createStructureDatabase();
            return;
        }

        synchronized (structureDatabaseLock) {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(structureDatabaseFile)))) {
                // Layout: an int header value, an int version, then records until the end of the
                // file. Each record is a UTF world name, a UTF structure name, int x, int z and
                // boolean allowed, in the order appendStructureRecord writes them.
                int magic = input.readInt();
                int version = input.readInt();

                // On a wrong header or version the method returns without touching the file.
                if (magic != STRUCTURE_DATABASE_MAGIC) {
                    sendConsoleMessage("§cstructures.dat has an invalid file format.");
                    return;
                }

                if (version != STRUCTURE_DATABASE_VERSION) {
                    sendConsoleMessage("§cUnsupported structures.dat version: " + version);
                    return;
                }

                int loaded = 0;

                // The file stores no record count, so the end of the file is detected by
                // EOFException. A record cut off partway also ends the loop there, and the records
                // read before it stay loaded.
                while (true) {
                    try {
                        String worldName = input.readUTF();
                        String structureName = input.readUTF();
                        int x = input.readInt();
                        int z = input.readInt();
                        boolean allowed = input.readBoolean();

                        StoredStructure record = new StoredStructure(worldName, structureName, x, z, allowed);
                        addStoredStructureToMemory(record);
                        // Each record feeds locate results and also re-creates its decision area,
                        // so generation near a recorded position follows the recorded outcome.
                        restoreStructureDecision(record);
                        loaded++;
                    } catch (EOFException ignored) {
                        break;
                    }
                }

                sendConsoleMessage("Loaded " + loaded + " stored structure records.");
            } catch (IOException exception) {
                sendConsoleMessage("§cCould not read structures.dat: " + exception.getMessage());
            }
        }
    }

    /**
     * Writes only the 8-byte header. The stream is opened without append, so an existing file is
     * replaced by an empty database.
     */
    private void createStructureDatabase() {
        synchronized (structureDatabaseLock) {
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(structureDatabaseFile)))) {
                output.writeInt(STRUCTURE_DATABASE_MAGIC);
                output.writeInt(STRUCTURE_DATABASE_VERSION);
                output.flush();
            } catch (IOException exception) {
                sendConsoleMessage("§cCould not create structures.dat: " + exception.getMessage());
            }
        }
    }

    /**
     * Uses the same world|structure shape as the tracker keys in getStructureDecision and as the
     * start of every decision key; isInsideAnyBox relies on that shape when it matches by world
     * prefix.
     */
    private String createStoredStructureMapKey(String worldName, String structureName) {
        return worldName + "|" + structureName;
    }

    /**
     * The lists are CopyOnWriteArrayList, so locate lookups can copy them while generation threads
     * append to them.
     */
    private void addStoredStructureToMemory(StoredStructure record) {
        String key = createStoredStructureMapKey(record.worldName, record.structureName);
        storedStructures.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>()).add(record);
    }

    // Restores a recorded decision, so that the rest of the structure takes it and the mobs of a blocked one stay kept out.
    // structures.dat keeps only the position, so the structure's bounds start as a column there; its chance and roll are not kept.
    private void restoreStructureDecision(StoredStructure record) {
        String trackerKey = createStoredStructureMapKey(record.worldName, record.structureName);
        // A random UUID makes every decision key unique, even for records at the same position, so
        // their mob boxes are kept apart.
        String decisionKey = trackerKey + "|structure:" + UUID.randomUUID();
        // A column at the stored point that runs from the lowest to the highest double; the first
        // matching structure box unions into it and gives the real extent.
        BoundingBox bounds = new BoundingBox(record.x, -Double.MAX_VALUE, record.z, record.x, Double.MAX_VALUE, record.z);
        int cellSize = getDecisionCellSize(record.structureName);

        // A configured cell size below 1 falls back to the built-in default. getStructureDecision
        // applies the same rule, so restored cells and fresh cells have equal sizes.
        if (cellSize < 1) {
            cellSize = getDefaultDecisionCellSize(record.structureName);
        }

        // The anchor is the stored floored position, so a restored cell can sit less than one
        // block away from the original center.
        StructureDecisionArea restored = new StructureDecisionArea(decisionKey, record.worldName, record.structureName,
                record.x, record.z, cellSize / 2D, bounds, record.allowed, -1, -1);
        structureDecisionAreas.computeIfAbsent(trackerKey, key -> new CopyOnWriteArrayList<>()).add(restored);

        // Blocked records get a mob box at once, made by widening the column with the structure's
        // margins; for a monument this gives a square 400 blocks wide over the full height.
        if (!record.allowed) {
            saveBlockedMobArea(record.structureName, decisionKey, bounds);
        }
    }

    /**
     * Stores one floored position per decision. Example: anchor (-10.5, 20.9) is saved as (-11,
     * 20).
     */
    private void saveStructureRecord(StructureDecisionArea decision) {
        int x = (int) Math.floor(decision.anchorX);
        int z = (int) Math.floor(decision.anchorZ);
        // Save one record per real structure location. This prevents many dungeon rooms from the same decision from cluttering locate results.
        StoredStructure stored = new StoredStructure(decision.worldName, decision.structureName, x, z, decision.allowed);

        // A record that lies near an existing one of the same type is neither kept in memory nor
        // appended to the file; see isStructureAlreadyStored.
        if (isStructureAlreadyStored(stored)) {
            return;
        }

        addStoredStructureToMemory(stored);
        appendStructureRecord(stored);
    }

    /**
     * Tests horizontal distance against every stored record of the same world and type.
     * Coordinates are widened to long before squaring, so large values cannot overflow. Example
     * with the default radius 48 (limit 2304): an existing record at (0, 0) and a candidate at
     * (30, 40) give 2500, which is not a duplicate; (30, 30) gives 1800, which is.
     */
    private boolean isStructureAlreadyStored(StoredStructure candidate) {
        String key = createStoredStructureMapKey(candidate.worldName, candidate.structureName);
        List<StoredStructure> records = storedStructures.get(key);

        if (records == null) {
            return false;
        }

        int duplicateRadius = getStoredDuplicateRadius(candidate.structureName);
        long maxDistanceSquared = (long) duplicateRadius * duplicateRadius;

        for (StoredStructure existing : records) {
            long dx = (long) existing.x - candidate.x;
            long dz = (long) existing.z - candidate.z;
            long distanceSquared = dx * dx + dz * dz;

            if (distanceSquared <= maxDistanceSquared) {
                return true;
            }
        }

        return false;
    }

    /**
     * The radius, in blocks, within which a second record of the same type counts as the same
     * structure; larger structures get wider radii, and any name not listed uses 48.
     */
    private int getStoredDuplicateRadius(String structureName) {
        return switch (structureName) {
            case "minecraft:stronghold" -> 128;
            case "minecraft:mansion" -> 128;
            case "minecraft:monument" -> 96;
            case "minecraft:fortress" -> 128;
            case "minecraft:bastion_remnant" -> 128;
            case "minecraft:village_desert",
                 "minecraft:village_plains",
                 "minecraft:village_savanna",
                 "minecraft:village_snowy",
                 "minecraft:village_taiga" -> 96;
            case "minecraft:mineshaft",
                 "minecraft:mineshaft_mesa" -> 96;
            default -> 48;
        };
    }

    /**
     * Appends one record in the layout that loadStructureDatabase reads. A file shorter than 8
     * bytes cannot hold the header, so it is rewritten with a header first. If writing fails, the
     * message is logged and the record the caller added to memory stays there until the next load.
     */
    private void appendStructureRecord(StoredStructure record) {
        synchronized (structureDatabaseLock) {
            try {
                if (structureDatabaseFile == null) {
                    structureDatabaseFile = new File(getDataFolder(), "structures.dat");
                }

                if (!structureDatabaseFile.exists() || structureDatabaseFile.length() < 8L) {
                    createStructureDatabase();
                }

                try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(structureDatabaseFile, true)))) {
                    output.writeUTF(record.worldName);
                    output.writeUTF(record.structureName);
                    output.writeInt(record.x);
                    output.writeInt(record.z);
                    output.writeBoolean(record.allowed);
                    output.flush();
                }
            } catch (IOException exception) {
                sendConsoleMessage("§cCould not save structure record: " + exception.getMessage());
            }
        }
    }

    /**
     * Returns up to limit records of one type in the player's current world, closest first by
     * squared horizontal distance. The map key uses the world name as given, without lowercasing.
     * Sorting works on a copy, so the shared list is not reordered.
     */
    private List<StoredStructure> getNearestStoredStructures(Player player, String structureName, int limit) {
        String key = createStoredStructureMapKey(player.getWorld().getName(), structureName);
        List<StoredStructure> records = storedStructures.get(key);

        if (records == null || records.isEmpty()) {
            return Collections.emptyList();
        }

        double playerX = player.getLocation().getX();
        double playerZ = player.getLocation().getZ();

        List<StoredStructure> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingDouble(structure -> {
            double dx = structure.x - playerX;
            double dz = structure.z - playerZ;
            return dx * dx + dz * dz;
        }));

        // The sublist is copied, so the caller does not hold a view into the sorted list.
        if (sorted.size() > limit) {
            return new ArrayList<>(sorted.subList(0, limit));
        }

        return sorted;
    }

    /**
     * Reports one fresh decision, using the floored center of the box that triggered it as the
     * coordinates. The console line includes the roll and depends on the debug setting, which
     * defaults to true. Players get the clickable version only if they hold the debug permission
     * and have their own toggle on.
     */
    private void sendStructureDebugMessage(String structureName, World world, int chance, int roll, boolean result, BoundingBox box) {
        String resultText = result ? "§aALLOWED" : "§cBLOCKED";
        int x = (int) Math.floor((box.getMinX() + box.getMaxX()) / 2.0D);
        int z = (int) Math.floor((box.getMinZ() + box.getMaxZ()) / 2.0D);

        if (getConfig().getBoolean("debug", true)) {
            sendConsoleMessage("Structure decision: §f" + structureName
                    + " §8| §fworld: " + getDisplayWorldName(world.getName())
                    + " §8| §fchance: " + chance + "%"
                    + " §8| §froll: " + roll
                    + " §8| §fresult: " + resultText
                    + " §8| §fXYZ: §b" + x + " ~ " + z);
        }

        Runnable task = () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.hasPermission("reductstructure.debug")) {
                    continue;
                }

                if (!isPlayerDebugEnabled(player.getUniqueId())) {
                    continue;
                }

                sendClickableStructureDebug(player, structureName, world, chance, result, x, z);
            }
        };

        // Structure events arrive on other threads, so the player loop is moved to the main server
        // thread when needed.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(this, task);
        }
    }

    /**
     * Builds the chat line from colored pieces; unlike the console line, it leaves out the roll.
     */
    private void sendClickableStructureDebug(Player player, String structureName, World world, int chance, boolean result, int x, int z) {
        TextComponent message = new TextComponent();

        TextComponent openBracket = new TextComponent("[");
        openBracket.setColor(ChatColor.WHITE);

        TextComponent pluginName = new TextComponent("ReductStructure");
        pluginName.setColor(ChatColor.DARK_BLUE);

        TextComponent closeBracket = new TextComponent("] ");
        closeBracket.setColor(ChatColor.WHITE);

        TextComponent structureLabel = new TextComponent("Structure: ");
        structureLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent structureValue = new TextComponent(structureName);
        structureValue.setColor(ChatColor.WHITE);

        TextComponent worldLabel = new TextComponent(" | world: ");
        worldLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent worldValue = new TextComponent(getDisplayWorldName(world.getName()));
        worldValue.setColor(ChatColor.WHITE);

        TextComponent chanceSeparator = new TextComponent(" | ");
        chanceSeparator.setColor(ChatColor.DARK_GRAY);

        TextComponent chanceValue = new TextComponent(chance + "%");
        chanceValue.setColor(ChatColor.WHITE);

        TextComponent resultLabel = new TextComponent(" | result: ");
        resultLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent resultValue = new TextComponent(result ? "ALLOWED" : "BLOCKED");
        resultValue.setColor(result ? ChatColor.GREEN : ChatColor.RED);

        TextComponent xyzLabel = new TextComponent(" | XYZ: ");
        xyzLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent xyzValue = createClickableCoordinates(x, z);

        message.addExtra(openBracket);
        message.addExtra(pluginName);
        message.addExtra(closeBracket);
        message.addExtra(structureLabel);
        message.addExtra(structureValue);
        message.addExtra(worldLabel);
        message.addExtra(worldValue);
        message.addExtra(chanceSeparator);
        message.addExtra(chanceValue);
        message.addExtra(resultLabel);
        message.addExtra(resultValue);
        message.addExtra(xyzLabel);
        message.addExtra(xyzValue);

        player.spigot().sendMessage(message);
    }

    /**
     * Clicking the text copies a /tp command to the clipboard rather than running it; ~ keeps the
     * player's own height, because no Y is known.
     */
    private TextComponent createClickableCoordinates(int x, int z) {
        String coordinates = x + " ~ " + z;
        String copiedCommand = "/tp " + x + " ~ " + z;

        TextComponent xyzValue = new TextComponent(coordinates);
        xyzValue.setColor(ChatColor.AQUA);
        xyzValue.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copiedCommand));
        xyzValue.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Click to copy: " + copiedCommand)));

        return xyzValue;
    }

    /**
     * Reads players.<uuid>.enabled from player-debug.yml. Only true entries are kept, so the map
     * never holds false values.
     */
    private void loadPlayerDebugSettings() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        playerDebugFile = new File(getDataFolder(), "player-debug.yml");
        playerDebugConfig = YamlConfiguration.loadConfiguration(playerDebugFile);
        playerDebugStates.clear();

        ConfigurationSection section = playerDebugConfig.getConfigurationSection("players");

        if (section == null) {
            return;
        }

        // UUID.fromString throws on keys that are not valid UUIDs, and those keys are skipped.
        for (String uuidString : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                boolean enabled = section.getBoolean(uuidString + ".enabled", false);

                if (enabled) {
                    playerDebugStates.put(uuid, true);
                }
            } catch (IllegalArgumentException ignored) {
                // Skip invalid entries instead of breaking the plugin load.
            }
        }
    }

    private void savePlayerDebugSettings() {
        if (playerDebugFile == null || playerDebugConfig == null) {
            return;
        }

        // The whole players section is removed and rebuilt from memory, so players who turned
        // debug off disappear from the file.
        playerDebugConfig.set("players", null);

        for (Map.Entry<UUID, Boolean> entry : playerDebugStates.entrySet()) {
            if (!entry.getValue()) {
                continue;
            }

            String path = "players." + entry.getKey();
            playerDebugConfig.set(path + ".enabled", true);

            // The name is stored only for people reading the file; loading ignores it, and it is
            // left out when the server does not know the name.
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (playerName != null) {
                playerDebugConfig.set(path + ".name", playerName);
            }
        }

        try {
            playerDebugConfig.save(playerDebugFile);
        } catch (IOException exception) {
            sendConsoleMessage("§cCould not save player-debug.yml: " + exception.getMessage());
        }
    }

    private boolean isPlayerDebugEnabled(UUID uuid) {
        return playerDebugStates.getOrDefault(uuid, false);
    }

    /**
     * Turning debug off removes the entry instead of storing false, which keeps every key in
     * playerDebugStates an enabled one. Each toggle is written to disk at once.
     */
    private void setPlayerDebug(Player player, boolean enabled) {
        if (enabled) {
            playerDebugStates.put(player.getUniqueId(), true);
        } else {
            playerDebugStates.remove(player.getUniqueId());
        }

        savePlayerDebugSettings();
    }

    /**
     * Treats every key as enabled; unknown names fall back to the UUID text.
     */
    private void printEnabledPlayerDebugList() {
        if (playerDebugStates.isEmpty()) {
            return;
        }

        List<String> enabledPlayers = new ArrayList<>();

        for (UUID uuid : playerDebugStates.keySet()) {
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();

            if (playerName == null) {
                playerName = uuid.toString();
            }

            enabledPlayers.add(playerName);
        }

        sendConsoleMessage("Minecraft debug is enabled for: §e" + String.join("§f, §e", enabledPlayers));
    }

    // Loads two sections from config.yml:
    // - enabled-worlds: true/false, whether worlds and structures are enabled;
    // - disable-all-structures: true/false, whether a world skips per-structure chance checks and blocks all structures.
    // The world names are immediately converted to lowercase so that e.g. World and world match.
    private void loadWorldSettings() {
        Map<String, Boolean> loadedStates = loadBooleanWorldSection("enabled-worlds");
        Map<String, Boolean> loadedDisableAllStates = loadBooleanWorldSection("disable-all-structures");

        // Both maps are assigned only after they are fully built.
        configuredWorldStates = Collections.unmodifiableMap(loadedStates);
        disableAllStructuresWorldStates = Collections.unmodifiableMap(loadedDisableAllStates);

        if (loadedStates.isEmpty()) {
            sendConsoleMessage("No worlds are configured under enabled-worlds. The plugin is disabled in every world until worlds are added to the config.");
        } else {
            sendConsoleMessage("Loaded world settings: " + loadedStates);
        }

        if (loadedDisableAllStates.isEmpty()) {
            sendConsoleMessage("Loaded disable-all-structures settings: {}");
        } else {
            sendConsoleMessage("Loaded disable-all-structures settings: " + loadedDisableAllStates);
        }

        // Server worlds that match neither their name nor a dimension alias in enabled-worlds are
        // reported here; the same check drives the warning shown on join.
        List<String> unconfiguredWorlds = getUnconfiguredServerWorldNames();

        if (!unconfiguredWorlds.isEmpty()) {
            sendConsoleMessage("These server worlds are missing from enabled-worlds, so the plugin is disabled there: " + String.join(", ", unconfiguredWorlds));
        }
    }

    /**
     * Reads one section of world keys into an insertion-ordered map. Values that are not booleans
     * go through Boolean.parseBoolean, so only text equal to true, ignoring case, counts as true;
     * yes or 1 become false. Keys that differ only in case collapse into one entry, and the later
     * one wins.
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
            boolean enabled = configuredValue instanceof Boolean value
                    ? value
                    : Boolean.parseBoolean(String.valueOf(configuredValue));
            loadedStates.put(normalizedName, enabled);
        }

        return loadedStates;
    }

    /**
     * A world without a matching key counts as disabled, so every handler that checks this skips
     * it.
     */
    private boolean isWorldEnabled(World world) {
        String configuredKey = findConfiguredWorldKey(configuredWorldStates, world);
        if (configuredKey == null) {
            return false;
        }

        return configuredWorldStates.getOrDefault(configuredKey, false);
    }

    /**
     * Tries the lowercased world name first, then its default dimension alias. Example: a world
     * named World_Nether looks up world_nether, and if only the_nether is configured, the_nether
     * is returned.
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
     * Maps each default dimension folder name to its short name and back; other names have no
     * alias.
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
     * Shows both spellings of the default Nether and End under their short names; any other world
     * keeps its original case.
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
     * Uses the same name and alias lookup as isWorldEnabled; a missing entry means chances apply
     * as normal.
     */
    private boolean shouldDisableAllStructures(World world) {
        String configuredKey = findConfiguredWorldKey(disableAllStructuresWorldStates, world);
        if (configuredKey == null) {
            return false;
        }

        return disableAllStructuresWorldStates.getOrDefault(configuredKey, false);
    }

    /**
     * Lists the configured keys that are set to false rather than the server's worlds, so config
     * names that match no loaded world still appear.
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

    /**
     * Logs when a player who has the debug permission and the debug toggle on joins. Then, unless
     * admin-disabled-world-warning is false, operators and holders of the debug permission are
     * told which worlds are turned off or missing.
     */
    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (player.hasPermission("reductstructure.debug") && isPlayerDebugEnabled(player.getUniqueId())) {
            sendConsoleMessage("Player §e" + player.getName() + " §fjoined the server with Minecraft debug §aENABLED§f.");
        }

        if (!getConfig().getBoolean("admin-disabled-world-warning", true)) {
            return;
        }

        if (!player.isOp() && !player.hasPermission("reductstructure.debug")) {
            return;
        }

        List<String> disabledWorlds = getDisabledWorldNames();
        List<String> unconfiguredWorlds = getUnconfiguredServerWorldNames();

        if (disabledWorlds.isEmpty() && unconfiguredWorlds.isEmpty()) {
            return;
        }

        if (!disabledWorlds.isEmpty()) {
            player.sendMessage("§f[§1ReductStructure§f] §eWarning: the plugin is disabled in these configured worlds: §c" + String.join(", ", disabledWorlds));
        }

        if (!unconfiguredWorlds.isEmpty()) {
            player.sendMessage("§f[§1ReductStructure§f] §eWarning: these server worlds are missing from enabled-worlds, so the plugin is disabled there: §c" + String.join(", ", unconfiguredWorlds));
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Only commands issued from an enabled world are intercepted.
        if (!isWorldEnabled(event.getPlayer().getWorld())) {
            return;
        }

        // The prefix is matched in lowercase, so any capitalization of /locate structure is
        // caught, with or without arguments.
        String message = event.getMessage().toLowerCase(Locale.ROOT);
        if (!message.startsWith("/locate structure")) {
            return;
        }

        // The plugin's own locate also passes through this handler, so its players are let through
        // before the block setting is checked.
        if (internalLocatePlayers.contains(event.getPlayer().getUniqueId())) {
            return;
        }

        if (!getConfig().getBoolean("block-locate-command", true)) {
            return;
        }

        event.setCancelled(true);

        String locateMessage = getConfig().getString(
                "locate-message",
                "&f[&1ReductStructure&f] &cThe /locate structure command has been disabled by this plugin."
        );

        // & codes in the configured text are turned into § color codes before sending.
        event.getPlayer().sendMessage(locateMessage.replace("&", "§"));
    }

    /**
     * Cancels the spawn of a blocked structure and records its mob area from the event's box;
     * allowed structures are left alone. The decision is shared with onStructureGenerate through
     * getStructureDecision.
     */
    @EventHandler
    public void onStructureSpawn(AsyncStructureSpawnEvent event) {
        if (!isWorldEnabled(event.getWorld())) {
            return;
        }

        String structureName = getStructureName(event.getStructure().getKey());
        if (structureName == null) {
            return;
        }

        StructureDecisionArea decision = getStructureDecision(event.getWorld(), structureName, event.getBoundingBox());

        if (!decision.allowed) {
            event.setCancelled(true);
            saveBlockedMobArea(structureName, decision.decisionKey, event.getBoundingBox());
        }
    }

    @EventHandler
    public void onStructureGenerate(AsyncStructureGenerateEvent event) {
        if (!isWorldEnabled(event.getWorld())) {
            return;
        }

        String structureName = getStructureName(event.getStructure().getKey());
        if (structureName == null) {
            return;
        }

        StructureDecisionArea decision = getStructureDecision(event.getWorld(), structureName, event.getBoundingBox());
        if (decision.allowed) {
            return;
        }

        // One key per structure type under the plugin's namespace. Example: minecraft:igloo gives
        // block_minecraft_igloo.
        NamespacedKey transformerKey = new NamespacedKey(this, "block_" + structureName.replace(":", "_"));

        event.setBlockTransformer(transformerKey, (region, x, y, z, current, state) -> state.getWorld());
        // The entity transformer always returns false, so none of the structure's own entities are
        // placed.
        event.setEntityTransformer(transformerKey, (region, x, y, z, entity, allowedToSpawn) -> false);
        saveBlockedMobArea(structureName, decision.decisionKey, event.getBoundingBox());
    }

    /**
     * The full namespaced key is lowercased to match the config keys and the built-in tables, for
     * example minecraft:mansion. A null key makes both events ignore the structure.
     */
    private String getStructureName(NamespacedKey structureKey) {
        if (structureKey == null) {
            return null;
        }

        return structureKey.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Synchronized on the plugin, so two threads reporting boxes of the same structure cannot both
     * miss an area and roll twice. Boxes are matched by their horizontal center, and Y plays no
     * part.
     */
    private synchronized StructureDecisionArea getStructureDecision(World world, String structureName, BoundingBox box) {
        String trackerKey = world.getName() + "|" + structureName;
        List<StructureDecisionArea> areas = structureDecisionAreas.computeIfAbsent(
                trackerKey,
                key -> new CopyOnWriteArrayList<>()
        );

        double centerX = (box.getMinX() + box.getMaxX()) / 2D;
        double centerZ = (box.getMinZ() + box.getMaxZ()) / 2D;
        int cellSize = getDecisionCellSize(structureName);

        if (cellSize < 1) {
            cellSize = getDefaultDecisionCellSize(structureName);
        }

        // Example: the default 512 for a village gives halfSize 256, which is a 512 by 512 square
        // centered on the first box seen.
        double halfSize = cellSize / 2D;

        StructureDecisionArea existing = findMatchingStructureArea(areas, centerX, centerZ, box);

        if (existing != null) {
            synchronized (existing) {
                // The matched area's bounds grow to include this box, so later pieces that lie
                // within 32 blocks of any piece seen so far still match.
                existing.observedBounds = unionBoxes(existing.observedBounds, box);
            }

            return existing;
        }

        int chance;

        // disable-all-structures overrides any per-structure chance with 0.
        if (shouldDisableAllStructures(world)) {
            chance = 0;
        } else {
            // The key is structures.<full name>, for example structures.minecraft:mansion; a
            // structure that is not listed keeps a chance of 100.
            chance = getConfig().getInt("structures." + structureName, 100);
        }

        // Clamped to 0..100, so a configured 150 acts as 100 and -5 acts as 0.
        chance = Math.max(0, Math.min(100, chance));

        // 1..100. 37 means 37%; 100 means 100%.
        int roll = random.nextInt(100) + 1;
        boolean result;

        // A chance of 0 or 100 is decided without looking at the roll. Otherwise, with a chance of
        // 37, a roll of 37 is allowed and a roll of 38 is blocked.
        if (chance == 0) {
            result = false;
        } else if (chance == 100) {
            result = true;
        } else {
            result = roll <= chance;
        }

        String decisionKey = trackerKey + "|structure:" + UUID.randomUUID();

        StructureDecisionArea created = new StructureDecisionArea(
                decisionKey,
                world.getName(),
                structureName,
                centerX,
                centerZ,
                halfSize,
                copyBox(box),
                result,
                chance,
                roll
        );

        // The new area is added first, then a record is saved and the decision is reported. The
        // debug message goes out only here, never for reused areas.
        areas.add(created);
        saveStructureRecord(created);
        sendStructureDebugMessage(structureName, world, chance, roll, result, box);

        return created;
    }

    /**
     * Considers the areas whose cell contains the new center and whose bounds lie within the merge
     * distance of the new box, and returns the one whose anchor is closest. It returns null when
     * none qualifies, which makes the caller roll a new decision.
     */
    private StructureDecisionArea findMatchingStructureArea(List<StructureDecisionArea> areas, double centerX, double centerZ, BoundingBox newBox) {
        StructureDecisionArea bestMatch = null;
        double bestDistance = Double.MAX_VALUE;

        for (StructureDecisionArea area : areas) {
            if (!area.isInsideDecisionArea(centerX, centerZ)) {
                continue;
            }

            BoundingBox currentBounds = area.observedBounds;
            if (!boxesBelongToSameStructure(currentBounds, newBox)) {
                continue;
            }

            double dx = centerX - area.anchorX;
            double dz = centerZ - area.anchorZ;
            double distanceSquared = dx * dx + dz * dz;

            if (distanceSquared < bestDistance) {
                bestDistance = distanceSquared;
                bestMatch = area;
            }
        }

        return bestMatch;
    }

    /**
     * Tests overlap in X and Z after widening the first box by 32 blocks on each side. Example: a
     * first maxX of 100 against a second minX of 130 passes, since 132 is at least 130; a second
     * minX of 133 fails.
     */
    private boolean boxesBelongToSameStructure(BoundingBox first, BoundingBox second) {
        double mergeDistance = 32.0D;

        return first.getMaxX() + mergeDistance >= second.getMinX()
                && first.getMinX() - mergeDistance <= second.getMaxX()
                && first.getMaxZ() + mergeDistance >= second.getMinZ()
                && first.getMinZ() - mergeDistance <= second.getMaxZ();
    }

    /**
     * Makes a fresh box, so the stored bounds do not share an object with the event.
     */
    private BoundingBox copyBox(BoundingBox box) {
        return new BoundingBox(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
    }

    /**
     * Example: minecraft:pillager_outpost reads pillager-outpost-decision-cell-size, with a
     * default of 200. Callers replace any result below 1 with the default.
     */
    private int getDecisionCellSize(String structureName) {
        String configKey = getDecisionCellSizeConfigKey(structureName);
        int defaultSize = getDefaultDecisionCellSize(structureName);

        return getConfig().getInt(configKey, defaultSize);
    }

    /**
     * Strips only the minecraft: namespace and turns underscores into hyphens; other namespaces
     * keep their prefix and colon.
     */
    private String getDecisionCellSizeConfigKey(String structureName) {
        String key = structureName;

        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }

        return key.replace('_', '-') + "-decision-cell-size";
    }

    /**
     * The values are full cell widths in blocks; callers halve them to get the distance from the
     * anchor.
     */
    private int getDefaultDecisionCellSize(String structureName) {
        // Default cell = one structure decision. Cells may be adjusted based on some structures types length.
        return switch (structureName) {
            case "minecraft:ancient_city" -> 968;
            case "minecraft:buried_treasure" -> 128;
            case "minecraft:desert_pyramid" -> 150;
            case "minecraft:igloo" -> 70;
            case "minecraft:jungle_pyramid" -> 150;
            case "minecraft:mansion" -> 1024;
            case "minecraft:mineshaft" -> 768;
            case "minecraft:mineshaft_mesa" -> 768;
            case "minecraft:monument" -> 512;
            case "minecraft:ocean_ruin_cold" -> 256;
            case "minecraft:ocean_ruin_warm" -> 256;
            case "minecraft:pillager_outpost" -> 200;
            case "minecraft:ruined_portal" -> 70;
            case "minecraft:ruined_portal_desert" -> 70;
            case "minecraft:ruined_portal_jungle" -> 70;
            case "minecraft:ruined_portal_mountain" -> 70;
            case "minecraft:ruined_portal_ocean" -> 70;
            case "minecraft:ruined_portal_swamp" -> 70;
            case "minecraft:shipwreck" -> 90;
            case "minecraft:shipwreck_beached" -> 90;
            case "minecraft:stronghold" -> 1024;
            case "minecraft:swamp_hut" -> 50;
            case "minecraft:trail_ruins" -> 384;
            case "minecraft:trial_chambers" -> 768;
            case "minecraft:village_desert" -> 512;
            case "minecraft:village_plains" -> 512;
            case "minecraft:village_savanna" -> 512;
            case "minecraft:village_snowy" -> 512;
            case "minecraft:village_taiga" -> 512;
            case "minecraft:bastion_remnant" -> 1168;
            case "minecraft:fortress" -> 1924;
            case "minecraft:nether_fossil" -> 356;
            case "minecraft:ruined_portal_nether" -> 70;
            case "minecraft:end_city" -> 1368;
            case "minecraft:abandoned_camp_meadow",
                 "minecraft:abandoned_camp_cherry_grove",
                 "minecraft:abandoned_camp_forest",
                 "minecraft:abandoned_camp_birch_forest",
                 "minecraft:abandoned_camp_old_growth_birch_forest",
                 "minecraft:abandoned_camp_flower_forest",
                 "minecraft:abandoned_camp_windswept_forest",
                 "minecraft:abandoned_camp_dappled_forest",
                 "minecraft:abandoned_camp_taiga",
                 "minecraft:abandoned_camp_snowy_taiga",
                 "minecraft:abandoned_camp_old_growth_spruce_taiga",
                 "minecraft:abandoned_camp_old_growth_pine_taiga",
                 "minecraft:abandoned_camp_sparse_jungle",
                 "minecraft:abandoned_camp_bamboo_jungle",
                 "minecraft:abandoned_camp_swamp",
                 "minecraft:abandoned_camp_savanna",
                 "minecraft:abandoned_camp_wooded_badlands",
                 "minecraft:abandoned_camp_pale_garden" -> 126;
            default -> 512; // Default cell = 512. Cells may be adjusted based on some structures types length.
        };
    }

    /**
     * Lists the names that /reductstructure locate accepts and that tab completion offers. A
     * structure missing from this list can still be decided and recorded, but it cannot be
     * located. The list is built fresh on each call.
     */
    private List<String> getKnownStructureNames() {
        List<String> structures = new ArrayList<>();

        structures.add("minecraft:ancient_city");
        structures.add("minecraft:buried_treasure");
        structures.add("minecraft:desert_pyramid");
        structures.add("minecraft:igloo");
        structures.add("minecraft:jungle_pyramid");
        structures.add("minecraft:mansion");
        structures.add("minecraft:mineshaft");
        structures.add("minecraft:mineshaft_mesa");
        structures.add("minecraft:monument");
        structures.add("minecraft:ocean_ruin_cold");
        structures.add("minecraft:ocean_ruin_warm");
        structures.add("minecraft:pillager_outpost");
        structures.add("minecraft:ruined_portal");
        structures.add("minecraft:ruined_portal_desert");
        structures.add("minecraft:ruined_portal_jungle");
        structures.add("minecraft:ruined_portal_mountain");
        structures.add("minecraft:ruined_portal_ocean");
        structures.add("minecraft:ruined_portal_swamp");
        structures.add("minecraft:shipwreck");
        structures.add("minecraft:shipwreck_beached");
        structures.add("minecraft:stronghold");
        structures.add("minecraft:swamp_hut");
        structures.add("minecraft:trail_ruins");
        structures.add("minecraft:trial_chambers");
        structures.add("minecraft:village_desert");
        structures.add("minecraft:village_plains");
        structures.add("minecraft:village_savanna");
        structures.add("minecraft:village_snowy");
        structures.add("minecraft:village_taiga");
        structures.add("minecraft:bastion_remnant");
        structures.add("minecraft:fortress");
        structures.add("minecraft:nether_fossil");
        structures.add("minecraft:ruined_portal_nether");
        structures.add("minecraft:end_city");

        structures.add("minecraft:abandoned_camp_meadow");
        structures.add("minecraft:abandoned_camp_cherry_grove");
        structures.add("minecraft:abandoned_camp_forest");
        structures.add("minecraft:abandoned_camp_birch_forest");
        structures.add("minecraft:abandoned_camp_old_growth_birch_forest");
        structures.add("minecraft:abandoned_camp_flower_forest");
        structures.add("minecraft:abandoned_camp_windswept_forest");
        structures.add("minecraft:abandoned_camp_dappled_forest");
        structures.add("minecraft:abandoned_camp_taiga");
        structures.add("minecraft:abandoned_camp_snowy_taiga");
        structures.add("minecraft:abandoned_camp_old_growth_spruce_taiga");
        structures.add("minecraft:abandoned_camp_old_growth_pine_taiga");
        structures.add("minecraft:abandoned_camp_sparse_jungle");
        structures.add("minecraft:abandoned_camp_bamboo_jungle");
        structures.add("minecraft:abandoned_camp_swamp");
        structures.add("minecraft:abandoned_camp_savanna");
        structures.add("minecraft:abandoned_camp_wooded_badlands");
        structures.add("minecraft:abandoned_camp_pale_garden");

        return structures;
    }

    /**
     * Lowercases the input and adds the minecraft: namespace when none is given. Example: Mansion
     * becomes minecraft:mansion, while a name with a colon keeps its own namespace.
     */
    private String normalizeStructureName(String input) {
        String normalized = input.toLowerCase(Locale.ROOT);

        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }

        return normalized;
    }

    /**
     * Runs the vanilla locate for the player with chat feedback muted, then lists recorded
     * positions instead of the vanilla answer. Only one search per world and structure may run at
     * a time; the key has the same shape as the decision tracker key.
     */
    private void executeReductStructureLocate(Player player, String structureName) {
        World world = player.getWorld();
        String trackerKey = world.getName() + "|" + structureName;

        if (activeLocateSessions.containsKey(trackerKey)) {
            player.sendMessage("§f[§1ReductStructure§f] §cA locate search for this structure is already running in this world.");
            return;
        }

        LocateSession session = new LocateSession(world.getName(), structureName);
        activeLocateSessions.put(trackerKey, session);
        // The player is marked before the command, so onPlayerCommand does not block the plugin's
        // own /locate structure.
        internalLocatePlayers.add(player.getUniqueId());

        sendConsoleMessage("Executing vanilla locate: §e/locate structure " + structureName);

        beginCommandFeedbackSuppression(world);

        boolean executed;
        try {
            executed = player.performCommand("locate structure " + structureName);
        } finally {
            scheduleCommandFeedbackRelease(world);
            internalLocatePlayers.remove(player.getUniqueId());
            activeLocateSessions.remove(trackerKey);
        }

        if (!executed) {
            player.sendMessage("§f[§1ReductStructure§f] §cThe vanilla locate command could not be executed.");
            return;
        }

        // Results come 30 ticks later, after the feedback release at 10 ticks, and are skipped if
        // the player has left. They are drawn from the stored records, not from the vanilla
        // command's answer.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) {
                return;
            }

            sendStoredLocateResults(player, session);
        }, 30L);
    }

    /**
     * Sends the header first, then one line per record up to LOCATE_RESULT_LIMIT, nearest first;
     * an empty list gets a single notice instead.
     */
    private void sendStoredLocateResults(Player player, LocateSession session) {
        sendLocateHeader(player, session);

        List<StoredStructure> nearest = getNearestStoredStructures(player, session.structureName, LOCATE_RESULT_LIMIT);

        if (nearest.isEmpty()) {
            player.sendMessage("§8No recorded structures of this type are available in this world.");
            return;
        }

        for (StoredStructure structure : nearest) {
            sendLocateResultLine(player, structure);
        }
    }

    /**
     * A colored header that names the structure and the display name of the world the search ran
     * in.
     */
    private void sendLocateHeader(Player player, LocateSession session) {
        TextComponent header = new TextComponent();

        TextComponent open = new TextComponent("[");
        open.setColor(ChatColor.WHITE);

        TextComponent plugin = new TextComponent("ReductStructure");
        plugin.setColor(ChatColor.DARK_BLUE);

        TextComponent close = new TextComponent("] ");
        close.setColor(ChatColor.WHITE);

        TextComponent structureLabel = new TextComponent("Structure ");
        structureLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent structureValue = new TextComponent(session.structureName);
        structureValue.setColor(ChatColor.WHITE);

        TextComponent worldLabel = new TextComponent(" | world: ");
        worldLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent worldValue = new TextComponent(getDisplayWorldName(session.worldName));
        worldValue.setColor(ChatColor.WHITE);

        header.addExtra(open);
        header.addExtra(plugin);
        header.addExtra(close);
        header.addExtra(structureLabel);
        header.addExtra(structureValue);
        header.addExtra(worldLabel);
        header.addExtra(worldValue);

        player.spigot().sendMessage(header);
    }


    /**
     * One line per record, showing its allowed state and its clickable floored X and Z.
     */
    private void sendLocateResultLine(Player player, StoredStructure structure) {
        TextComponent line = new TextComponent();

        TextComponent prefix = new TextComponent("- ");
        prefix.setColor(ChatColor.DARK_GRAY);

        TextComponent statusLabel = new TextComponent("Status: ");
        statusLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent status = new TextComponent(structure.allowed ? "ALLOWED" : "BLOCKED");
        status.setColor(structure.allowed ? ChatColor.GREEN : ChatColor.RED);

        TextComponent xyzLabel = new TextComponent(" | XYZ: ");
        xyzLabel.setColor(ChatColor.DARK_GRAY);

        TextComponent xyz = createClickableCoordinates(structure.x, structure.z);

        line.addExtra(prefix);
        line.addExtra(statusLabel);
        line.addExtra(status);
        line.addExtra(xyzLabel);
        line.addExtra(xyz);

        player.spigot().sendMessage(line);
    }

    /**
     * For blocked structure kinds that have mobs to stop, stores the structure box widened by a
     * per-kind margin. merge unions it with any box already under the same decision key, so
     * several pieces of one structure grow a single box. Example: a monument spanning x 0..58
     * becomes -200..258. Other kinds store nothing, and villages match any minecraft:village_
     * name.
     */
    private void saveBlockedMobArea(String structureName, String decisionKey, BoundingBox box) {
        if (box == null) {
            return;
        }

        if (structureName.equals("minecraft:monument")) {
            blockedMonumentAreas.merge(decisionKey, expandBox(box, 200.0D, 100.0D, 200.0D), this::unionBoxes);
            return;
        }

        if (structureName.equals("minecraft:swamp_hut")) {
            blockedSwampHutAreas.merge(decisionKey, expandBox(box, 80.0D, 60.0D, 80.0D), this::unionBoxes);
            return;
        }

        if (structureName.equals("minecraft:pillager_outpost")) {
            blockedOutpostAreas.merge(decisionKey, expandBox(box, 120.0D, 80.0D, 120.0D), this::unionBoxes);
            return;
        }

        if (structureName.equals("minecraft:mansion")) {
            blockedMansionAreas.merge(decisionKey, expandBox(box, 120.0D, 80.0D, 120.0D), this::unionBoxes);
            return;
        }

        if (structureName.equals("minecraft:fortress")) {
            blockedFortressAreas.merge(decisionKey, expandBox(box, 120.0D, 80.0D, 120.0D), this::unionBoxes);
            return;
        }

        if (structureName.equals("minecraft:bastion_remnant")) {
            blockedBastionAreas.merge(decisionKey, expandBox(box, 120.0D, 80.0D, 120.0D), this::unionBoxes);
            return;
        }

        if (structureName.startsWith("minecraft:village_")) {
            blockedVillageAreas.merge(decisionKey, expandBox(box, 120.0D, 80.0D, 120.0D), this::unionBoxes);
        }
    }

    /**
     * Returns the smallest box that holds both inputs; it is used to grow observed bounds and as
     * the merge function for mob areas.
     */
    private BoundingBox unionBoxes(BoundingBox first, BoundingBox second) {
        return new BoundingBox(
                Math.min(first.getMinX(), second.getMinX()),
                Math.min(first.getMinY(), second.getMinY()),
                Math.min(first.getMinZ(), second.getMinZ()),
                Math.max(first.getMaxX(), second.getMaxX()),
                Math.max(first.getMaxY(), second.getMaxY()),
                Math.max(first.getMaxZ(), second.getMaxZ())
        );
    }

    /**
     * Widens each side by the given amount, so the total width grows by twice that amount.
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
     * Cancels spawns of the listed mob types inside a blocked area of the matching structure kind
     * in the same world. The checks run in order and the first match cancels; a cat is tested
     * against swamp huts and then against villages.
     */
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        World world = event.getLocation().getWorld();

        if (world == null) {
            return;
        }

        if (!isWorldEnabled(world)) {
            return;
        }

        String worldName = world.getName();
        EntityType type = event.getEntityType();
        Vector vector = event.getLocation().toVector();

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

        if (type == EntityType.PILLAGER && isInsideAnyBox(worldName, vector, blockedOutpostAreas)) {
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
     * Scans one map linearly. Decision keys start with world|structure, so the world name plus |
     * selects only this world's entries; the trailing | keeps world from matching world_nether.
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

    /**
     * Dispatches on the first argument: reload, locate <structure> or debug [on|off]; anything
     * else prints the status and the usages the sender is allowed to use. Each branch checks its
     * own permission and returns true, so Bukkit shows no usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("reductstructure")) {
            return false;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("reductstructure.reload")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }

            // Settings are reread before the cache is cleared. Stored records and blocked mob
            // areas stay, but all decision areas, restored ones included, are dropped, so
            // structures seen afterwards roll again.
            reloadConfig();
            loadWorldSettings();
            clearSavedDecisions();
            sender.sendMessage("§f[§1ReductStructure§f] §aPlugin settings have been reloaded!");
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("locate")) {
            // Locate needs a player, whose world and position the results are measured from.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§f[§1ReductStructure§f] §cThe locate command can only be used by a player.");
                return true;
            }

            if (!player.hasPermission("reductstructure.locate")) {
                player.sendMessage("§cYou don't have permission.");
                return true;
            }

            if (args.length == 1) {
                player.sendMessage("§f[§1ReductStructure§f] §8Use: §e/reductstructure locate <structure>");
                return true;
            }

            // The name is checked against the known list after normalizing, so both mansion and
            // minecraft:mansion work.
            String structureName = normalizeStructureName(args[1]);

            if (!getKnownStructureNames().contains(structureName)) {
                player.sendMessage("§f[§1ReductStructure§f] §cUnknown structure: §f" + structureName);
                return true;
            }

            executeReductStructureLocate(player, structureName);
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("debug")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§f[§1ReductStructure§f] §cMinecraft player debug can only be changed by a player.");
                return true;
            }

            if (!player.hasPermission("reductstructure.debug")) {
                player.sendMessage("§cYou don't have permission.");
                return true;
            }

            if (args.length == 1) {
                boolean enabled = isPlayerDebugEnabled(player.getUniqueId());
                player.sendMessage("§f[§1ReductStructure§f] §fYour Minecraft debug is currently: " + (enabled ? "§aON" : "§cOFF"));
                player.sendMessage("§8Use: §e/reductstructure debug <on|off>");
                return true;
            }

            // on and off report when nothing would change instead of saving again.
            if (args.length == 2 && args[1].equalsIgnoreCase("on")) {
                if (isPlayerDebugEnabled(player.getUniqueId())) {
                    player.sendMessage("§f[§1ReductStructure§f] §fYour Minecraft debug is already §aON§f.");
                    return true;
                }

                setPlayerDebug(player, true);
                player.sendMessage("§f[§1ReductStructure§f] §fYour Minecraft debug has been §aENABLED§f.");
                sendConsoleMessage("Player §e" + player.getName() + " §fenabled Minecraft debug.");
                return true;
            }

            if (args.length == 2 && args[1].equalsIgnoreCase("off")) {
                if (!isPlayerDebugEnabled(player.getUniqueId())) {
                    player.sendMessage("§f[§1ReductStructure§f] §fYour Minecraft debug is already §cOFF§f.");
                    return true;
                }

                setPlayerDebug(player, false);
                player.sendMessage("§f[§1ReductStructure§f] §fYour Minecraft debug has been §cDISABLED§f.");
                return true;
            }

            player.sendMessage("§8Use: §e/reductstructure debug <on|off>");
            return true;
        }

        sender.sendMessage("§f[§1ReductStructure§f] §aPlugin is working correctly!");

        if (sender.hasPermission("reductstructure.locate")) {
            sender.sendMessage("§8Use: §e/reductstructure locate <structure>");
        }

        if (sender.hasPermission("reductstructure.reload")) {
            sender.sendMessage("§8Use: §e/reductstructure reload");
        }

        if (sender instanceof Player player && player.hasPermission("reductstructure.debug")) {
            boolean enabled = isPlayerDebugEnabled(player.getUniqueId());
            sender.sendMessage("§8Use: §e/reductstructure debug <on|off> §8- §8your debug: " + (enabled ? "§aON" : "§cOFF"));
        }

        return true;
    }

    /**
     * Drops the decision areas and any locate bookkeeping; storedStructures, mob areas and
     * feedback suppression are left untouched.
     */
    private void clearSavedDecisions() {
        structureDecisionAreas.clear();
        activeLocateSessions.clear();
        internalLocatePlayers.clear();

        if (getConfig().getBoolean("debug", true)) {
            sendConsoleMessage("Structure decision cache has been cleared.");
        }
    }

    /**
     * Completes subcommands by prefix and permission. For locate, input that starts with
     * minecraft: is matched against full names and other input against short names, so typing vil
     * offers the five village names. debug is offered only to players.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!command.getName().equalsIgnoreCase("reductstructure")) {
            return completions;
        }

        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);

            if ("locate".startsWith(input) && sender.hasPermission("reductstructure.locate")) {
                completions.add("locate");
            }

            if ("reload".startsWith(input) && sender.hasPermission("reductstructure.reload")) {
                completions.add("reload");
            }

            if (sender instanceof Player && "debug".startsWith(input) && sender.hasPermission("reductstructure.debug")) {
                completions.add("debug");
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("locate") && sender.hasPermission("reductstructure.locate")) {
            String input = args[1].toLowerCase(Locale.ROOT);

            for (String structure : getKnownStructureNames()) {
                String shortName = structure.startsWith("minecraft:") ? structure.substring("minecraft:".length()) : structure;

                if (input.startsWith("minecraft:")) {
                    if (structure.startsWith(input)) {
                        completions.add(structure);
                    }
                } else if (shortName.startsWith(input)) {
                    completions.add(shortName);
                }
            }

            return completions;
        }


        if (args.length == 2 && args[0].equalsIgnoreCase("debug") && sender instanceof Player && sender.hasPermission("reductstructure.debug")) {
            String input = args[1].toLowerCase(Locale.ROOT);

            if ("on".startsWith(input)) {
                completions.add("on");
            }

            if ("off".startsWith(input)) {
                completions.add("off");
            }
        }

        return completions;
    }
}
