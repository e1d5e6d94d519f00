// Stand-in for Minecraft's ServerConfigurationPacketListener, the type NeoForge's events hand out.
package net.minecraft.network.protocol.configuration;

public interface ServerConfigurationPacketListener {
}
