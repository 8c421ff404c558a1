// Stand-in for a Spigot/Paper 1.21 server (see README), not a real one: just enough of it to load and drive a plug-in.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.World;

final class StandinWorld implements World {
    private final String name;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>(Map.of(GameRule.SEND_COMMAND_FEEDBACK, true));

    StandinWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Rules never set give null here, unlike Bukkit, which returns defaults.
        return (T) gameRules.get(rule);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule, newValue);
        return true;
    }
}
