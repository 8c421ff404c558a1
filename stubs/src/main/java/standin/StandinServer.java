// Stand-in for a Spigot/Paper 1.21 server (see README), not a real one: just enough of it to load and drive a plug-in.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.AsyncStructureGenerateEvent;
import org.bukkit.event.world.AsyncStructureSpawnEvent;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.structure.Structure;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.BlockTransformer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.EntityTransformer;

// The server: its folder, three worlds, the players who joined, one plug-in, and the console lines that drive them.
public final class StandinServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Thread primaryThread = Thread.currentThread();
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final File userCacheFile;
    private final YamlConfiguration userCache;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private JavaPlugin plugin;

    public StandinServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Kept as YAML that maps each UUID to its name, where a server keeps usercache.json, JSON
        // entries of name, UUID and expiry.
        this.userCacheFile = new File(folder, "usercache.yml");
        this.userCache = YamlConfiguration.loadConfiguration(userCacheFile);

        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandinWorld(name));
        }

        // The vanilla command; its answer shows only while the world sends command feedback.
        commands.put("locate", new Command("locate") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!(sender instanceof Player player) || args.length != 2 || !args[0].equals("structure")) {
                    return false;
                }

                if (Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK))) {
                    // Echoes the request instead of finding the nearest such structure and sending
                    // its coordinates, as the vanilla command does.
                    player.sendMessage("locate structure " + args[1]);
                }

                return true;
            }
        });

        Bukkit.setServer(this);
    }

    // Loads a plug-in jar, or a folder of classes, by its plugin.yml, and enables it.
    public void loadPlugin(File file) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = classLoader.findResource("plugin.yml");

        if (descriptionUrl == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }

        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(descriptionUrl.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }

        ConfigurationSection permissions = description.getConfigurationSection("permissions");
        for (String permission : permissions == null ? Set.<String>of() : permissions.getKeys(false)) {
            if (permissions.getBoolean(permission + ".default", false)) {
                defaultPermissions.add(permission);
            }
        }

        plugin = (JavaPlugin) classLoader.loadClass(description.getString("main", null)).getDeclaredConstructor().newInstance();

        Map<String, PluginCommand> pluginCommands = new HashMap<>();
        ConfigurationSection commandSection = description.getConfigurationSection("commands");
        // Aliases listed for a command in plugin.yml are not read, while Bukkit registers them as
        // well.
        for (String name : commandSection == null ? Set.<String>of() : commandSection.getKeys(false)) {
            pluginCommands.put(name, new PluginCommand(name, plugin, commandSection.getString(name + ".usage", "/" + name)));
        }

        commands.putAll(pluginCommands);
        String name = description.getString("name", null);
        plugin.init(this, name, new File(folder, "plugins/" + name), pluginCommands);

        plugin.onEnable();
    }

    public void disablePlugin() {
        plugin.onDisable();
    }

    public void tick() {
        scheduler.tick();
    }

    // Runs one console line; false for "stop".
    public boolean runLine(String line) {
        String[] words = line.trim().split(" +");

        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> join(words[1], world(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), words.length > 5 && words[5].equals("op"));
                case "as" -> playerCommand(player(words[1]), line.trim().split(" +", 3)[2]);
                case "tab" -> {
                    String[] parts = line.stripLeading().split(" ", -1);
                    List<String> completions = plugin.getCommand(parts[2].substring(1)).tabComplete(player(parts[1]), parts[2].substring(1), Arrays.copyOfRange(parts, 3, parts.length));
                    print("[tab] " + String.join(", ", completions));
                }
                case "structure" -> print(generateStructure(world(words[1]), new Structure(NamespacedKey.fromString(words[2])), new BoundingBox(
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]),
                        Double.parseDouble(words[6]), Double.parseDouble(words[7]), Double.parseDouble(words[8]))));
                case "spawn" -> {
                    CreatureSpawnEvent event = new CreatureSpawnEvent(new Location(world(words[1]),
                            Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])), EntityType.valueOf(words[2]));
                    pluginManager.callEvent(event);
                    print(event.getEntityType() + (event.isCancelled() ? " spawn cancelled" : " spawned"));
                }
                default -> {
                    if (!dispatchCommand(console, line.trim())) {
                        print("Unknown command: " + line.trim());
                    }
                }
            }
        } catch (Exception exception) {
            print("Could not run '" + line.trim() + "': " + exception);
        }

        return true;
    }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }

        return world;
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }

        return player;
    }

    private void join(String name, World world, double x, double z, boolean op) throws Exception {
        StandinPlayer player = new StandinPlayer(this, name, new Location(world, x, 64, z), op);
        players.put(name, player);
        userCache.set(player.getUniqueId().toString(), name);
        userCache.save(userCacheFile);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void playerCommand(StandinPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);

        // The typed message runs unchanged, since this event has no setMessage; on Bukkit a
        // listener can change which command runs.
        if (!event.isCancelled() && !dispatchCommand(player, message.substring(1))) {
            player.sendMessage("Unknown command: " + message);
        }
    }

    boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        // Only bare names resolve; Bukkit also accepts a name prefixed by its plug-in's name or by
        // minecraft, such as minecraft:locate.
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // The world generates a structure piece: its spawn event, then, unless cancelled, its generate event, off the main thread.
    public String generateStructure(World world, Structure structure, BoundingBox box) {
        String piece = "Structure " + structure.getKey() + " in " + world.getName() + ": ";
        AsyncStructureSpawnEvent spawnEvent = new AsyncStructureSpawnEvent(world, structure, box);
        callAsync(spawnEvent);

        if (spawnEvent.isCancelled()) {
            return piece + "spawn cancelled";
        }

        AsyncStructureGenerateEvent generateEvent = new AsyncStructureGenerateEvent(world, structure, box);
        callAsync(generateEvent);
        return piece + "placed, " + describeGeneration(generateEvent);
    }

    public void callAsync(Event event) {
        // The calling thread blocks until every listener returns; on a server these events come
        // from world-generation threads and the main thread does not wait.
        CompletableFuture.runAsync(() -> pluginManager.callEvent(event)).join();
    }

    // Applies each block transformer to one structure block and each entity transformer to one entity.
    public String describeGeneration(AsyncStructureGenerateEvent event) {
        BoundingBox box = event.getBoundingBox();
        // Only the box's minimum corner goes through the transformers, once; a server calls them
        // for each block and entity the piece places.
        int x = (int) box.getMinX();
        int y = (int) box.getMinY();
        int z = (int) box.getMinZ();
        LimitedRegion region = new LimitedRegion() {
        };
        BlockState worldBlock = new BlockState() {
        };
        BlockState block = new BlockState() {
        };
        boolean spawns = true;

        for (BlockTransformer transformer : event.getBlockTransformers().values()) {
            block = transformer.transform(region, x, y, z, block, () -> worldBlock);
        }

        for (EntityTransformer transformer : event.getEntityTransformers().values()) {
            spawns = transformer.transform(region, x, y, z, new Entity() {
            }, spawns);
        }

        return "blocks stay the " + (block == worldBlock ? "world's" : "structure's") + ", entities " + (spawns ? "spawn" : "do not spawn");
    }

    boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    synchronized void print(String text) {
        // Each § and the character after it are removed, where a server console shows such codes
        // as colors.
        out.println(text.replaceAll("§.", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot, so players who join later are missing from it, while Bukkit's collection is
        // a live read-only view.
        return List.copyOf(players.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        String name = userCache.getString(uuid.toString(), null);
        return () -> name;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }
}
