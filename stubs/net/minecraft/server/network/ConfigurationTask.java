// Stand-in for Minecraft's ConfigurationTask.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public interface ConfigurationTask {
    void start(Consumer<CustomPacketPayload> sender);

    Type type();

    record Type(ResourceLocation id) {
    }
}
