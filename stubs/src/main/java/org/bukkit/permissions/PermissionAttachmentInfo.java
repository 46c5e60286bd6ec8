/* Stand-in for the Paper/Bukkit API: a permission node a player was given, or negated. */
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String permission, boolean value) {

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
