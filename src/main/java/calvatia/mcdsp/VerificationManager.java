package calvatia.mcdsp;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class VerificationManager {

    // A login waiting for its owner's answer.
    public static class Session {
        public final String ipAddress;
        private final DiscordVerificationTask task;

        private Session(DiscordVerificationTask task) {
            this.ipAddress = task.ipAddress();
            this.task = task;
        }
    }

    // Nickname -> its pending session.
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mcdsp-verification-timer");
        t.setDaemon(true);
        return t;
    });

    public static Session getSession(String username) {
        return sessions.get(username);
    }

    // Asks the nickname's owner on Discord; unanswered, the player is disconnected at the timeout.
    public static void addPending(String username, DiscordVerificationTask task) {
        Session session = new Session(task);
        sessions.put(username, session);
        // Only the session still pending at the timeout is ended by it.
        timer.schedule(() -> {
            if (sessions.remove(username, session)) {
                disconnect(session, "You did not get approved on Discord in time.");
            }
        }, Config.VERIFICATION_TIMEOUT.get(), TimeUnit.SECONDS);

        JDA bot = Main.jda;
        if (bot == null) {
            Main.LOGGER.warn("No Discord bot to ask about {}.", username);
            return;
        }
        MessageEmbed embed = createEmbed(username, task.ipAddress(), "🟡 Waiting for your answer", Color.ORANGE);
        bot.retrieveUserById(RegistrationManager.getOwnerIdOfNickname(username))
                .flatMap(User::openPrivateChannel)
                .flatMap(channel -> channel.sendMessageEmbeds(embed).setComponents(ActionRow.of(
                        Button.success("allow_login_" + username, "Allow"),
                        Button.danger("deny_login_" + username, "Deny"),
                        Button.secondary("ban_ip_" + username, "Ban IP"))))
                .queue(null, e -> Main.LOGGER.error("Failed to send the login request for {}: ", username, e));
    }

    // Lets the player finish joining; false when the session is gone or the player left.
    public static boolean approve(String username) {
        Session session = sessions.remove(username);
        if (session == null || !session.task.listener().getConnection().isConnected()) {
            return false;
        }
        ServerLifecycleHooks.getCurrentServer().execute(() -> session.task.listener().finishCurrentTask(DiscordVerificationTask.TYPE));
        return true;
    }

    public static void deny(String username, String reason) {
        Session session = sessions.remove(username);
        if (session != null) {
            disconnect(session, reason);
        }
    }

    public static MessageEmbed createEmbed(String username, String ipAddress, String status, Color color) {
        return new EmbedBuilder().setTitle("Minecraft login request").setColor(color)
                .addField("Player", username, true).addField("IP", ipAddress, true).addField("Status", status, false).build();
    }

    private static void disconnect(Session session, String reason) {
        ServerLifecycleHooks.getCurrentServer().execute(() -> session.task.listener().disconnect(Component.literal(reason)));
    }
}
