// Stand-in for Minecraft's MinecraftServer.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public void executeBlocking(Runnable task) throws Exception {
        serverThread.submit(task).get();
    }

    public void halt() throws InterruptedException {
        serverThread.shutdown();
        serverThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
