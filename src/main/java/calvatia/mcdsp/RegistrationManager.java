package calvatia.mcdsp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistrationManager {

    private static final Path FILE_PATH = Path.of("config", "mcdsp-registrations.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Discord user ID -> the Minecraft nicknames that user registered. Guarded by the class lock.
    private static final Map<String, List<String>> registrations = new LinkedHashMap<>();

    public static synchronized void load() {
        try {
            if (Files.exists(FILE_PATH)) {
                Map<String, List<String>> data = GSON.fromJson(Files.readString(FILE_PATH), new TypeToken<Map<String, List<String>>>() {}.getType());
                registrations.clear();
                if (data != null) {
                    registrations.putAll(data);
                }
            }
        } catch (Exception e) {
            Main.LOGGER.error("Failed to load registrations: ", e);
            try { Files.move(FILE_PATH, Path.of(FILE_PATH + ".broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE_PATH.getParent());
            Files.writeString(FILE_PATH, GSON.toJson(registrations));
        } catch (Exception e) {
            Main.LOGGER.error("Failed to save registrations: ", e);
        }
    }

    // Minecraft nicknames are matched without regard to case.
    public static synchronized String getOwnerIdOfNickname(String nickname) {
        for (Map.Entry<String, List<String>> entry : registrations.entrySet()) {
            for (String registered : entry.getValue()) {
                if (registered.equalsIgnoreCase(nickname)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public static synchronized List<String> getUserNicknames(String discordId) {
        return new ArrayList<>(registrations.getOrDefault(discordId, List.of()));
    }

    // Returns false when the nickname is already registered, by anyone.
    public static synchronized boolean register(String discordId, String nickname) {
        if (getOwnerIdOfNickname(nickname) != null) {
            return false;
        }
        registrations.computeIfAbsent(discordId, k -> new ArrayList<>()).add(nickname);
        save();
        return true;
    }

    public static synchronized boolean unregister(String discordId, String nickname) {
        List<String> nicknames = registrations.get(discordId);
        if (nicknames == null || !nicknames.removeIf(registered -> registered.equalsIgnoreCase(nickname))) {
            return false;
        }
        if (nicknames.isEmpty()) {
            registrations.remove(discordId);
        }
        save();
        return true;
    }
}
