/*
 * A NeoForge configuration-phase task that holds a connecting player's login while Discord
 * verification is pending. Running it sends nothing to the client. It hands itself to
 * VerificationManager under the player's username, which keeps the listener and IP address
 * available to whatever handles that pending entry.
 */
package calvatia.mcdsp;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

public record DiscordVerificationTask(ServerConfigurationPacketListenerImpl listener, String username, String ipAddress) implements ICustomConfigurationTask {
    /**
     * The task type is identified as mcdsp:verification.
     */
    public static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type(ResourceLocation.fromNamespaceAndPath("mcdsp", "verification"));

    @Override
    public void run(Consumer<CustomPacketPayload> sender) {
        // The sender is not used: the task only registers itself as pending, keyed by username.
        VerificationManager.addPending(username, this);
    }

    @Override
    public ConfigurationTask.Type type() {
        return TYPE;
    }
}
