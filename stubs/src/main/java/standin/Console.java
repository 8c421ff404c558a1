// Stand-in for a Spigot/Paper 1.21 server (see README), not a real one: just enough of it to load and drive a plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// java -jar paper-standin.jar <plug-in jar>: the working directory is the server's folder; 20 ticks a second; lines from standard input.
public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin.jar <plugin.jar>");
            System.exit(2);
        }

        StandinServer server = new StandinServer(new File("."), System.out);
        server.loadPlugin(new File(args[0]));
        server.print("Done! Type \"stop\" to stop the server.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server as "stop" does.
            }

            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long wait = nextTick - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;

            if (line == null) {
                server.tick();
                nextTick += TICK_NANOS;
            } else if (!server.runLine(line)) {
                break;
            }
        }

        server.disablePlugin();
    }
}
