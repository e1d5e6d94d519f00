/*
 * Keeps two sets of banned IP addresses: one global list, and one list per Discord user ID. They
 * are loaded once from config/mcdsp-ip-bans.json when the class is first used. Every change to
 * either set takes a snapshot and hands it to one background thread, which writes a temp file and
 * moves it over the real file. Lookups compare exact strings, so addresses go through cleanIp to
 * drop the leading slash and port before they are stored or checked. Getters return copies rather
 * than the live lists.
 */
package calvatia.mcdsp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpBanManager {

    /**
     * This relative path resolves against the process working directory.
     */
    private static final Path FILE_PATH = Path.of("config", "mcdsp-ip-bans.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    // Thread-safe list of globally banned IPs.
    private static final CopyOnWriteArrayList<String> globalBannedIps = new CopyOnWriteArrayList<>();
    
    // Discord user ID -> IPs banned by that user, safe for concurrent access.
    private static final Map<String, List<String>> userBannedIps = new ConcurrentHashMap<>();

    // A single background thread for asynchronous disk writing.
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        // A single thread runs the save tasks in submission order, so the newest snapshot is the
        // last one written.
        Thread t = new Thread(r, "mcdsp-ip-save-thread");
        t.setDaemon(true); // Daemon thread so it doesn't prevent JVM shutdown
        return t;
    });

    static {
        // Loading happens during class initialisation, before any query or ban method can run.
        load();
    }

    public static void shutdown() {
        // shutdown() lets queued saves finish but refuses new tasks. A save() submitted after it
        // throws RejectedExecutionException from submit.
        saveExecutor.shutdown();
    }

    public static void load() {
        try {
            // A missing file is not an error. Both sets simply stay empty.
            if (Files.exists(FILE_PATH)) {
                try (Reader reader = Files.newBufferedReader(FILE_PATH)) {
                    Data data = GSON.fromJson(reader, Data.class);
                    // Gson returns null for an empty file, which is treated like a missing one.
                    if (data != null) {
                        // Each section is replaced only when present in the JSON. A missing key
                        // leaves that set as it was.
                        if (data.globalBannedIps != null) {
                            globalBannedIps.clear();
                            globalBannedIps.addAll(data.globalBannedIps);
                        }
                        if (data.userBannedIps != null) {
                            userBannedIps.clear();
                            // Gson builds plain ArrayLists, so each one is rewrapped in a
                            // CopyOnWriteArrayList for concurrent use.
                            data.userBannedIps.forEach((id, ips) -> userBannedIps.put(id, new CopyOnWriteArrayList<>(ips)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a read or parse failure, the unreadable file is moved to
            // mcdsp-ip-bans.json.broken, replacing any older copy. The next save then writes a
            // fresh file. Errors from the move itself are ignored.
            Main.LOGGER.error("Failed to load IP bans: ", e);
            try { Files.move(FILE_PATH, Path.of(FILE_PATH + ".broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    public static void save() {
        // Snapshot the current data so the background write works on a fixed copy.
        List<String> snapshotGlobal = new ArrayList<>(globalBannedIps);
        // Each user's list is copied as well, so bans changed after this point cannot alter the
        // queued write.
        Map<String, List<String>> snapshotUser = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : userBannedIps.entrySet()) {
            snapshotUser.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        saveExecutor.submit(() -> {
            // The temp file sits in the same directory as the target, so the final move replaces
            // the file within one folder.
            Path tempFile = FILE_PATH.resolveSibling(FILE_PATH.getFileName() + ".tmp");
            try {
                // Ensure the directory exists
                Files.createDirectories(FILE_PATH.getParent());

                // 1. Write to a temporary file first
                try (Writer writer = Files.newBufferedWriter(tempFile)) {
                    // The Data field names become the JSON keys, the same ones load() reads back.
                    GSON.toJson(new Data(snapshotGlobal, snapshotUser), writer);
                }

                // 2. Replace the original file with the temporary one.
                Files.move(tempFile, FILE_PATH, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // If writing fails, the move never runs, so the previous file stays as it was.
                Main.LOGGER.error("Failed to save IP bans atomically: ", e);
                // If something went wrong, attempt to delete the temporary file.
                try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
            }
        });
    }

    public static boolean isGloballyBanned(String ip) {
        return globalBannedIps.contains(ip);
    }

    public static boolean isUserBanned(String discordId, String ip) {
        List<String> list = userBannedIps.get(discordId);
        // A user with no entry has no personal bans.
        return list != null && list.contains(ip);
    }

    public static void banIpGlobally(String ip) {
        // addIfAbsent prevents duplicates. Logging and saving happen only when the list actually
        // changed.
        if (globalBannedIps.addIfAbsent(ip)) {
            Main.LOGGER.info("IP {} was globally banned.", ip);
            save();
        }
    }

    public static void unbanIpGlobally(String ip) {
        // Unknown IPs leave the list unchanged and trigger no save.
        if (globalBannedIps.remove(ip)) {
            Main.LOGGER.info("IP {} was globally unbanned.", ip);
            save();
        }
    }

    public static void banIpForUser(String discordId, String ip) {
        // ConcurrentHashMap.compute runs atomically per key. It creates the user's list on their
        // first ban and skips IPs already present.
        userBannedIps.compute(discordId, (k, list) -> {
            List<String> current = list == null ? new CopyOnWriteArrayList<>() : list;
            if (!current.contains(ip)) {
                current.add(ip);
                Main.LOGGER.info("IP {} was banned for Discord User ID {}.", ip, discordId);
            }
            return current;
        });
        save();
    }

    public static boolean unbanIpForUser(String discordId, String ip) {
        // A one-element array lets the lambda report a result, because it can only capture
        // effectively final locals.
        boolean[] removed = { false };
        userBannedIps.computeIfPresent(discordId, (k, list) -> {
            if (list.remove(ip)) {
                removed[0] = true;
                Main.LOGGER.info("IP {} was unbanned for Discord User ID {}.", ip, discordId);
            }
            // Returning null deletes the key, so a user whose last IP is unbanned leaves no empty
            // entry in memory or in the saved file.
            return list.isEmpty() ? null : list;
        });
        if (removed[0]) {
            save();
        }
        return removed[0];
    }

    public static List<String> getUserBannedIps(String discordId) {
        List<String> list = userBannedIps.get(discordId);
        // Returns a copy for known users. Unknown users get the immutable Collections.emptyList().
        return list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    public static List<String> getGlobalBannedIps() {
        return new ArrayList<>(globalBannedIps);
    }

    // Strips the leading slash and the port from a remote address (IPv4 / bracketed IPv6)
    public static String cleanIp(String remoteAddress) {
        // A null address gives the text "Unknown" instead of null.
        if (remoteAddress == null) return "Unknown";
        String ip = remoteAddress;
        if (ip.startsWith("/")) ip = ip.substring(1);
        
        // A "[" with no closing bracket skips this branch and falls through to the colon check
        // below.
        if (ip.startsWith("[")) {
            int endBracket = ip.indexOf("]");
            if (endBracket != -1) {
                return ip.substring(1, endBracket); // IPv6: [::1]:25565 -> ::1
            }
        }
        
        int firstColon = ip.indexOf(":");
        int lastColon = ip.lastIndexOf(":");
        // The port is cut only when there is exactly one colon. A bare IPv6 address such as
        // "fe80::1" has several and is returned unchanged.
        if (firstColon != -1 && firstColon == lastColon) {
            ip = ip.substring(0, firstColon); // IPv4: 127.0.0.1:25565 -> 127.0.0.1
        }
        return ip;
    }

    /**
     * The JSON shape of the ban file: a list of global IPs, and a map from Discord ID to that
     * user's IPs.
     */
    private static class Data {
        List<String> globalBannedIps;
        Map<String, List<String>> userBannedIps;

        Data(List<String> globalBannedIps, Map<String, List<String>> userBannedIps) {
            this.globalBannedIps = globalBannedIps;
            this.userBannedIps = userBannedIps;
        }
    }
}
