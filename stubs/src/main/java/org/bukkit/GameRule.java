// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit;

// Each rule is one constant, compared by identity.
public final class GameRule<T> {
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = new GameRule<>();

    private GameRule() {
    }
}
