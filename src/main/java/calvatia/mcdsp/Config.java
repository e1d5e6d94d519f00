package calvatia.mcdsp;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

// The settings of config/mcdsp-common.toml; the README says what each one does.
public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.ConfigValue<String> BOT_TOKEN = BUILDER.define("botToken", "");
    public static final ModConfigSpec.ConfigValue<String> DISCORD_API_URL = BUILDER.define("discordApiUrl", "https://discord.com/api/v10/");
    public static final ModConfigSpec.ConfigValue<String> DISCORD_GATEWAY_URL = BUILDER.define("discordGatewayUrl", "wss://gateway.discord.gg/");
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MODERATOR_DISCORD_IDS = BUILDER
            .defineListAllowEmpty("moderatorDiscordIds", List.of(), id -> id instanceof String);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRUSTED_DISCORD_USERS = BUILDER
            .defineListAllowEmpty("trustedDiscordUsers", List.of(), id -> id instanceof String);
    public static final ModConfigSpec.BooleanValue ALLOW_ALL_REGISTRATION = BUILDER.define("allowAllRegistration", false);
    public static final ModConfigSpec.IntValue MAX_REGISTRATIONS = BUILDER.defineInRange("maxRegistrations", 3, 1, 100);
    public static final ModConfigSpec.IntValue VERIFICATION_TIMEOUT = BUILDER.defineInRange("verificationTimeout", 60, 5, 300);
    public static final ModConfigSpec.IntValue MFA_COOLDOWN = BUILDER.defineInRange("mfaCooldown", 30, 1, 300);
    public static final ModConfigSpec.BooleanValue MAINTENANCE_MODE = BUILDER.define("maintenanceMode", false);

    public static final ModConfigSpec SPEC = BUILDER.build();
}
