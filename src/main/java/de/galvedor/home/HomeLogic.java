/*
 * Holds the pure rules HomeAddon applies: normalizing and validating names, building the
 * player-plus-name row key and computing a home limit from permission node strings. Every method
 * is static and only inspects its arguments.
 */
package de.galvedor.home;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reine Logik: Namensregeln und die Limit-Suche anhand der Permissions.
 * Ohne Bukkit testbar.
 */
final class HomeLogic {

    private HomeLogic() {
    }

    /**
     * Must match the whole string. Uppercase never passes, so names go through normalize first.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_\\-]{1,32}");

    /** Normalisiert einen Homename so, wie er gespeichert und gesucht wird. */
    static String normalize(String name) {
        // Null becomes empty, which validName then rejects.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /**
     * Das Limit aus den erteilten Permissions. {@code awd.home.limit.<zahl>}
     * zaehlt, der hoechste Wert (mindestens der Standardwert) gewinnt.
     * {@code awd.home.unlimited} schlaegt alles.
     *
     * @return das Limit, -1 bedeutet unbegrenzt
     */
    static int limit(Collection<String> effective, int configDefault) {
        // Default 3 with limit.5 and limit.2 gives 5. With only limit.1 it stays 3. An unlimited
        // node returns -1 however the nodes are ordered.
        int best = configDefault;
        for (String node : effective) {
            String n = node.toLowerCase(Locale.ROOT);
            if (n.equals("awd.home.unlimited")) {
                return -1;
            }
            if (n.startsWith("awd.home.limit.")) {
                // A non-numeric suffix such as limit.vip is ignored.
                try {
                    best = Math.max(best, Integer.parseInt(
                            n.substring("awd.home.limit.".length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return best;
    }

    /** Der zusammengesetzte Schluessel: Spieler + Name. */
    static String key(String uuid, String name) {
        // For example, key(u, "base") gives u + ":base".
        return uuid + ":" + name;
    }
}
