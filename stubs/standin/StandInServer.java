// Stand-in for a Minecraft server with NeoForge: it loads mcdsp as NeoForge would, fires the server's start and
// stop events, and lets players connect through their configuration tasks. Its console is standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import calvatia.mcdsp.Main;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class StandInServer {
    // Every line printed, in order.
    public static final List<String> OUTPUT = new CopyOnWriteArrayList<>();

    /**
     * Only the configuration-task event is posted on this bus; NeoForge also posts loading events
     * such as FMLCommonSetupEvent.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final DiscordStandIn discord = new DiscordStandIn();

    public static void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    public StandInServer() throws Exception {
        new Main(modBus, new ModContainer(Main.class.getAnnotation(Mod.class).value()));
        // Only starting and stopping are fired; NeoForge also fires about-to-start, started and
        // stopped events.
        server.executeBlocking(() -> ServerLifecycleHooks.handleServerStarting(server));
        print("Server started");
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            standIn.command(line.trim());
        }
        standIn.stop();
        System.exit(0);
    }

    // Runs one console line on the server thread, after the lines before it.
    public void command(String line) {
        server.execute(() -> run(line));
    }

    private void run(String line) {
        String[] words = line.split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2]);
                case "leave" -> connections.get(words[1]).close(words[1] + " left");
                case "list" -> print("Players online: " + server.getPlayerList().getPlayers().stream()
                        .map(player -> player.getGameProfile().getName()).toList());
                case "discord" -> discord.command(words);
                default -> print("Unknown command: " + line);
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
    }

    private void join(String name, String ip) {
        Connection connection = new Connection(name, new InetSocketAddress(ip, 50000));
        connections.put(name, connection);
        print(name + " is connecting from " + ip);
        ServerConfigurationPacketListenerImpl listener = new ServerConfigurationPacketListenerImpl(server, connection, new GameProfile(name));
        listener.startConfiguration(modBus.post(new RegisterConfigurationTasksEvent(listener)).getConfigurationTasks());
    }

    public void stop() throws Exception {
        server.executeBlocking(() -> ServerLifecycleHooks.handleServerStopping(server));
        server.halt();
        discord.stop();
        print("Server stopped");
    }
}
