/* Stand-in for the Paper/Bukkit API: colour codes. */
package org.bukkit;

import java.util.Locale;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns the given character before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            char code = Character.toLowerCase(c[i + 1]);
            if (c[i] == alt && "0123456789abcdefklmnorx".indexOf(code) >= 0) {
                c[i] = '\u00a7';
                c[i + 1] = code;
            }
        }
        return new String(c);
    }
}
