/*
 * Drives HomeAddon end to end through the stub Core. Each test starts a Core on a temporary server
 * folder, loads the addon, joins players with awd.home nodes, and types console lines whose
 * printed output is captured and searched. Core.console waits for the main thread and the async
 * pool, so run returns with a command's whole output. Scheduled work, such as delayed teleports
 * and the count metadata, is polled with eventually instead. A restart is simulated by starting a
 * new Core on the same folder.
 */
package de.galvedor.home;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Laedt HomeAddon ueber den Start in einen Server-Ordner und spielt die Befehle wie an der Konsole. */
class HomeAddonTest {

    /**
     * Kept so that stop can put the real stream back after captureOutput redirects it.
     */
    private static final PrintStream STDOUT = System.out;
    private static final String PREFIX = "\u00a78[\u00a76Home\u00a78]\u00a7r ";

    /**
     * JUnit gives each test a fresh folder, so stored homes and config.yml never carry over
     * between tests.
     */
    @TempDir
    File dir;
    /**
     * Collects everything printed. run clears it first, but one test reads it directly to catch
     * output printed after its last run.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Core core;
    private HomeAddon addon;

    @BeforeEach
    void captureOutput() {
        // Autoflush makes each println land in out at once, and UTF-8 matches the decoding in run,
        // so section signs survive.
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void stop() {
        // shutdownNow drops the pending scheduled tasks, so a delayed teleport or timer cannot
        // print into a later test's output.
        core.stop();
        System.setOut(STDOUT);
    }

    /** Starts the server afresh on dir, loads the addon without delay and lets alice join with awd.home.<node>s. */
    private void start(String... nodes) {
        // A second start acts as a restart: the old core stops, the new Core resets the Bukkit
        // state, and the same dir keeps the saved files.
        if (core != null) core.stop();
        core = new Core(dir);
        load();
        join("alice", nodes);
    }

    private void load() {
        addon = new HomeAddon();
        // load returns only after onEnable has run on the main thread, so the zero delay set next
        // is in place before any command.
        core.load(addon, "Home");
        set("delay-seconds", 0);
    }

    private void join(String player, String... nodes) {
        core.console("join " + player);
        // Each node gets the awd.home. prefix, and a perm line without true or false grants it;
        // for example, start("use", "set") yields awd.home.use and awd.home.set.
        for (String node : nodes) core.console("perm " + player + " awd.home." + node);
    }

    private void set(String key, Object value) {
        // Edits the loaded configuration in memory only, without saving it; the tests expect the
        // addon to see such changes on later commands.
        addon.ctx().config().set(key, value);
    }

    /** Runs the console lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) core.console(line);
        return out.toString(UTF_8);
    }

    /** Repeats the line until its output holds the text, for at most five seconds. */
    private boolean eventually(String line, String text) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds. Polling is needed because scheduled tasks run
        // outside what console waits for.
        for (int i = 0; i < 100; i++) {
            if (run(line).contains(text)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void sethomeStoresMovesAndKeepsTheLimit() {
        start("set", "list");
        // Names are stored lower-cased, so Base becomes base and the following base only moves it.
        assertTrue(run("alice /sethome Base").contains("\u00a7fbase\u00a77 gesetzt"));
        assertTrue(run("alice /sethome base").contains("versetzt"));
        assertTrue(run("alice /sethome b@d").contains("Ungueltiger Name"));
        run("alice /sethome two", "alice /sethome three");
        // With the default limit of 3 (base, two, three), a fourth new name is refused, yet moving
        // an existing one next still works.
        assertTrue(run("alice /sethome four").contains("Limit von 3"));
        assertTrue(run("alice /sethome two").contains("versetzt"));
        assertTrue(run("alice /homes").contains("(3/3): \u00a7fbase, three, two"));
        join("bob", "list");
        // bob was granted only list, so his /sethome is expected to fail, and his list shows that
        // alice's homes are not his.
        assertFalse(run("bob /sethome base").contains("gesetzt"));
        assertTrue(run("bob /homes").contains("keine Homes"));
    }

    @Test
    void homeTeleportsToTheStoredLocation() {
        start("use", "set", "list");
        assertTrue(run("alice /home").contains("keine Homes"));
        Bukkit.getPlayerExact("alice").setLocation(new Location(Bukkit.getWorld("world"), 10.5, 70, -3.25, 90, 45));
        run("alice /sethome base", "move alice 0 64 0");
        assertTrue(run("alice /home").contains("teleported to world 10.5 70.0 -3.25 yaw 90.0 pitch 45.0"));
        // nether exists only until the restart below, whose Bukkit reset drops it, so that home's
        // world is then not loaded.
        Bukkit.getPlayerExact("alice").setLocation(new Location(Bukkit.createWorld("nether"), 0, 64, 0, 0, 0));
        run("alice /sethome nether");
        start("use", "set", "list");
        assertTrue(run("alice /home nether").contains("Welt dieses Homes ist nicht geladen"));
        // A bare /home with no home named home lists the homes instead of teleporting.
        assertTrue(run("alice /home").contains("(2/3): \u00a7fbase, nether"));
        assertTrue(run("alice /home nope").contains("kein Home namens \u00a7fnope"));
        run("move alice 1 64 1", "alice /sethome home", "move alice 2 64 2");
        assertTrue(run("alice /home").contains("teleported to world 1.0 64.0 1.0"));
    }

    @Test
    void delayedTeleportLandsUnlessThePlayerLeavesTheBlock() throws Exception {
        start("use", "set");
        set("delay-seconds", 1);
        run("alice /sethome base", "move alice 5 64 5");
        assertTrue(run("alice /home base").contains("in 1 Sekunden"));
        assertTrue(eventually("info alice", "alice at world 0.0 64.0 0.0"));
        // 5.5 64 5.9 floors to block 5 64 5, the block the teleport started in, so this move does
        // not cancel it.
        run("move alice 5 64 5", "alice /home base", "move alice 5.5 64 5.9");
        // x 6 leaves that block, which cancels the pending teleport.
        assertTrue(run("move alice 6 64 5").contains("abgebrochen"));
        // Waiting past the one-second delay shows that no teleport was still pending.
        Thread.sleep(1200);
        assertFalse(out.toString(UTF_8).contains("teleported"));
        run("perm alice awd.home.bypassdelay");
        assertTrue(run("alice /home base").contains("teleported to world 0.0 64.0 0.0"));
    }

    @Test
    void cooldownHoldsBackASecondTeleport() {
        start("use", "set");
        set("cooldown-seconds", 60);
        run("alice /sethome base");
        assertTrue(run("alice /home").contains("teleported"));
        assertTrue(run("alice /home").contains("noch 60 Sekunden"));
        // The cooldown outlasts a quit and rejoin.
        run("quit alice", "join alice");
        assertTrue(run("alice /home").contains("noch 60 Sekunden"));
        run("perm alice awd.home.bypasscooldown");
        assertTrue(run("alice /home").contains("teleported"));
    }

    @Test
    void delhomeAndItsAliasesRemoveHomes() {
        start("set", "delete", "list");
        run("alice /sethome a", "alice /sethome b", "alice /sethome c");
        assertTrue(run("alice /delhome a").contains("\u00a7fa\u00a77 geloescht"));
        run("alice /remhome b");
        assertTrue(run("alice /homes").contains("(1/3): \u00a7fc"));
        run("alice /deletehome c");
        assertTrue(run("alice /delhome c").contains("kein Home namens \u00a7fc"));
        start("list");
        assertTrue(run("alice /homes").contains("keine Homes"));
    }

    @Test
    void homesListsCountLimitAndNames() {
        start("set", "list");
        assertTrue(run("alice /listhomes").contains("keine Homes"));
        // limit.7 is set to false and so ignored, which leaves limit.5 and a limit of 5.
        run("alice /sethome a", "perm alice awd.home.limit.5", "perm alice awd.home.limit.7 false");
        assertTrue(run("alice /listhomes").contains("(1/5): \u00a7fa"));
        run("perm alice awd.home.unlimited");
        assertTrue(run("alice /homes").contains("(1/\u221e)"));
    }

    @Test
    void tabCompletionOffersMatchingNames() {
        start("set");
        run("alice /sethome base", "alice /sethome bed", "alice /sethome mine");
        // Completion matches the typed prefix regardless of case: B offers base and bed, but not
        // mine.
        assertEquals("[base, bed]", run("tab alice /home B").trim());
        assertEquals("[]", run("tab alice /home base b").trim());
    }

    @Test
    void homesOutlastRejoinAndRestart() {
        start("set", "list");
        run("alice /sethome base", "quit alice");
        join("alice");
        assertTrue(run("alice /homes").contains("\u00a7fbase"));
        start("list");
        assertTrue(run("alice /homes").contains("\u00a7fbase"));
    }

    @Test
    void countIsPublishedAsMetadata() throws Exception {
        start("use", "set");
        run("alice /sethome base");
        join("bob", "use", "unlimited");
        join("carol");
        Bukkit.getPlayerExact("carol").setMetadata("awd.home.count", new FixedMetadataValue(core, "9/9"));
        assertTrue(eventually("info alice", "{awd.home.count=1/3}"));
        assertTrue(run("info bob").contains("{awd.home.count=0/\u221e}"));
        // carol holds no awd.home nodes, so the preset 9/9 is expected to be gone, leaving no
        // metadata at all.
        assertTrue(run("info carol").contains("{}"));
    }

    @Test
    void essentialsHomesAreImportedOnce() throws Exception {
        // The core starts without the addon, so the Essentials files exist before onEnable imports
        // them.
        core = new Core(dir);
        join("alice", "use", "delete", "list");
        Path userdata = Files.createDirectories(dir.toPath().resolve("plugins/Essentials/userdata"));
        // The file is named after alice's UUID. Its entries cover a world-name, a world UUID, a
        // bare world name, an invalid name and a missing world.
        Files.writeString(userdata.resolve(Bukkit.getPlayerExact("alice").getUniqueId() + ".yml"), "homes:\n"
                + "  Named: {world-name: world, world: x, x: 1.0, y: 2.0, z: 3.0, yaw: 4.0, pitch: 5.0}\n"
                + "  byuuid: {world: " + Bukkit.getWorld("world").getUID() + ", x: 1, y: 2, z: 3}\n"
                + "  byname: {world: world}\n  bad name: {world: world}\n  noworld: {x: 1}\n");
        load();
        // Three entries import under lower-cased names, while bad name and noworld are skipped.
        assertTrue(run("alice /homes").contains("(3/3): \u00a7fbyname, byuuid, named"));
        // Named lands in world through its world-name even though its world is x, and all five
        // stored numbers are kept.
        assertTrue(run("alice /home named").contains("world 1.0 2.0 3.0 yaw 4.0 pitch 5.0"));
        assertTrue(Files.readString(dir.toPath().resolve("plugins/GalveDor-Core/addons/Home/config.yml"))
                .contains("imported: true"));
        run("alice /delhome named");
        // After the restart the import is not repeated, so named stays deleted.
        start("list");
        assertTrue(run("alice /homes").contains("(2/3): \u00a7fbyname, byuuid"));
    }

    @Test
    void essentialsImportCanBeSwitchedOff() throws Exception {
        Path coreFolder = dir.toPath().resolve("plugins/GalveDor-Core");
        // Written before start, so AddonContext keeps this file rather than copying the bundled
        // config.yml.
        Files.writeString(Files.createDirectories(coreFolder.resolve("addons/Home")).resolve("config.yml"),
                "import-essentials: false\n");
        Path userdata = Files.createDirectories(dir.toPath().resolve("plugins/Essentials/userdata"));
        Files.writeString(userdata.resolve(UUID.randomUUID() + ".yml"), "homes:\n  base: {world: world}\n");
        start();
        assertFalse(Files.exists(coreFolder.resolve("homes.yml")));
    }

    @Test
    void messagesAreFilledTranslatedOrSilenced() {
        start("list");
        assertEquals("[alice] " + PREFIX + "\u00a77Du hast noch keine Homes.", run("alice /homes").trim());
        addon.ctx().config().getConfigurationSection("messages").set("no-homes", "");
        assertEquals("", run("alice /homes"));
        // A line without a player name runs as the console. Core lets the console past the
        // permission check, and the addon then refuses it.
        assertEquals(PREFIX + "\u00a7cNur Spieler koennen Homes nutzen.", run("/homes").trim());
    }
}
