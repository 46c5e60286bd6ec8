/* Stand-in for the Paper/Bukkit API: a loaded plugin. */
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
