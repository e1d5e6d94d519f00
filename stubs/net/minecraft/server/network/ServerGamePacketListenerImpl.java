// Stand-in for Minecraft's ServerGamePacketListenerImpl: the link of a player in the world.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerGamePacketListenerImpl(Connection connection, GameProfile owner) {
        super(connection, owner);
    }
}
