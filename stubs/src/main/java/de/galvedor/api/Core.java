/*
 * Replaces the GalveDor-Core plugin: the stand-in host that loads addons into the stand-in server,
 * runs its main thread and reads console lines that act as players. main is the start.
 */
package de.galvedor.api;

import de.galvedor.home.HomeAddon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;

public final class Core implements Plugin {

    /** Runs runAsync tasks and table work, off the main thread. */
    static final ForkJoinPool ASYNC = new ForkJoinPool(4);
    private static final String USAGE = "usage: join|quit|info <player> | perm <player> <node> [true|false]"
            + " | move <player> <x> <y> <z> | [<player>] /<command> [args] | tab <player> /<command> [partial]";

    private record Registered(Command command, String permission, CommandExecutor handler) {
    }

    /** The core's folder, {@code <server>/plugins/GalveDor-Core}. */
    final File folder;
    /** The server's main thread: console lines, scheduled tasks and runSync, in order. */
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();

    /** Starts a fresh server in the folder, with the world "world". */
    public Core(File server) {
        Bukkit.reset();
        Bukkit.createWorld("world");
        Bukkit.getPluginManager().registerPlugin(this);
        this.folder = new File(server, "plugins/" + getName());
    }

    @Override
    public String getName() {
        return "GalveDor-Core";
    }

    /** Hands the addon its context and enables it on the main thread. */
    public void load(AwdAddon addon, String name) {
        addon.context = new AddonContext(this, name, addon);
        run(addon::onEnable);
    }

    void registerCommand(String name, String permission, CommandExecutor handler, String[] aliases) {
        Registered command = new Registered(new Command(name), permission, handler);
        commands.put(name, command);
        for (String alias : aliases) commands.put(alias, command);
    }

    /** Runs a console line on the main thread and returns once it and the async work it started are done. */
    public void console(String line) {
        run(() -> {
            try {
                execute(line.trim().split("\\s+"));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                System.out.println(USAGE);
            }
        });
    }

    /** Waits for the task, the async work it starts and the main-thread tasks that work hands back. */
    private void run(Runnable task) {
        for (Runnable step : new Runnable[]{task, () -> { }}) {
            try {
                main.submit(step).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ASYNC.awaitQuiescence(10, TimeUnit.SECONDS);
        }
    }

    private void execute(String[] words) {
        if (words[0].startsWith("/")) {
            dispatch(System.out::println, words[0], Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        if (words[0].equals("join")) {
            System.out.println(words[1] + " joined: " + Bukkit.join(words[1]).getUniqueId());
            return;
        }
        // "<player> /<command>" names the player first, every other line second.
        boolean typed = words[1].startsWith("/");
        String name = words[typed ? 0 : 1];
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) {
            System.out.println(name + " is not online");
            return;
        }
        if (typed) {
            dispatch(p, words[1], Arrays.copyOfRange(words, 2, words.length));
            return;
        }
        switch (words[0]) {
            case "quit" -> Bukkit.quit(p);
            case "info" -> System.out.println(p);
            case "perm" -> p.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
            case "move" -> {
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(p, from, to));
                p.setLocation(to);
            }
            case "tab" -> {
                Registered r = commands.get(words[2].substring(1));
                String[] args = words.length > 3 ? Arrays.copyOfRange(words, 3, words.length) : new String[]{""};
                if (r != null && r.handler() instanceof TabCompleter completer) {
                    System.out.println(completer.onTabComplete(p, r.command(), words[2].substring(1), args));
                }
            }
            default -> System.out.println(USAGE);
        }
    }

    /** A player without the command's permission is refused; the console may run every command. */
    private void dispatch(CommandSender sender, String typed, String[] args) {
        String label = typed.substring(1);
        Registered r = commands.get(label);
        if (r == null) {
            sender.sendMessage("Unknown command /" + label);
        } else if (sender instanceof Player p && !p.hasPermission(r.permission())) {
            sender.sendMessage("You lack the permission " + r.permission());
        } else {
            r.handler().onCommand(sender, r.command(), label, args);
        }
    }

    public void stop() {
        main.shutdownNow();
    }

    /** Starts the server in args[0] (default "server"), loads HomeAddon as "Home" and reads console lines. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Core core = new Core(new File(args.length > 0 ? args[0] : "server"));
        System.out.println("world " + Bukkit.getWorld("world").getUID());
        core.load(new HomeAddon(), "Home");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) core.console(line);
        }
        core.stop();
    }
}
