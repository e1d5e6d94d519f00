// Stand-in for Minecraft's Connection.
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import standin.StandInServer;

public class Connection {
    private final String playerName;
    private final SocketAddress remoteAddress;
    private boolean connected = true;

    public Connection(String playerName, SocketAddress remoteAddress) {
        this.playerName = playerName;
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    // Closes the link without sending the client the reason.
    public void disconnect(Component reason) {
        close(playerName + " was dropped");
    }

    // Closes the link and prints what happened; a closed link stays closed and prints nothing more.
    public synchronized void close(String event) {
        if (connected) {
            connected = false;
            StandInServer.print(event);
        }
    }
}
