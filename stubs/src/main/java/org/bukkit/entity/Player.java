/* Stand-in for the Paper/Bukkit API: a player, with the UUID an offline-mode server derives from the name. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private volatile Location location;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();

    public Player(String name, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public boolean hasPermission(String node) {
        Boolean given = permissions.get(node);
        return given != null ? given : Bukkit.getPluginManager().permissionDefault(node);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> effective = new HashSet<>();
        permissions.forEach((node, value) -> effective.add(new PermissionAttachmentInfo(node, value)));
        return effective;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        location = target;
        System.out.println("* " + name + " teleported to " + target);
        // Completes at once with true, unlike Paper, which can finish later or with false.
        return CompletableFuture.completedFuture(true);
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        // Drops the owning plugin, and removeMetadata ignores its owner, so one key holds one
        // value for every plugin, unlike Bukkit, which keeps values per plugin.
        metadata.put(key, value.value());
    }

    public void removeMetadata(String key, Plugin owner) {
        metadata.remove(key);
    }

    @Override
    public String toString() {
        return name + " at " + location + " " + new TreeMap<>(metadata);
    }
}
