// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(Connection connection, GameProfile profile) {
        this.connection = new ServerGamePacketListenerImpl(connection, profile);
    }

    public GameProfile getGameProfile() {
        return connection.getOwner();
    }
}
