package calvatia.mcdsp;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> BOT_TOKEN = BUILDER
            .comment("Token of the Discord bot. Left blank, no bot starts.")
            .define("botToken", "");

    public static final ModConfigSpec.ConfigValue<String> DISCORD_API_URL = BUILDER
            .comment("Base address of Discord's REST API.")
            .define("discordApiUrl", "https://discord.com/api/v10/");

    public static final ModConfigSpec.ConfigValue<String> DISCORD_GATEWAY_URL = BUILDER
            .comment("Address of Discord's gateway.")
            .define("discordGatewayUrl", "wss://gateway.discord.gg/");

    public static final ModConfigSpec.ConfigValue<List<? extends String>> MODERATOR_DISCORD_IDS = BUILDER
            .comment("Discord user IDs allowed to run /mcdsp.")
            .defineListAllowEmpty("moderatorDiscordIds", List.of(), id -> id instanceof String);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRUSTED_DISCORD_USERS = BUILDER
            .comment("Discord user IDs allowed to register nicknames while allowAllRegistration is off.")
            .defineListAllowEmpty("trustedDiscordUsers", List.of(), id -> id instanceof String);

    public static final ModConfigSpec.BooleanValue ALLOW_ALL_REGISTRATION = BUILDER
            .comment("Lets every Discord user register nicknames.")
            .define("allowAllRegistration", false);

    public static final ModConfigSpec.IntValue MAX_REGISTRATIONS = BUILDER
            .comment("Nicknames one Discord user may register.")
            .defineInRange("maxRegistrations", 3, 1, 100);

    public static final ModConfigSpec.IntValue VERIFICATION_TIMEOUT = BUILDER
            .comment("Seconds the owner has to answer a login request.")
            .defineInRange("verificationTimeout", 60, 5, 300);

    public static final ModConfigSpec.IntValue MFA_COOLDOWN = BUILDER
            .comment("Seconds before the same nickname may ask to log in again.")
            .defineInRange("mfaCooldown", 30, 1, 300);

    public static final ModConfigSpec.BooleanValue MAINTENANCE_MODE = BUILDER
            .comment("Refuses every login while on.")
            .define("maintenanceMode", false);

    public static final ModConfigSpec SPEC = BUILDER.build();
}
