package me.lorbetec.reductstructure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;

import standin.StandinServer;

// The stand-in server in a test's folder, loading the plug-in from its plugin.yml as the console start does.
final class TestServer {
    final Path folder;
    final Path dataFolder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandinServer server;

    TestServer(Path folder) {
        this.folder = folder;
        this.dataFolder = folder.resolve("plugins/ReductStructure");
    }

    // Writes the shipped config.yml with each pair of texts replaced: old, new, old, new …
    TestServer config(String... replacements) throws IOException {
        // Starts from the built config in target/classes, so the plug-in must be compiled first.
        // replace changes every occurrence and leaves the text as it is when the old text is
        // absent; an odd count of arguments throws.
        String config = Files.readString(Path.of("target/classes/config.yml"));
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }

        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), config);
        return this;
    }

    String start() throws Exception {
        // Each start builds a new server on the same folder and buffer, so a stop followed by a
        // start keeps the plug-in's files.
        server = new StandinServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugin(new File("target/classes"));
        return take();
    }

    String run(String... lines) {
        for (String line : lines) {
            server.runLine(line);
        }

        return take();
    }

    String ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }

        return take();
    }

    String stop() {
        server.disablePlugin();
        return take();
    }

    boolean sendsCommandFeedback(String world) {
        return Bukkit.getWorld(world).getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK);
    }

    private String take() {
        // Reading and then resetting makes each returned string hold only the output since the
        // last take.
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }
}
