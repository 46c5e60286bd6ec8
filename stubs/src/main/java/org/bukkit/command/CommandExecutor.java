/* Stand-in for the Paper/Bukkit API: handles a typed command. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
