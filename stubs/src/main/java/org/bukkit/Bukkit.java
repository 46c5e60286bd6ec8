/* Stand-in for the Paper/Bukkit API: the server state behind the static calls, fresh at each start. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static final Map<String, World> worlds = new ConcurrentHashMap<>();
    /** Everyone who joined since the start, so permissions outlast a rejoin. */
    private static final Map<String, Player> players = new ConcurrentHashMap<>();
    private static final Set<Player> online = ConcurrentHashMap.newKeySet();
    private static PluginManager pluginManager = new PluginManager();

    private Bukkit() {
    }

    /** Starts a fresh server: no worlds, players, plugins or listeners. */
    public static void reset() {
        worlds.clear();
        players.clear();
        online.clear();
        pluginManager = new PluginManager();
    }

    public static World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }

    public static World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    public static Player getPlayerExact(String name) {
        Player p = players.get(name);
        return p != null && online.contains(p) ? p : null;
    }

    /** The player comes online, the first time at 0 64 0 in "world". */
    public static Player join(String name) {
        Player p = players.computeIfAbsent(name,
                n -> new Player(n, new Location(getWorld("world"), 0, 64, 0, 0, 0)));
        online.add(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public static void quit(Player p) {
        online.remove(p);
        pluginManager.callEvent(new PlayerQuitEvent(p));
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }
}
