/*
 * Handles the Discord side of login verification and account management: clicks on the buttons of
 * verification messages, and slash commands. A button id carries an action and a Minecraft
 * username. The username finds a pending session in VerificationManager, which the click approves,
 * denies, or denies while also banning the IP. The message embed is then replaced with the
 * outcome. The /mcdsp command is limited to moderator IDs from Config and changes Config values,
 * saving them with Config.SPEC.save(), or the global IP ban list. The account commands are open to
 * everyone while ALLOW_ALL_REGISTRATION is on, otherwise only to trusted users, and act on the
 * caller's own registrations and personal IP bans. Every slash-command reply is ephemeral, so only
 * the invoking user sees it.
 */
package calvatia.mcdsp;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * ListenerAdapter gives empty handlers for every event, so only button and slash-command events do
 * anything here.
 */
public class DiscordListener extends ListenerAdapter {

    /**
     * Button ids with any other prefix fall through both branches and get no response from this
     * method.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String buttonId = event.getComponentId();

        if (buttonId.startsWith("allow_login_") || buttonId.startsWith("deny_login_")) {
            // The limit of 3 keeps underscores inside the username. For example,
            // "deny_login_Steve_2" splits into "deny", "login" and "Steve_2".
            String[] parts = buttonId.split("_", 3);
            String action = parts[0]; // "allow" or "deny"
            String username = parts[2];

            // A null session means the login is no longer pending. The embed then shows "Unknown"
            // for the IP, because only the session holds it.
            VerificationManager.Session session = VerificationManager.getSession(username);
            if (session == null) {
                MessageEmbed timeoutEmbed = VerificationManager.createEmbed(username, "Unknown", "⏰ Session expired", Color.GRAY);
                // setComponents() with no arguments clears the buttons, so an answered or expired
                // request cannot be clicked again. queue() sends the edit asynchronously.
                event.editMessageEmbeds(timeoutEmbed).setComponents().queue();
                return;
            }

            if (action.equals("allow")) {
                // The boolean from approve chooses the embed. When it is true the approval is
                // shown, and when it is false the player is reported as gone before the answer.
                boolean stillConnected = VerificationManager.approve(username);
                if (stillConnected) {
                    MessageEmbed approvedEmbed = VerificationManager.createEmbed(username, session.ipAddress, "🟢 Connection Allowed", Color.GREEN);
                    event.editMessageEmbeds(approvedEmbed).setComponents().queue();
                } else {
                    MessageEmbed disconnectedEmbed = VerificationManager.createEmbed(username, session.ipAddress, "🔴 Player Disconnected before response", Color.GRAY);
                    event.editMessageEmbeds(disconnectedEmbed).setComponents().queue();
                }
            } else { // deny
                // The login is denied first, with this text as the reason, and only then is the
                // Discord message updated.
                VerificationManager.deny(username, "Connection request denied by the account owner.");
                MessageEmbed deniedEmbed = VerificationManager.createEmbed(username, session.ipAddress, "❌ Connection Denied", Color.RED);
                event.editMessageEmbeds(deniedEmbed).setComponents().queue();
            }
        } else if (buttonId.startsWith("ban_ip_")) {
            // Same parsing as above: "ban_ip_Steve_2" yields "Steve_2" as the third part.
            String username = buttonId.split("_", 3)[2];
            VerificationManager.Session session = VerificationManager.getSession(username);
            if (session == null) {
                MessageEmbed timeoutEmbed = VerificationManager.createEmbed(username, "Unknown", "⏰ Session expired", Color.GRAY);
                event.editMessageEmbeds(timeoutEmbed).setComponents().queue();
                return;
            }

            // The personal ban is filed under the Discord ID that owns the nickname. If no owner
            // is found, no ban is stored, but the connection is still denied below.
            String ownerDiscordId = RegistrationManager.getOwnerIdOfNickname(username);
            if (ownerDiscordId != null) {
                IpBanManager.banIpForUser(ownerDiscordId, session.ipAddress);
            }

            // Reject the connection
            VerificationManager.deny(username, "Connection request denied and IP banned.");

            MessageEmbed bannedEmbed = VerificationManager.createEmbed(username, session.ipAddress, "❌ Connection Denied (IP Banned)", Color.RED);
            event.editMessageEmbeds(bannedEmbed).setComponents().queue();
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String commandName = event.getName();
        // The caller's Discord ID is used both for the permission checks and as the key for their
        // registrations and personal bans.
        String userId = event.getUser().getId();

        if (commandName.equals("mcdsp")) {
            // Permission is decided purely by whether the caller's ID string appears in the
            // configured moderator list.
            List<? extends String> modIds = Config.MODERATOR_DISCORD_IDS.get();
            if (!modIds.contains(userId)) {
                event.reply("You do not have permission to run this command! Only authorized moderators can use it.")
                        .setEphemeral(true)
                        .queue();
                return;
            }

            String subcommand = event.getSubcommandName();
            // The subcommand name is null when the command arrives without a subcommand.
            if (subcommand == null) {
                event.reply("Unknown subcommand.").setEphemeral(true).queue();
                return;
            }

            switch (subcommand) {
                case "toggle":
                    // Reads the current flag and stores its inverse. SPEC.save() writes the config
                    // so the change outlasts a restart.
                    boolean newValue = !Config.ALLOW_ALL_REGISTRATION.get();
                    Config.ALLOW_ALL_REGISTRATION.set(newValue);
                    Config.SPEC.save();

                    event.reply("All registrations allowed set to: **" + newValue + "**").setEphemeral(true).queue();
                    break;
                case "limit":
                    // The range is checked before narrowing to int, so the cast never truncates.
                    // For example, 150 is refused here and never stored.
                    long limitValue = event.getOption("value").getAsLong();
                    if (limitValue < 1 || limitValue > 100) {
                        event.reply("The limit must be between 1 and 100!").setEphemeral(true).queue();
                        return;
                    }
                    Config.MAX_REGISTRATIONS.set((int) limitValue);
                    Config.SPEC.save();

                    event.reply("Maximum registrations per user updated to: **" + limitValue + "**").setEphemeral(true).queue();
                    break;
                case "timeout":
                    long timeoutVal = event.getOption("value").getAsLong();
                    // Accepted timeouts run from 5 to 300 seconds inclusive. A value of 4 is
                    // answered with an error and the config is left unchanged.
                    if (timeoutVal < 5 || timeoutVal > 300) {
                        event.reply("Timeout must be between 5 and 300 seconds!").setEphemeral(true).queue();
                        return;
                    }
                    Config.VERIFICATION_TIMEOUT.set((int) timeoutVal);
                    Config.SPEC.save();
                    event.reply("Verification timeout updated to: **" + timeoutVal + " seconds**").setEphemeral(true).queue();
                    break;
                case "cooldown":
                    long cooldownVal = event.getOption("value").getAsLong();
                    if (cooldownVal < 1 || cooldownVal > 300) {
                        event.reply("Cooldown must be between 1 and 300 seconds!").setEphemeral(true).queue();
                        return;
                    }
                    Config.MFA_COOLDOWN.set((int) cooldownVal);
                    Config.SPEC.save();
                    event.reply("MFA spam cooldown updated to: **" + cooldownVal + " seconds**").setEphemeral(true).queue();
                    break;
                case "maintenance":
                    // Sets maintenance mode directly from the boolean option instead of toggling
                    // it.
                    boolean maintenance = event.getOption("state").getAsBoolean();
                    Config.MAINTENANCE_MODE.set(maintenance);
                    Config.SPEC.save();
                    event.reply("Maintenance mode set to: **" + maintenance + "**").setEphemeral(true).queue();
                    break;
                case "ipban":
                    // The IP is stored as typed, only trimmed, and bans match exact strings. It
                    // therefore matches only if written the way cleanIp produces addresses,
                    // without a leading slash or port.
                    String ipToBan = event.getOption("ip").getAsString().trim();
                    IpBanManager.banIpGlobally(ipToBan);
                    event.reply("Successfully banned IP globally: `" + ipToBan + "` (Server will drop packets silently).")
                            .setEphemeral(true)
                            .queue();
                    break;
                case "ipunban":
                    String ipToUnban = event.getOption("ip").getAsString().trim();
                    // unbanIpGlobally returns no result, so this reply is the same whether or not
                    // the IP was on the list.
                    IpBanManager.unbanIpGlobally(ipToUnban);
                    event.reply("Successfully unbanned IP globally: `" + ipToUnban + "`")
                            .setEphemeral(true)
                            .queue();
                    break;
                case "iplist":
                    // getGlobalBannedIps returns a copy, so iterating it here cannot clash with
                    // concurrent bans.
                    List<String> globalList = IpBanManager.getGlobalBannedIps();
                    if (globalList.isEmpty()) {
                        event.reply("The global IP ban list is empty.").setEphemeral(true).queue();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Globally banned IP addresses:\n");
                        for (String ip : globalList) {
                            sb.append("- `").append(ip).append("`\n");
                        }
                        event.reply(sb.toString()).setEphemeral(true).queue();
                    }
                    break;
                case "trust":
                    User userToTrust = event.getOption("user").getAsUser();
                    String userIdToTrust = userToTrust.getId();
                    // The config value is read as List<? extends String>, so it is copied into a
                    // mutable list, extended, and written back whole with set().
                    List<String> trustedList = new ArrayList<>(Config.TRUSTED_DISCORD_USERS.get());
                    if (trustedList.contains(userIdToTrust)) {
                        event.reply("User " + userToTrust.getAsMention() + " is already trusted.").setEphemeral(true).queue();
                    } else {
                        trustedList.add(userIdToTrust);
                        Config.TRUSTED_DISCORD_USERS.set(trustedList);
                        Config.SPEC.save();
                        event.reply("User " + userToTrust.getAsMention() + " has been added to the trusted list.").setEphemeral(true).queue();
                    }
                    break;
                case "untrust":
                    User userToUntrust = event.getOption("user").getAsUser();
                    String userIdToUntrust = userToUntrust.getId();
                    List<String> remainingTrusted = new ArrayList<>(Config.TRUSTED_DISCORD_USERS.get());
                    // remove(Object) returns false when the ID is absent. In that case nothing is
                    // written back or saved.
                    if (remainingTrusted.remove(userIdToUntrust)) {
                        Config.TRUSTED_DISCORD_USERS.set(remainingTrusted);
                        Config.SPEC.save();
                        event.reply("User " + userToUntrust.getAsMention() + " has been removed from the trusted list.").setEphemeral(true).queue();
                    } else {
                        event.reply("User " + userToUntrust.getAsMention() + " is not in the trusted list.").setEphemeral(true).queue();
                    }
                    break;
                case "list":
                    List<? extends String> currentTrusted = Config.TRUSTED_DISCORD_USERS.get();
                    if (currentTrusted.isEmpty()) {
                        event.reply("The trusted list is empty.").setEphemeral(true).queue();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Trusted Discord users:\n");
                        for (String id : currentTrusted) {
                            // Wrapping each ID as <@id> makes Discord render it as a mention of
                            // that user.
                            sb.append("- <@").append(id).append(">\n");
                        }
                        event.reply(sb.toString()).setEphemeral(true).queue();
                    }
                    break;
                default:
                    event.reply("Unknown subcommand.").setEphemeral(true).queue();
                    break;
            }

        } else if (commandName.equals("register") || commandName.equals("unregister") || commandName.equals("register-list") || commandName.equals("unban-ip") || commandName.equals("banned-ips") || commandName.equals("kick-account")) {
            // The same access rule covers all six account commands below. When registration is
            // open to all, the trusted list is not consulted.
            boolean allowAll = Config.ALLOW_ALL_REGISTRATION.get();
            List<? extends String> trusted = Config.TRUSTED_DISCORD_USERS.get();

            // Example: with allowAll false and the caller missing from the trusted list, every
            // account command stops here.
            if (!allowAll && !trusted.contains(userId)) {
                event.reply("This action is restricted to trusted Discord users only!")
                        .setEphemeral(true)
                        .queue();
                return;
            }

            if (commandName.equals("register")) {
                String nickname = event.getOption("nickname").getAsString().trim();

                // Accepts 3 to 16 characters drawn from letters, digits and the symbols _ . * -
                // across the whole string. For example, "Steve_1" and "*Steve" pass, while "ab" or
                // "Ste ve" are refused.
                if (nickname.isEmpty() || !nickname.matches("^[a-zA-Z0-9_.*-]{3,16}$")) {
                    event.reply("Invalid Minecraft nickname! Nicknames must be 3-16 characters long and contain only letters, numbers, underscores, or valid Geyser prefixes (*, ., -).")
                            .setEphemeral(true)
                            .queue();
                    return;
                }

                List<String> currentNicknames = RegistrationManager.getUserNicknames(userId);
                int maxAllowed = Config.MAX_REGISTRATIONS.get();
                // Uses >= so a user already at the limit cannot add one more. With a maximum of 3
                // and three names stored, a fourth is refused before register is called.
                if (currentNicknames.size() >= maxAllowed) {
                    event.reply("You have reached your maximum limit of registered Minecraft accounts (" + maxAllowed + ")!")
                            .setEphemeral(true)
                            .queue();
                    return;
                }

                // A false result is reported to the user as the nickname being held by someone
                // else.
                boolean success = RegistrationManager.register(userId, nickname);
                if (success) {
                    event.reply("Successfully registered Minecraft account: **" + nickname + "**")
                            .setEphemeral(true)
                            .queue();
                } else {
                    event.reply("The nickname **" + nickname + "** is already registered by another user!")
                            .setEphemeral(true)
                            .queue();
                }
            } else if (commandName.equals("unregister")) {
                String nickname = event.getOption("nickname").getAsString().trim();
                // Removal is keyed by the caller's ID. A false result is reported as the caller
                // not owning that nickname.
                boolean success = RegistrationManager.unregister(userId, nickname);
                if (success) {
                    event.reply("Successfully unregistered Minecraft account: **" + nickname + "**")
                            .setEphemeral(true)
                            .queue();
                } else {
                    event.reply("You do not own a registered Minecraft account with the name: **" + nickname + "**")
                            .setEphemeral(true)
                            .queue();
                }
            } else if (commandName.equals("register-list")) {
                List<String> currentNicknames = RegistrationManager.getUserNicknames(userId);
                if (currentNicknames.isEmpty()) {
                    event.reply("You do not have any registered Minecraft accounts.")
                            .setEphemeral(true)
                            .queue();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Your registered Minecraft accounts:\n");
                    for (String nick : currentNicknames) {
                        sb.append("- **").append(nick).append("**\n");
                    }
                    event.reply(sb.toString()).setEphemeral(true).queue();
                }
            } else if (commandName.equals("unban-ip")) {
                String ip = event.getOption("ip").getAsString().trim();
                // This only touches the caller's personal list. Global bans are unaffected.
                boolean success = IpBanManager.unbanIpForUser(userId, ip);
                if (success) {
                    event.reply("Successfully unbanned IP address for your accounts: `" + ip + "`")
                            .setEphemeral(true)
                            .queue();
                } else {
                    event.reply("IP address `" + ip + "` is not in your personal ban list.")
                            .setEphemeral(true)
                            .queue();
                }
            } else if (commandName.equals("banned-ips")) {
                List<String> list = IpBanManager.getUserBannedIps(userId);
                if (list.isEmpty()) {
                    event.reply("Your personal IP ban list is empty.").setEphemeral(true).queue();
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Your personally banned IP addresses:\n");
                    for (String ip : list) {
                        sb.append("- `").append(ip).append("`\n");
                    }
                    event.reply(sb.toString()).setEphemeral(true).queue();
                }
            } else if (commandName.equals("kick-account")) {
                String nickname = event.getOption("nickname").getAsString().trim();
                // ban_ip is optional. An absent option counts as false, and the null check stops
                // getAsBoolean from being called on a missing option.
                boolean banIp = event.getOption("ban_ip") != null && event.getOption("ban_ip").getAsBoolean();

                String ownerId = RegistrationManager.getOwnerIdOfNickname(nickname);
                // Only the registered owner may kick. A nickname nobody registered gives the same
                // refusal as one owned by someone else.
                if (ownerId == null || !ownerId.equals(userId)) {
                    event.reply("You do not own the registered account: **" + nickname + "**").setEphemeral(true).queue();
                    return;
                }

                // getCurrentServer() returns null while no server is running, which is reported as
                // offline.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) {
                    ServerPlayer player = server.getPlayerList().getPlayerByName(nickname);
                    if (player != null) {
                        String ipAddress = IpBanManager.cleanIp(player.connection.getConnection().getRemoteAddress().toString());
                        // The ban and the disconnect are queued onto the server thread. The reply
                        // below is therefore sent before the kick has actually run.
                        server.execute(() -> {
                            if (banIp) {
                                IpBanManager.banIpForUser(userId, ipAddress);
                            }
                            player.connection.disconnect(Component.literal("Kicked via Discord by account owner."));
                        });
                        event.reply("Successfully kicked player **" + nickname + "**" + (banIp ? " and banned their IP (`" + ipAddress + "`)" : "") + ".")
                                .setEphemeral(true).queue();
                    } else {
                        event.reply("Player **" + nickname + "** is not currently online.").setEphemeral(true).queue();
                    }
                } else {
                    event.reply("The Minecraft server is currently offline.").setEphemeral(true).queue();
                }
            }
        }
    }

    public static String extractUserId(String input) {
        if (input == null) return null;
        // find() searches the whole string, so a mention inside other text also works. For
        // example, "hi <@42>" gives "42".
        Matcher matcher = Pattern.compile("<@!?(\\d+)>").matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // matches() requires the entire string to be digits, so "12a" returns null.
        if (input.matches("\\d+")) {
            return input;
        }
        return null;
    }
}
