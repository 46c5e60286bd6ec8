/*
 * Gives each player named homes on a Bukkit server, set, used, deleted and listed through four
 * commands that onCommand routes by command name. Homes are stored as rows in a table under a
 * player-plus-name key. They are mirrored in a per-player cache that is loaded asynchronously on
 * enable and join and dropped on quit. Teleports pass through teleport, which applies a cooldown
 * and then a delay; during the delay onMove can remove the waiting entry to cancel. Limits come
 * from HomeLogic. A timer publishes each player's count as metadata, and a one-time background
 * import copies Essentials userdata homes into the table, then reloads online players on the main
 * thread.
 */
package de.galvedor.home;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * Homes fuer jeden Spieler, gespeichert in der Tabelle "homes".
 * Teleport mit Verzoegerung (Abbruch bei Bewegung) und Cooldown, Limit ueber
 * {@code awd.home.limit.<zahl>} (hoechster Wert gewinnt) bzw.
 * {@code awd.home.unlimited}, beim Join geladener Cache, Tab-Vervollstaendigung
 * und ein einmaliger, nur lesender Import aus Essentials-userdata.
 * Der Home-Stand wird als Metadata {@code awd.home.count} veroeffentlicht.
 */
public final class HomeAddon extends AwdAddon implements Listener, CommandExecutor, TabCompleter {

    /** Ein Home mit Welt, Position und Blickrichtung. */
    private record Home(String name, String world,
                        double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Set in onEnable, and every other method assumes it is set; rows are keyed by HomeLogic.key,
     * so the same player and name always hit the same row.
     */
    private Table homes;
    /** Beim Spielerbeitritt geladen, beim Austritt freigegeben. */
    private final Map<UUID, Map<String, Home>> cache = new ConcurrentHashMap<>();
    /** Spieler im Teleport-Warten: Startposition fuer die Bewegungsabbruch-Pruefung. */
    private final Map<UUID, Location> waiting = new ConcurrentHashMap<>();
    /** Letzter Teleport pro Spieler, Cooldown-Stempel (epoch ms). */
    private final Map<UUID, Long> lastTeleport = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        AddonContext context = ctx();
        homes = context.table("homes", new String[]{"uuid"});
        for (String perm : new String[]{"awd.home.use", "awd.home.set",
                "awd.home.delete", "awd.home.list"}) {
            context.registerPermission(perm, false);
        }
        context.registerPermission("awd.home.bypassdelay", false);
        context.registerPermission("awd.home.bypasscooldown", false);
        context.registerPermission("awd.home.unlimited", false);

        // Every command is handled by this object's onCommand, which switches on the command name,
        // so aliases such as remhome reach the same branch.
        context.registerCommand("home", "awd.home.use", this, new String[0]);
        context.registerCommand("sethome", "awd.home.set", this, new String[0]);
        context.registerCommand("delhome", "awd.home.delete", this,
                new String[]{"remhome", "deletehome"});
        context.registerCommand("homes", "awd.home.list", this, new String[]{"listhomes"});
        context.registerListener(this);

        // Bereits eingeloggte Spieler (z. B. nach einem Reload) jetzt laden.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // load completes asynchronously, so these players can briefly see an empty home map
            // until the lookup finishes.
            load(p.getUniqueId());
        }
        // The import reloads online players again itself once its rows are written.
        importEssentials();

        // Home-Stand regelmaessig als Metadata veroeffentlichen.
        context.runTimer(40L, 100L, this::markHomes);
    }

    /**
     * Publishes text such as "2/3", or "2/∞" for unlimited players, as metadata owned by the core
     * plugin. It does nothing if that plugin is absent and clears the value for players without
     * awd.home.use.
     */
    private void markHomes() {
        final Plugin core = Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        if (core == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.hasPermission("awd.home.use")) {
                p.removeMetadata("awd.home.count", core);
                continue;
            }
            int limit = HomeLogic.limit(granted(p), cfg().getInt("default-limit", 3));
            String text = mine(p).size() + "/" + (limit < 0 ? "\u221e" : String.valueOf(limit));
            p.setMetadata("awd.home.count", new FixedMetadataValue(core, text));
        }
    }

    private FileConfiguration cfg() {
        return ctx().config();
    }

    /** Nachricht aus dem Übersetzungsblock, {platzhalter} gegen Argumentpaare. */
    private void say(CommandSender to, String key, String... replaces) {
        // A missing or empty message key sends nothing, so a message can be silenced in config.
        String msg = cfg().getString("messages." + key, "");
        if (msg.isEmpty()) return;
        msg = msg.replace("{prefix}", cfg().getString("messages.prefix", ""));
        // Replacements come in name/value pairs: ("name","base") turns {name} into base, and an
        // unpaired trailing argument is ignored.
        for (int i = 0; i + 1 < replaces.length; i += 2) {
            msg = msg.replace("{" + replaces[i] + "}", replaces[i + 1]);
        }
        // Color codes are translated after substitution, so & codes inside replaced values take
        // effect too.
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    /**
     * Fetches all rows for the player and, when the future completes, stores a fresh name-sorted
     * map, replacing whatever the cache held for that UUID.
     */
    private void load(UUID uuid) {
        homes.find("uuid", uuid.toString()).thenAccept(rows -> {
            Map<String, Home> map = new TreeMap<>();
            for (Row r : rows) {
                String name = r.getString("name", "");
                map.put(name, new Home(name, r.getString("world", ""),
                        num(r, "x"), num(r, "y"), num(r, "z"),
                        (float) num(r, "yaw"), (float) num(r, "pitch")));
            }
            cache.put(uuid, map);
        });
    }

    /**
     * A missing or non-numeric column reads as 0.0, so a damaged row gives zero coordinates rather
     * than an exception.
     */
    private static double num(Row r, String column) {
        Object v = r.get(column);
        return v instanceof Number n ? n.doubleValue() : 0.0;
    }

    private Map<String, Home> mine(Player p) {
        // Stores an empty sorted map when nothing is cached, so callers can always read and modify
        // the result.
        return cache.computeIfAbsent(p.getUniqueId(), u -> new TreeMap<>());
    }

    /** Alle erteilten Permissions, dient der Limit-Suche. */
    private static List<String> granted(Player p) {
        List<String> granted = new ArrayList<>();
        for (PermissionAttachmentInfo info : p.getEffectivePermissions()) {
            // Only permissions with a true value count, so a negated awd.home.limit.10 does not
            // raise the limit.
            if (info.getValue()) granted.add(info.getPermission());
        }
        return granted;
    }

    private void save(Player p, Home home) {
        UUID uuid = p.getUniqueId();
        // The cache is updated before the table write, so /home and tab completion see the new
        // home at once.
        mine(p).put(home.name(), home);
        // Schluessel ist Spieler + Name.
        homes.put(Row.of(HomeLogic.key(uuid.toString(), home.name()))
                .with("uuid", uuid.toString()).with("name", home.name())
                .with("world", home.world()).with("x", home.x())
                .with("y", home.y()).with("z", home.z())
                .with("yaw", (double) home.yaw()).with("pitch", (double) home.pitch()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        load(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Zustand des Spielers beim Verlassen freigeben.
        UUID uuid = e.getPlayer().getUniqueId();
        // Removing the waiting entry also makes a pending delayed teleport skip, because that task
        // requires the entry.
        cache.remove(uuid);
        waiting.remove(uuid);
        // The cooldown stamp stays, so relogging does not skip a running cooldown.
    }

    /** Wer sich waehrend der Teleport-Verzoegerung um einen Block bewegt, bricht den Teleport ab. */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Only the presence of the entry matters here; the stored start position is not compared.
        if (waiting.get(e.getPlayer().getUniqueId()) == null) return;
        if (e.getTo() == null) return;
        // Block coordinates are compared, so turning the head or moving within the same block does
        // not cancel.
        if (e.getFrom().getBlockX() != e.getTo().getBlockX()
                || e.getFrom().getBlockY() != e.getTo().getBlockY()
                || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
            waiting.remove(e.getPlayer().getUniqueId());
            say(e.getPlayer(), "cancelled");
        }
    }

    // ---- Befehle ----

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // Returning true on every path keeps Bukkit from printing the command's usage text.
        if (!(s instanceof Player p)) {
            say(s, "only-players");
            return true;
        }
        switch (cmd.getName()) {
            case "home" -> home(p, args);
            case "sethome" -> setHome(p, args);
            case "delhome" -> delHome(p, args);
            // Reached by "homes" and its alias listhomes.
            default -> list(p);
        }
        return true;
    }

    private void list(Player p) {
        Map<String, Home> mine = mine(p);
        int limit = HomeLogic.limit(granted(p), cfg().getInt("default-limit", 3));
        if (mine.isEmpty()) {
            say(p, "no-homes");
            return;
        }
        say(p, "list", "count", String.valueOf(mine.size()),
                "limit", limit < 0 ? "\u221e" : String.valueOf(limit),
                "list", String.join(", ", mine.keySet()));
    }

    private void home(Player p, String[] args) {
        Map<String, Home> mine = mine(p);
        // /home ohne Namen: Wer genau ein Home hat, wird direkt dorthin geschickt,
        // wer mehrere ohne "home" hat, bekommt die Liste; wer keines hat, "keins".
        String wanted = args.length > 0 ? HomeLogic.normalize(args[0])
                : mine.size() == 1 ? mine.keySet().iterator().next() : "home";
        // Several homes but none named "home": show the list instead of guessing.
        if (args.length == 0 && mine.size() > 1 && !mine.containsKey("home")) {
            list(p);
            return;
        }
        Home home = mine.get(wanted);
        if (home == null) {
            if (mine.isEmpty()) {
                say(p, "no-homes");
            } else {
                say(p, "no-home", "name", wanted);
            }
            return;
        }
        World world = Bukkit.getWorld(home.world());
        // The world is looked up by its stored name at use time, so a home in an unloaded world
        // fails here but stays stored.
        if (world == null) {
            say(p, "world-missing");
            return;
        }
        teleport(p, new Location(world, home.x(), home.y(), home.z(),
                home.yaw(), home.pitch()), wanted);
    }

    private void setHome(Player p, String[] args) {
        String name = args.length > 0 ? HomeLogic.normalize(args[0]) : "home";
        // The name is normalized first, so "Base" becomes "base"; anything else outside 1 to 32
        // lowercase letters, digits, underscores or hyphens is rejected.
        if (!HomeLogic.validName(name)) {
            say(p, "bad-name");
            return;
        }
        Map<String, Home> mine = mine(p);
        boolean overwrite = mine.containsKey(name);
        int limit = HomeLogic.limit(granted(p), cfg().getInt("default-limit", 3));
        // Overwriting an existing name is allowed even at the limit: with limit 3 and three homes,
        // a fourth name is refused but an existing one is moved. Limit -1 skips the check.
        if (!overwrite && limit >= 0 && mine.size() >= limit) {
            say(p, "limit", "limit", String.valueOf(limit));
            return;
        }
        Location loc = p.getLocation();
        save(p, new Home(name, loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
        say(p, overwrite ? "moved" : "set", "name", name);
    }

    private void delHome(Player p, String[] args) {
        String name = args.length > 0 ? HomeLogic.normalize(args[0]) : "home";
        // Deletion follows the cache: a name that isn't cached is reported missing and the table
        // is not touched.
        if (mine(p).remove(name) == null) {
            say(p, "no-home", "name", name);
            return;
        }
        homes.delete(HomeLogic.key(p.getUniqueId().toString(), name));
        say(p, "deleted", "name", name);
    }

    /**
     * Fuehrt den Teleport inklusive Cooldown/Verzoegerung durch. Bewegt sich der
     * Spieler waehrend der Verzoegerung, entfernt onMove den Eintrag aus
     * {@code waiting} und der Teleport entfaellt.
     */
    private void teleport(Player p, Location target, String name) {
        UUID uuid = p.getUniqueId();

        // The cooldown is checked before the delay, and the timestamp is written only when the
        // teleport actually happens.
        int cooldown = cfg().getInt("cooldown-seconds", 0);
        if (cooldown > 0 && !p.hasPermission("awd.home.bypasscooldown")) {
            // This rounds up to whole seconds. Cooldown 5 with the last teleport 2500 ms ago
            // leaves 2500 ms, and (2500+999)/1000 = 3. With no previous teleport the default 0
            // makes remaining negative.
            long remaining = lastTeleport.getOrDefault(uuid, 0L)
                    + cooldown * 1000L - System.currentTimeMillis();
            if (remaining > 0L) {
                say(p, "cooldown", "seconds",
                        String.valueOf((remaining + 999L) / 1000L));
                return;
            }
        }
        int delay = cfg().getInt("delay-seconds", 3);
        if (delay > 0 && !p.hasPermission("awd.home.bypassdelay")) {
            waiting.put(uuid, p.getLocation());
            say(p, "teleporting", "name", name, "seconds", String.valueOf(delay));
            // Seconds are converted at 20 ticks per second, so a delay of 3 becomes 60 ticks.
            ctx().runLater(delay * 20L, () -> {
                // The remove both consumes the entry and detects a cancel by onMove or onQuit.
                if (waiting.remove(uuid) == null) return;     // Abbruch durch Bewegung
                if (!p.isOnline()) return;
                lastTeleport.put(uuid, System.currentTimeMillis());
                p.teleportAsync(target);
            });
            return;
        }
        // With no delay, or with the bypass permission, the teleport happens immediately.
        lastTeleport.put(uuid, System.currentTimeMillis());
        p.teleportAsync(target);
    }

    // ---- Tab-Vervollstaendigung: /home laesst nur vorhandene Namen vorschlagen ----

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        // Suggests only for the first argument, from the player's cached names, which are already
        // lowercase and sorted.
        if (!(s instanceof Player p) || args.length != 1) return List.of();
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();
        for (String name : mine(p).keySet()) {
            if (name.startsWith(typed)) suggestions.add(name);
        }
        return suggestions;
    }

    // ---- Einmaliger Essentials-Import ----

    /**
     * Liest (read-only) aus Essentials/userdata/<uuid>.yml und uebernimmt
     * die Homes in die Tabelle. Quelldateien bleiben unangetastet.
     */
    private void importEssentials() {
        FileConfiguration cfg = cfg();
        // The imported flag makes this run once; import-essentials defaults to true.
        if (cfg.getBoolean("imported", false)
                || !cfg.getBoolean("import-essentials", true)) return;

        // Der Plugin-Ordner liegt drei Ebenen ueber dem dataFolder.
        File pluginsFolder = ctx().dataFolder().getParentFile().getParentFile().getParentFile();
        File userdata = new File(pluginsFolder, "Essentials/userdata");
        // The folder is listed on the calling thread; a missing folder gives null, which the task
        // treats as nothing to import.
        File[] files = userdata.listFiles((dir, n) -> n.endsWith(".yml") && !n.startsWith("._"));

        ctx().runAsync(() -> {
            int imported = 0;
            if (files != null) {
                for (File f : files) {
                    UUID uuid;
                    try {
                        // Strips the four-character ".yml" suffix; files whose base name isn't a
                        // UUID are skipped.
                        uuid = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    FileConfiguration user = YamlConfiguration.loadConfiguration(f);
                    ConfigurationSection section = user.getConfigurationSection("homes");
                    if (section == null) continue;
                    for (String key : section.getKeys(false)) {
                        ConfigurationSection h = section.getConfigurationSection(key);
                        if (h == null) continue;
                        String world = h.getString("world-name", "");
                        // If world holds a UUID whose world isn't loaded, world stays empty and
                        // the home is skipped below.
                        if (world.isEmpty()) {
                            // Ohne world-name: world als UUID deuten, sonst als Namen nehmen.
                            try {
                                World w = Bukkit.getWorld(
                                        UUID.fromString(h.getString("world", "")));
                                if (w != null) world = w.getName();
                            } catch (IllegalArgumentException e) {
                                world = h.getString("world", "");
                            }
                        }
                        String name = HomeLogic.normalize(key);
                        // Keys are normalized like player input, so two Essentials keys differing
                        // only in case map to the same row and the later one wins.
                        if (world.isEmpty() || !HomeLogic.validName(name)) continue;
                        // join blocks this background thread until each write finishes, so the
                        // reload below sees every imported row.
                        homes.put(Row.of(HomeLogic.key(uuid.toString(), name))
                                .with("uuid", uuid.toString()).with("name", name)
                                .with("world", world).with("x", h.getDouble("x"))
                                .with("y", h.getDouble("y")).with("z", h.getDouble("z"))
                                .with("yaw", h.getDouble("yaw"))
                                .with("pitch", h.getDouble("pitch"))).join();
                        imported++;
                    }
                }
            }
            final int total = imported;
            // The flag, the config save and the player loop run back on the main thread, and the
            // flag is set only after the whole pass.
            ctx().runSync(() -> {
                cfg.set("imported", true);
                ctx().saveConfig();
                ctx().logger().info("Essentials-Import: " + total
                        + " Homes uebernommen (Essentials wurde nur gelesen).");
                // Homes der schon eingeloggten Spieler nachladen.
                for (Player p : Bukkit.getOnlinePlayers()) load(p.getUniqueId());
            });
        });
    }
}
