// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    // Each @EventHandler method of the listener is called for the events of its parameter's type.
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
