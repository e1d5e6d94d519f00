// Stand-in for Minecraft's PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInServer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public void placeNewPlayer(Connection connection, GameProfile profile) {
        players.add(new ServerPlayer(connection, profile));
        StandInServer.print(profile.getName() + " joined the game");
    }

    public List<ServerPlayer> getPlayers() {
        // Prunes disconnected players on read; Minecraft removes each player when its connection
        // closes.
        players.removeIf(player -> !player.connection.getConnection().isConnected());
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return getPlayers().stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
