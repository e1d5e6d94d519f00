// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListener {
    private final MinecraftServer server;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile owner) {
        super(connection, owner);
        this.server = server;
    }

    public void startConfiguration(List<ConfigurationTask> registered) {
        tasks.addAll(registered);
        startNextTask();
    }

    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (currentTask == null || !currentTask.type().equals(type)) {
            throw new IllegalStateException("Task " + type + " is not the current one");
        }
        currentTask = null;
        startNextTask();
    }

    private void startNextTask() {
        if (!connection.isConnected()) {
            return;
        }
        currentTask = tasks.poll();
        if (currentTask != null) {
            // Task payloads are dropped; Minecraft sends them to the client.
            currentTask.start(payload -> {});
        } else {
            // Joins at once; Minecraft first awaits the client's finish-configuration
            // acknowledgement.
            server.getPlayerList().placeNewPlayer(connection, getOwner());
        }
    }
}
