/*
 * End-to-end tests of the ReductStructure plug-in. Each test drives a fresh TestServer in its own
 * temporary folder through console lines, player commands, ticks and restarts, then asserts on the
 * text the server printed in between. A test usually edits the shipped config with replacement
 * pairs and starts the server. It then generates structures with "structure <world> <key> x1 y1 z1
 * x2 y2 z2" lines and checks decision logs, spawn results, locate listings or structures.dat. Each
 * TestServer call returns and clears the output gathered since the previous call, so each
 * assertion sees only what its own step produced. Restarts inside one test reuse the same folder,
 * so config.yml, structures.dat and player-debug.yml carry over.
 */
package me.lorbetec.reductstructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.event.world.AsyncStructureGenerateEvent;
import org.bukkit.generator.structure.Structure;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReductStructureTest {
    /**
     * A monument box from 0,40,0 to 58,70,58; the plug-in reports its position as the centre,
     * (0+58)/2 = 29, hence the XYZ: 29 ~ 29 in later assertions.
     */
    private static final String MONUMENT = "structure world minecraft:monument 0 40 0 58 70 58";

    /**
     * JUnit gives each test a new empty folder, so no config, database or debug file leaks from
     * one test into another.
     */
    @TempDir
    Path folder;

    private TestServer server;

    @BeforeEach
    void create() {
        // Only builds the wrapper; nothing runs until config or start. A start without config lets
        // the plug-in copy its default config, as the first test checks.
        server = new TestServer(folder);
    }

    /**
     * Replacement pair for TestServer.config that turns one structure's shipped 100 chance into
     * the given one. For example, chance("monument", 0) swaps "minecraft:monument": 100 for
     * "minecraft:monument": 0; if the shipped file lacks that exact text, the config stays
     * unchanged.
     */
    private static String[] chance(String structure, int chance) {
        return new String[] {"\"minecraft:" + structure + "\": 100", "\"minecraft:" + structure + "\": " + chance};
    }

    // Enable and disable

    @Test
    void enableCopiesConfigAndCreatesDatabaseAndDisableRestoresFeedbackAndSavesDebug() throws Exception {
        String enable = server.start();
        assertTrue(enable.contains("[ReductStructure] Loaded world settings: {world=true, world_nether=true, world_the_end=true}"));
        assertTrue(enable.contains("[ReductStructure] Loaded disable-all-structures settings: {world=false, world_nether=false, world_the_end=false}"));
        assertTrue(enable.contains("[ReductStructure] Plugin has been enabled!"));
        assertTrue(Files.isRegularFile(server.dataFolder.resolve("config.yml")));
        // A fresh database holds only its header: 8 bytes, the same length as the hand-written
        // headers in the last test.
        assertEquals(8, Files.size(server.dataFolder.resolve("structures.dat")));

        // Locate switches off command feedback in the player's world while vanilla locate runs; no
        // ticks follow, so it is still off when the plug-in is stopped.
        server.run("join Alex world 0 0 op", "as Alex /reductstructure debug on", "as Alex /reductstructure locate monument");
        assertFalse(server.sendsCommandFeedback("world"));
        // Deleting the debug file proves that the file read at the end was written on disable, not
        // left over from the debug on command.
        Files.delete(server.dataFolder.resolve("player-debug.yml"));

        assertTrue(server.stop().contains("[ReductStructure] Plugin has been disabled!"));
        // Disabling puts the feedback game rule back even though the locate's ten ticks never
        // passed.
        assertTrue(server.sendsCommandFeedback("world"));
        assertTrue(Files.readString(server.dataFolder.resolve("player-debug.yml")).contains("name: Alex"));
    }

    // Structure decisions

    @Test
    void blockedStructureIsCancelledAndLoggedOncePerArea() throws Exception {
        server.config(chance("monument", 0)).start();

        // With chance 0 the roll cannot win; the roll itself varies, hence the \d+ in the pattern.
        String first = server.run(MONUMENT);
        assertTrue(first.contains("Structure minecraft:monument in world: spawn cancelled"));
        assertTrue(Pattern.compile("\\[ReductStructure] Structure decision: minecraft:monument \\| world: world \\| chance: 0% \\| roll: \\d+ \\| result: BLOCKED \\| XYZ: 29 ~ 29")
                .matcher(first).find(), first);

        // This box overlaps the first one's area, so the earlier decision is reused: the output is
        // only the cancel line, with no second decision log.
        assertEquals("Structure minecraft:monument in world: spawn cancelled", server.run("structure world minecraft:monument 20 40 20 80 70 80").strip());

        server.stop();
        // config() with no pairs writes the shipped file back, restoring the 100 chance. The
        // cancel below shows that the stored decision of that area outlives both the restart and
        // the new chance.
        server.config().start();
        assertEquals("Structure minecraft:monument in world: spawn cancelled", server.run("structure world minecraft:monument 40 40 40 100 70 100").strip());
        // A box far from any stored area gets a fresh roll under the restored 100 chance.
        assertTrue(server.run("structure world minecraft:monument 3000 40 3000 3058 70 3058").contains("result: ALLOWED"));
    }

    @Test
    void piecesOfOneStructureGeneratedAtOnceTakeOneDecision() throws Exception {
        server.start();
        Structure monument = new Structure(NamespacedKey.fromString("minecraft:monument"));
        // Two threads, as many as the barrier waits for; with fewer, the first task would wait at
        // the barrier forever.
        ExecutorService workers = Executors.newFixedThreadPool(2);

        try {
            // 200 separate areas, 1000 blocks apart, each hit by two simultaneous events for the
            // same piece.
            for (int x = 0; x < 200_000; x += 1000) {
                BoundingBox piece = new BoundingBox(x, 40, 0, x + 58, 70, 58);
                // A new barrier per area releases both callers together, so their events race
                // inside the plug-in.
                CyclicBarrier together = new CyclicBarrier(2);
                Callable<Object> generate = () -> {
                    together.await();
                    server.server.getPluginManager().callEvent(new AsyncStructureGenerateEvent(Bukkit.getWorld("world"), monument, piece));
                    return null;
                };

                // get rethrows any exception a listener threw on a worker, failing the test
                // instead of hiding it.
                for (Future<Object> result : workers.invokeAll(List.of(generate, generate))) {
                    result.get();
                }
            }
        } finally {
            workers.shutdown();
        }

        // One decision line per area, 200_000 / 1000 = 200, shows that the racing pair never got
        // two decisions.
        assertEquals(200, server.run().lines().filter(line -> line.contains("Structure decision:")).count());
    }

    @Test
    void fullChancePlacesAndWorldsOffAreLeftAloneAndDisableAllBlocks() throws Exception {
        // The first pair turns world_nether off in enabled-worlds. The second turns
        // disable-all-structures on for world_the_end, the setting the first test's start log
        // shows as false.
        server.config("  world_nether: true", "  world_nether: false", "  world_the_end: false", "  world_the_end: true").start();

        String placed = server.run(MONUMENT);
        assertTrue(placed.contains("chance: 100% | roll: "));
        assertTrue(placed.contains("Structure minecraft:monument in world: placed, blocks stay the structure's, entities spawn"));

        // A world that is off gets no decision line at all, so the whole output is the placement
        // line.
        assertEquals("Structure minecraft:fortress in world_nether: placed, blocks stay the structure's, entities spawn",
                server.run("structure world_nether minecraft:fortress 0 40 0 58 70 58").strip());

        String end = server.run("structure world_the_end minecraft:end_city 0 40 0 58 70 58");
        // Disable-all reports chance 0% and BLOCKED although no chance was edited in this config.
        assertTrue(end.contains("world: the_end | chance: 0% | roll: "));
        assertTrue(end.contains("result: BLOCKED"));
        assertTrue(end.contains("Structure minecraft:end_city in world_the_end: spawn cancelled"));
    }

    @Test
    void blockedGenerateEventKeepsTheWorldsBlocksAndDropsEntities() throws Exception {
        server.config(chance("monument", 0)).start();

        // Built and fired by hand, so the same event object can be inspected afterwards through
        // describeGeneration.
        AsyncStructureGenerateEvent event = new AsyncStructureGenerateEvent(Bukkit.getWorld("world"),
                new Structure(NamespacedKey.fromString("minecraft:monument")), new BoundingBox(0, 40, 0, 58, 70, 58));
        server.server.callAsync(event);

        assertTrue(server.run().contains("result: BLOCKED"));
        assertEquals("blocks stay the world's, entities do not spawn", server.server.describeGeneration(event));
        // The blocked area also keeps the monument's mobs out when the event came through
        // callAsync rather than a structure line.
        assertEquals("GUARDIAN spawn cancelled", server.run("spawn world GUARDIAN 30 50 30").strip());
    }

    // Mobs of blocked structures

    @Test
    void mobsOfABlockedMonumentAreKeptOutOfItsAreaAcrossReloadAndRestart() throws Exception {
        server.config(chance("monument", 0)).start();
        server.run(MONUMENT);

        // 30,50,30 lies inside the cancelled 0..58 box, so a guardian there is refused.
        assertEquals("GUARDIAN spawn cancelled", server.run("spawn world GUARDIAN 30 50 30").strip());
        // Outside every blocked area the same mob spawns.
        assertEquals("GUARDIAN spawned", server.run("spawn world GUARDIAN 3000 50 3000").strip());
        // Only the structure's own mobs are kept out; a witch is not among the monument's.
        assertEquals("WITCH spawned", server.run("spawn world WITCH 30 50 30").strip());

        // Reload clears the decision cache, yet the blocked area still keeps its mobs out.
        server.run("reductstructure reload");
        assertEquals("GUARDIAN spawn cancelled", server.run("spawn world GUARDIAN 30 50 30").strip());

        server.stop();
        // After a restart the area comes back from structures.dat with the same effect.
        server.start();
        assertEquals("GUARDIAN spawn cancelled", server.run("spawn world GUARDIAN 30 50 30").strip());
        assertEquals("GUARDIAN spawned", server.run("spawn world GUARDIAN 3000 50 3000").strip());
    }

    @Test
    void mobsOfEachBlockedStructureAreKeptOutOnlyInItsWorld() throws Exception {
        // Map.of has no fixed order, but each structure gets its own x below, so the order does
        // not matter. CAT is listed for both swamp_hut and village_plains.
        Map<String, List<String>> mobs = Map.of(
                "monument", List.of("GUARDIAN", "ELDER_GUARDIAN"),
                "swamp_hut", List.of("WITCH", "CAT"),
                "pillager_outpost", List.of("PILLAGER"),
                "mansion", List.of("EVOKER", "VINDICATOR", "ALLAY"),
                "fortress", List.of("BLAZE", "WITHER_SKELETON"),
                "bastion_remnant", List.of("PIGLIN_BRUTE", "PIGLIN", "HOGLIN"),
                "village_plains", List.of("VILLAGER", "IRON_GOLEM", "CAT"));
        List<String> config = new ArrayList<>();
        mobs.keySet().forEach(structure -> config.addAll(List.of(chance(structure, 0))));
        server.config(config.toArray(String[]::new)).start();

        int x = 0;
        for (Map.Entry<String, List<String>> entry : mobs.entrySet()) {
            // Boxes 10000 blocks apart and 30 wide never overlap, so each structure gets its own
            // area; mobs are tried at its centre, x + 15 and z 15.
            x += 10000;
            server.run("structure world minecraft:" + entry.getKey() + " " + x + " 40 0 " + (x + 30) + " 70 30");

            for (String mob : entry.getValue()) {
                assertEquals(mob + " spawn cancelled", server.run("spawn world " + mob + " " + (x + 15) + " 50 15").strip(), entry.getKey());
                // The same point in world_nether is not blocked, since the structure was generated
                // only in world; the structure key serves as the failure message.
                assertEquals(mob + " spawned", server.run("spawn world_nether " + mob + " " + (x + 15) + " 50 15").strip(), entry.getKey());
            }
        }
    }

    // Vanilla /locate structure

    @Test
    void vanillaLocateStructureIsBlockedForPlayers() throws Exception {
        server.start();
        server.run("join Bob world 0 0");

        // For a non-op player the only output is the plug-in's refusal.
        assertEquals("[to Bob] [ReductStructure] The /locate structure command has been disabled by this plugin.",
                server.run("as Bob /locate structure minecraft:village_plains").strip());
    }

    @Test
    void vanillaLocatePassesInAWorldThatIsOffOrWhenNotBlocked() throws Exception {
        // With world_nether off in enabled-worlds, locate goes through for a player standing
        // there.
        server.config("  world_nether: true", "  world_nether: false").start();
        server.run("join Nat world_nether 0 0");
        assertEquals("[to Nat] locate structure minecraft:fortress", server.run("as Nat /locate structure minecraft:fortress").strip());
        server.stop();

        // With block-locate-command off, locate goes through even in an enabled world.
        server.config("block-locate-command: true", "block-locate-command: false").start();
        server.run("join Bob world 0 0");
        assertEquals("[to Bob] locate structure minecraft:village_plains", server.run("as Bob /locate structure minecraft:village_plains").strip());
    }

    // Admin warnings on join

    @Test
    void adminsAreWarnedOnJoinAboutWorldsThatAreOff() throws Exception {
        // The second pair deletes the whole world_the_end: true line, newline included, so the end
        // world is missing from enabled-worlds rather than switched off.
        String enable = server.config("  world_nether: true", "  world_nether: false", "  world_the_end: true\n", "").start();
        assertTrue(enable.contains("[ReductStructure] These server worlds are missing from enabled-worlds, so the plugin is disabled there: the_end"));

        // The op player gets two warnings after the join line: one for worlds switched off and one
        // for worlds missing.
        assertEquals(List.of("Alex joined the game",
                "[to Alex] [ReductStructure] Warning: the plugin is disabled in these configured worlds: the_nether",
                "[to Alex] [ReductStructure] Warning: these server worlds are missing from enabled-worlds, so the plugin is disabled there: the_end"),
                server.run("join Alex world 0 0 op").lines().toList());
        // A non-op player gets no warning.
        assertEquals("Bob joined the game", server.run("join Bob world 0 0").strip());
    }

    @Test
    void adminWarningCanBeSwitchedOff() throws Exception {
        server.config("  world_nether: true", "  world_nether: false", "admin-disabled-world-warning: true", "admin-disabled-world-warning: false").start();

        assertEquals("Alex joined the game", server.run("join Alex world 0 0 op").strip());
    }

    // /reductstructure and reload

    @Test
    void statusAndReloadApplyAChangedChanceToTheNextStructure() throws Exception {
        server.start();
        // The console gets the locate and reload usage lines but not the debug one.
        assertEquals(List.of("[ReductStructure] Plugin is working correctly!", "Use: /reductstructure locate <structure>", "Use: /reductstructure reload"),
                server.run("reductstructure").lines().toList());
        assertTrue(server.run(MONUMENT).contains("result: ALLOWED"));

        server.config(chance("monument", 0));
        String reload = server.run("reductstructure reload");
        assertTrue(reload.contains("[ReductStructure] Structure decision cache has been cleared."));
        assertTrue(reload.contains("[ReductStructure] Plugin settings have been reloaded!"));
        // This is the same box that was ALLOWED above: reload dropped the cached decision, so the
        // area is rolled again at 0%.
        assertTrue(server.run(MONUMENT).contains("result: BLOCKED"));
    }

    @Test
    void playersSeeTheUsageLinesTheirPermissionsAllow() throws Exception {
        server.start();
        server.run("join Bob world 0 0", "join Alex world 0 0 op");

        // Bob lacks the permissions, so he gets only the status line, without usage lines.
        assertEquals("[to Bob] [ReductStructure] Plugin is working correctly!", server.run("as Bob /reductstructure").strip());
        assertEquals("[to Bob] You don't have permission.", server.run("as Bob /reductstructure reload").strip());
        assertTrue(server.run("as Alex /reductstructure").contains("[to Alex] Use: /reductstructure debug <on|off> - your debug: OFF"));
    }

    // /reductstructure locate

    @Test
    void locateHidesVanillaFeedbackThenListsRecordsNearestFirst() throws Exception {
        server.config(chance("monument", 0)).start();
        // Three blocked monuments with centres at 29, 2029 and 529 on x and z; Alex stands at
        // 600,600.
        server.run(MONUMENT, "structure world minecraft:monument 2000 40 2000 2058 70 2058",
                "structure world minecraft:monument 500 40 500 558 70 558", "join Alex world 600 600 op");

        // The plug-in runs vanilla locate for the player and hides its chat feedback by switching
        // the game rule off for ten ticks.
        assertEquals("[ReductStructure] Executing vanilla locate: /locate structure minecraft:monument", server.run("as Alex /reductstructure locate monument").strip());
        assertFalse(server.sendsCommandFeedback("world"));
        server.ticks(10);
        assertTrue(server.sendsCommandFeedback("world"));

        // The list comes 30 ticks after the command: nothing in ticks 11 to 29, then everything at
        // tick 30.
        assertEquals("", server.ticks(19));
        // Nearest first from 600,600: 529 is 71 blocks off on each axis, 29 is 571 off and 2029 is
        // 1429 off.
        assertEquals(List.of("[to Alex] [ReductStructure] Structure minecraft:monument | world: world",
                "[to Alex] - Status: BLOCKED | XYZ: 529 ~ 529",
                "[to Alex] - Status: BLOCKED | XYZ: 29 ~ 29",
                "[to Alex] - Status: BLOCKED | XYZ: 2029 ~ 2029"), server.ticks(1).lines().toList());
    }

    @Test
    void locateListsAtMostFifteenRecordsOfThePlayersWorld() throws Exception {
        server.start();
        // This nether igloo, centred at 5,5, would be nearest to Alex at 0,0, so its absence shows
        // that other worlds are filtered out.
        server.run("structure world_nether minecraft:igloo 0 60 0 10 70 10");
        for (int i = 1; i <= 16; i++) {
            // Sixteen world igloos with centres at x 1005, 2005 … 16005.
            server.run("structure world minecraft:igloo " + i * 1000 + " 60 0 " + (i * 1000 + 10) + " 70 10");
        }

        server.run("join Alex world 0 0 op", "as Alex /reductstructure locate igloo");
        List<String> lines = server.ticks(30).lines().toList();
        // One header line plus fifteen records: the farthest, at 16005, is cut.
        assertEquals(16, lines.size());
        // lines.get(1) is the first record, which is the nearest.
        assertEquals("[to Alex] - Status: ALLOWED | XYZ: 1005 ~ 5", lines.get(1));
    }

    @Test
    void locateRefusals() throws Exception {
        server.start();
        server.run("join Bob world 0 0", "join Alex world 0 0 op");

        assertEquals("[ReductStructure] The locate command can only be used by a player.", server.run("reductstructure locate monument").strip());
        assertEquals("[to Bob] You don't have permission.", server.run("as Bob /reductstructure locate monument").strip());
        assertEquals("[to Alex] [ReductStructure] Use: /reductstructure locate <structure>", server.run("as Alex /reductstructure locate").strip());
        // A bare name is looked up in the minecraft namespace and reported with it when unknown.
        assertEquals("[to Alex] [ReductStructure] Unknown structure: minecraft:nothing", server.run("as Alex /reductstructure locate nothing").strip());

        // A known structure with no records still answers only after the locate delay.
        server.run("as Alex /reductstructure locate minecraft:stronghold");
        assertTrue(server.ticks(30).contains("[to Alex] No recorded structures of this type are available in this world."));
    }

    // /reductstructure debug

    @Test
    void debugIsSwitchedShownInChatAndKeptAcrossRestart() throws Exception {
        server.start();
        server.run("join Alex world 0 0 op");
        // The console has no player debug to switch.
        assertEquals("[ReductStructure] Minecraft player debug can only be changed by a player.", server.run("reductstructure debug on").strip());
        assertTrue(server.run("as Alex /reductstructure debug").contains("[to Alex] [ReductStructure] Your Minecraft debug is currently: OFF"));
        assertTrue(server.run("as Alex /reductstructure debug on").contains("[to Alex] [ReductStructure] Your Minecraft debug has been ENABLED."));
        assertEquals("[to Alex] [ReductStructure] Your Minecraft debug is already ON.", server.run("as Alex /reductstructure debug on").strip());

        server.run(MONUMENT);
        // With debug on, Alex gets a chat copy of each decision one tick later, not in the output
        // of the structure line itself.
        assertEquals("[to Alex] [ReductStructure] Structure: minecraft:monument | world: world | 100% | result: ALLOWED | XYZ: 29 ~ 29", server.ticks(1).strip());

        server.stop();
        // The enabled state was saved on disable and is read back at start.
        assertTrue(server.start().contains("[ReductStructure] Minecraft debug is enabled for: Alex"));
        assertTrue(server.run("join Alex world 0 0 op").contains("[ReductStructure] Player Alex joined the server with Minecraft debug ENABLED."));
        assertEquals("[to Alex] [ReductStructure] Your Minecraft debug has been DISABLED.", server.run("as Alex /reductstructure debug off").strip());
        assertEquals("[to Alex] [ReductStructure] Your Minecraft debug is already OFF.", server.run("as Alex /reductstructure debug off").strip());
    }

    // Tab completion

    @Test
    void tabCompletesByPermissionAndPrefix() throws Exception {
        server.start();
        server.run("join Alex world 0 0 op", "join Bob world 0 0");

        // Alex, an op, is offered all three subcommands; Bob, without permissions, is offered
        // none.
        assertEquals("[tab] locate, reload, debug", server.run("tab Alex /reductstructure ").strip());
        assertEquals("[tab] reload", server.run("tab Alex /reductstructure re").strip());
        assertEquals("[tab]", server.run("tab Bob /reductstructure ").strip());
        // A short name completes without a namespace, while a namespaced prefix completes to the
        // namespaced key.
        assertEquals("[tab] monument", server.run("tab Alex /reductstructure locate mon").strip());
        assertEquals("[tab] minecraft:village_plains", server.run("tab Alex /reductstructure locate minecraft:village_p").strip());
        assertEquals("[tab] on, off", server.run("tab Alex /reductstructure debug ").strip());
    }

    // structures.dat

    @Test
    void recordsAreKeptAcrossRestartOncePerStructure() throws Exception {
        server.start();
        // The third box overlaps the first after a reload has cleared the decision cache, and it
        // still adds no record, so two records are stored.
        server.run(MONUMENT, "structure world minecraft:monument 2000 40 2000 2058 70 2058", "reductstructure reload",
                "structure world minecraft:monument 30 40 30 88 70 88");
        server.stop();

        assertTrue(server.start().contains("[ReductStructure] Loaded 2 stored structure records."));
        server.run("join Alex world 0 0 op", "as Alex /reductstructure locate monument");
        // Both monuments were placed at the shipped 100 chance, hence ALLOWED, listed nearest
        // first from 0,0.
        assertEquals(List.of("[to Alex] [ReductStructure] Structure minecraft:monument | world: world",
                "[to Alex] - Status: ALLOWED | XYZ: 29 ~ 29",
                "[to Alex] - Status: ALLOWED | XYZ: 2029 ~ 2029"), server.ticks(30).lines().toList());
    }

    @Test
    void databaseWithAWrongHeaderIsReportedAndLeftUnread() throws Exception {
        Path database = server.dataFolder.resolve("structures.dat");
        Files.createDirectories(server.dataFolder);

        // Eight bytes, the right length but the wrong header text: the file is rejected before any
        // record is read.
        Files.write(database, "NOTRSTR!".getBytes());
        String enable = server.start();
        assertTrue(enable.contains("[ReductStructure] structures.dat has an invalid file format."));
        assertFalse(enable.contains("stored structure records"));
        server.stop();

        // The header bytes the plug-in accepts, followed by a version field it reads as 2, as its
        // message shows.
        Files.write(database, new byte[] {0x52, 0x53, 0x54, 0x52, 0, 0, 0, 2});
        assertTrue(server.start().contains("[ReductStructure] Unsupported structures.dat version: 2"));
    }
}
