// Stand-in for Minecraft's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;

/**
 * Handles no game packets, unlike Minecraft's listener.
 */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerGamePacketListenerImpl(Connection connection, GameProfile owner) {
        super(connection, owner);
    }
}
