// Stand-in for a Spigot/Paper 1.21 server (see README), not a real one: just enough of it to load and drive a plug-in.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Location location;

    StandinPlayer(StandinServer server, String name, Location location, boolean op) {
        this.server = server;
        this.name = name;
        // The UUID that an offline-mode server derives from the name; online-mode servers use the
        // account's own UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    // Ops hold every permission; others those whose plugin.yml default is true.
    @Override
    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                // Only the component's plain text is sent; colors and click or hover events are
                // dropped.
                StandinPlayer.this.sendMessage(component.toPlainText());
            }
        };
    }
}
