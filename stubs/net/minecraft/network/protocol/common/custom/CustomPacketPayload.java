// Stand-in for Minecraft's CustomPacketPayload: a payload a configuration task may send.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
