// Stand-in for Minecraft's ServerCommonPacketListenerImpl.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public abstract class ServerCommonPacketListenerImpl {
    protected final Connection connection;
    private final GameProfile owner;

    protected ServerCommonPacketListenerImpl(Connection connection, GameProfile owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public GameProfile getOwner() {
        return owner;
    }

    public Connection getConnection() {
        return connection;
    }

    // Tells the client why and closes the link.
    public void disconnect(Component reason) {
        connection.close(owner.getName() + " was disconnected: " + reason.getString());
    }
}
