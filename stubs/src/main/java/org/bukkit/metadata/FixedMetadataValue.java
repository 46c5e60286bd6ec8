/* Stand-in for the Paper/Bukkit API: a metadata value owned by a plugin. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin owningPlugin, Object value) {
}
