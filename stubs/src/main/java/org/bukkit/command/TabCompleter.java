// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
