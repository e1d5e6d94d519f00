package calvatia.mcdsp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

// Drives mcdsp through the stand-ins as their console does; 1001 is the moderator, 40-47 are trusted users.
class McdspTest {
    static final String MOD = "discord 1001 /mcdsp ";
    static final Path CONFIG = Path.of("config/mcdsp-common.toml");
    static final Path BANS = Path.of("config/mcdsp-ip-bans.json");
    static final Path REGISTRATIONS = Path.of("config/mcdsp-registrations.json");
    static StandInServer server;
    static int from;

    @BeforeAll
    static void startLoadsConfigLogsBotInAndRegistersCommands() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(BANS);
        Files.deleteIfExists(REGISTRATIONS);
        Files.writeString(CONFIG, Files.readString(Path.of("../../stubs/mcdsp-common.toml"))
                + "trustedDiscordUsers = [\"40\", \"41\", \"42\", \"43\", \"44\", \"45\", \"46\", \"47\"]\n");
        server = new StandInServer();
        expect("the bot logged in", "commands registered: [mcdsp, register, unregister, register-list, unban-ip, banned-ips, kick-account]");
        saved("maintenanceMode = false");
    }

    @AfterAll
    static void stopShutsBotThenBans() throws Exception {
        server.stop();
        assertTrue(StandInServer.OUTPUT.contains("[Discord] the bot left the gateway"));
        assertThrows(RejectedExecutionException.class, () -> IpBanManager.banIpGlobally("10.0.0.0"));
    }

    static String run(String line, String... texts) throws Exception {
        from = StandInServer.OUTPUT.size();
        server.command(line);
        return expect(texts);
    }

    // Waits up to ten seconds for each text in a line printed since the last run.
    static String expect(String... texts) throws Exception {
        String found = null;
        for (String text : texts) {
            found = null;
            for (int i = 0; found == null && i < 100; i++, Thread.sleep(100)) {
                found = StandInServer.OUTPUT.subList(from, StandInServer.OUTPUT.size()).stream()
                        .filter(printed -> printed.contains(text)).findFirst().orElse(null);
            }
            assertNotNull(found, text);
        }
        return found;
    }

    static void saved(String setting) throws Exception {
        assertTrue(Files.readString(CONFIG).contains(setting + "\n"), setting);
    }

    // Registers the nickname for the user and joins it: its owner gets the DM.
    static void asked(String user, String nickname, String ip) throws Exception {
        run("discord " + user + " /register nickname:" + nickname, "Successfully registered");
        run("join " + nickname + " " + ip, "DM");
    }

    @Test
    void toggle() throws Exception {
        run(MOD + "toggle", "All registrations allowed set to: **true**");
        saved("allowAllRegistration = true");
        run(MOD + "toggle", "**false**");
    }

    @Test
    void limitTimeoutAndCooldownAreSavedAndBounded() throws Exception {
        run(MOD + "limit value:100", "Maximum registrations per user updated to: **100**");
        run(MOD + "timeout value:300", "Verification timeout updated to: **300 seconds**");
        run(MOD + "cooldown value:300", "MFA spam cooldown updated to: **300 seconds**");
        for (String refused : new String[] {"limit value:0", "limit value:101", "timeout value:4", "timeout value:301", "cooldown value:0", "cooldown value:301"}) {
            run(MOD + refused, "must be between");
        }
        saved("maxRegistrations = 100\nverificationTimeout = 300\nmfaCooldown = 300");
    }

    @Test
    void maintenanceRefusesLogins() throws Exception {
        run(MOD + "maintenance state:true", "Maintenance mode set to: **true**");
        saved("maintenanceMode = true");
        run("join Anyone 10.0.0.1", "Anyone was disconnected: The server is under maintenance");
        run(MOD + "maintenance state:false", "**false**");
    }

    @Test
    void globalIpBansDropListAndLift() throws Exception {
        run(MOD + "ipban ip:10.0.0.2", "Successfully banned IP globally: `10.0.0.2`");
        run(MOD + "ipban ip:10.0.0.3", "`10.0.0.3`");
        run(MOD + "iplist", "- `10.0.0.2`\n- `10.0.0.3`");
        run("join Dropped 10.0.0.2", "Dropped was dropped");
        run(MOD + "ipunban ip:10.0.0.2", "Successfully unbanned IP globally: `10.0.0.2`");
        run("join Dropped 10.0.0.2", "Dropped was disconnected: This nickname is not registered. Register it with /register");
    }

    @Test
    void trustUntrustAndList() throws Exception {
        run(MOD + "trust user:77", "User <@77> has been added to the trusted list.");
        run(MOD + "list", "- <@47>\n- <@77>");
        saved("\"47\", \"77\"]");
        run(MOD + "untrust user:77", "User <@77> has been removed");
    }

    @Test
    void onlyModeratorsAndTrustedUsersRunCommands() throws Exception {
        run("discord 9 /mcdsp toggle", "reply to 9: You do not have permission");
        run("discord 9 /register nickname:Nobody", "reply to 9: This action is restricted to trusted Discord users");
    }

    @Test
    void registerChecksNameLimitAndOwner() throws Exception {
        run(MOD + "limit value:2", "**2**");
        run("discord 40 /register nickname:ab", "reply to 40: Invalid Minecraft nickname!");
        run("discord 40 /register nickname:.Reg_a-1*", "to 40: Successfully registered Minecraft account: **.Reg_a-1***");
        run("discord 41 /register nickname:.reg_A-1*", "to 41: The nickname **.reg_A-1*** is already registered");
        run("discord 40 /register nickname:Reg_b", "Successfully registered");
        run("discord 40 /register nickname:Reg_c", "to 40: You have reached your maximum limit of registered Minecraft accounts (2)");
        run(MOD + "limit value:100", "**100**");
    }

    @Test
    void unregisterAndRegisterList() throws Exception {
        run("discord 41 /register nickname:Listed", "Successfully registered");
        run("discord 41 /register nickname:Gone", "Successfully registered");
        run("discord 41 /unregister nickname:Gone", "Successfully unregistered Minecraft account: **Gone**");
        assertTrue(run("discord 41 /register-list", "Your registered Minecraft accounts:\n- **Listed**").endsWith("**Listed**"));
    }

    @Test
    void ownIpBansListAndLift() throws Exception {
        IpBanManager.banIpForUser("42", "10.0.0.4");
        IpBanManager.banIpForUser("42", "10.0.0.5");
        run("discord 42 /banned-ips", "reply to 42: Your personally banned IP addresses:\n- `10.0.0.4`\n- `10.0.0.5`");
        run("discord 42 /unban-ip ip:10.0.0.4", "unbanned IP address for your accounts: `10.0.0.4`");
    }

    @Test
    void allowLetsThePlayerInUnlessItLeft() throws Exception {
        asked("43", "Allowed", "10.0.0.6");
        expect("to 43: [Minecraft login request] Player: Allowed; IP: 10.0.0.6; Status: 🟡 Waiting for your answer; "
                + "[button allow_login_Allowed] [button deny_login_Allowed] [button ban_ip_Allowed]");
        run("discord 43 click allow_login_Allowed", "Allowed joined the game", "Status: 🟢 Connection Allowed;");
        run("list", "Players online: [Allowed]");
        asked("43", "Leaver", "10.0.0.7");
        run("leave Leaver", "Leaver left");
        run("discord 43 click allow_login_Leaver", "Status: 🔴 Player Disconnected before response;");
    }

    @Test
    void denyDisconnects() throws Exception {
        asked("44", "Denied", "10.0.0.8");
        run("discord 44 click deny_login_Denied", "Denied was disconnected: Connection request denied by the account owner", "Status: ❌ Connection Denied;");
    }

    @Test
    void banIpDisconnectsAndRefusesThatIpLater() throws Exception {
        asked("45", "Banned", "10.0.0.9");
        run("discord 45 click ban_ip_Banned", "Banned was disconnected: Connection request denied and IP banned", "Status: ❌ Connection Denied (IP Banned);");
        run("join Banned 10.0.0.9", "Banned was disconnected: Your IP address is banned by the owner");
    }

    @Test
    void secondRequestWithinCooldownIsRefusedWithoutDm() throws Exception {
        asked("46", "Twice", "10.0.0.10");
        run("join Twice 10.0.0.10", "Twice was disconnected: A login request for this account was sent recently");
        assertEquals(1, StandInServer.OUTPUT.stream().filter(line -> line.contains("Player: Twice;")).count());
    }

    @Test
    void unansweredRequestTimesOutAndLateClickExpires() throws Exception {
        run(MOD + "timeout value:5", "**5 seconds**");
        asked("47", "Slow", "10.0.0.11");
        expect("Slow was disconnected: You did not get approved");
        run("discord 47 click allow_login_Slow", "to 47: [Minecraft login request] Player: Slow; IP: Unknown; Status: ⏰ Session expired;");
        run(MOD + "timeout value:300", "**300 seconds**");
    }

    @Test
    void kickAccountKicksAndBansOwnPlayer() throws Exception {
        asked("47", "Kicked", "10.0.0.12");
        run("discord 47 click allow_login_Kicked", "Kicked joined the game");
        run("discord 47 /kick-account nickname:Kicked ban_ip:true", "Kicked was disconnected: Kicked via Discord",
                "kicked player **Kicked** and banned their IP (`10.0.0.12`)");
        assertTrue(IpBanManager.isUserBanned("47", "10.0.0.12"));
    }

    @Test
    void bansAndRegistrationsReadBackAfterReload() throws Exception {
        run(MOD + "ipban ip:10.0.0.13", "`10.0.0.13`");
        run("discord 43 /register nickname:Saved", "Successfully registered");
        for (int i = 0; i < 50 && !(Files.exists(BANS) && Files.readString(BANS).contains("10.0.0.13")); i++) {
            Thread.sleep(100);
        }
        Files.writeString(BANS, Files.readString(BANS).replace("10.0.0.13", "10.0.0.14"));
        Files.writeString(REGISTRATIONS, Files.readString(REGISTRATIONS).replace("Saved", "Loaded"));
        IpBanManager.load();
        RegistrationManager.load();
        assertTrue(IpBanManager.isGloballyBanned("10.0.0.14") && !IpBanManager.isGloballyBanned("10.0.0.13"));
        assertEquals("43", RegistrationManager.getOwnerIdOfNickname("Loaded"));
        assertNull(RegistrationManager.getOwnerIdOfNickname("Saved"));
        Files.writeString(BANS, "{");
        Files.writeString(REGISTRATIONS, "{");
        IpBanManager.load();
        RegistrationManager.load();
        assertFalse(Files.exists(BANS) || Files.exists(REGISTRATIONS));
        assertEquals("{{", Files.readString(Path.of(BANS + ".broken")) + Files.readString(Path.of(REGISTRATIONS + ".broken")));
    }

    @Test
    void cleanIpAndExtractUserId() {
        assertEquals("127.0.0.1", IpBanManager.cleanIp("/127.0.0.1:25565"));
        assertEquals("::1", IpBanManager.cleanIp("/[::1]:25565"));
        assertEquals("fe80::1", IpBanManager.cleanIp("fe80::1"));
        assertEquals("123", DiscordListener.extractUserId("<@123>"));
        assertEquals("123", DiscordListener.extractUserId("<@!123>"));
        assertEquals("123", DiscordListener.extractUserId("123"));
        assertNull(DiscordListener.extractUserId("@abc"));
    }
}
