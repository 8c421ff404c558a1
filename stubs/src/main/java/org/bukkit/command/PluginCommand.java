// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.command;

import java.util.List;

// A command of plugin.yml, run by the plug-in that declares it.
public final class PluginCommand extends Command {
    private final CommandExecutor executor;
    private final String usage;
    private TabCompleter completer;

    public PluginCommand(String name, CommandExecutor executor, String usage) {
        super(name);
        this.executor = executor;
        this.usage = usage;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }

        // Always true; Bukkit returns what the executor returned.
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
