// Stand-in for Minecraft's ServerConfigurationPacketListener.
package net.minecraft.network.protocol.configuration;

public interface ServerConfigurationPacketListener {
}
