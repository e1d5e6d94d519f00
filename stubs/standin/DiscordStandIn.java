// Stand-in for Discord on 127.0.0.1: the REST calls that JDA makes, and a websocket gateway that the bot logs
// in to and that delivers the interactions typed at the console. It keeps the channels and messages it is sent,
// and prints every reply, DM and message edit of the bot.
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {
    private static final DataObject BOT = DataObject.empty().put("id", "1").put("username", "mcdsp").put("bot", true);

    private final AtomicLong ids = new AtomicLong(100);
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>(); // user ID -> channel ID
    private final List<DataObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, DataObject> interactions = new ConcurrentHashMap<>();
    private volatile DataArray commands = DataArray.empty();
    private final HttpServer http;
    private final WebSocketServer gateway;

    // The ports of stubs/mcdsp-common.toml.
    public DiscordStandIn() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        http.createContext("/api/v10/", this::handle);
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        gateway = new WebSocketServer(new InetSocketAddress("127.0.0.1", 18081)) {
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":40000}}");
            }

            public void onMessage(WebSocket socket, String text) {
                int op = DataObject.fromJson(text).getInt("op");
                // Answers only heartbeat (1) and identify (2); Discord also handles other opcodes
                // such as resume, and closes sockets whose heartbeats stop.
                if (op == 1) {
                    socket.send("{\"op\":11}");
                } else if (op == 2) {
                    // No token is checked; Discord closes the socket with code 4004 on a bad one.
                    socket.send(dispatch("READY", DataObject.empty().put("v", 10).put("user", BOT).put("session_id", "session")
                            .put("guilds", DataArray.empty()).put("private_channels", DataArray.empty())));
                    StandInServer.print("[Discord] the bot logged in");
                }
            }

            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                StandInServer.print("[Discord] the bot left the gateway");
            }

            public void onError(WebSocket socket, Exception e) {
                started.countDown(); // Java-WebSocket logs the error
            }

            public void onStart() {
                started.countDown();
            }
        };
        gateway.setReuseAddr(true);
        gateway.start();
        started.await();
    }

    public void stop() throws Exception {
        gateway.stop();
        http.stop(0);
    }

    private String dispatch(String type, DataObject data) {
        return DataObject.empty().put("op", 0).put("t", type).put("s", ids.incrementAndGet()).put("d", data).toString();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes());
        // No Authorization header is checked, unlike Discord, which answers 401 without a valid
        // one.
        Object answer = switch (exchange.getRequestMethod() + " " + path[3] + " " + path.length) {
            case "GET users 5" -> path[4].equals("@me") ? BOT : user(path[4]);
            // The DM channel carries only its id; Discord returns the whole channel object.
            case "POST users 6" -> DataObject.empty().put("id", channel(DataObject.fromJson(body).getString("recipient_id")));
            // Any channel id is accepted, where Discord answers 404 for an unknown channel.
            case "POST channels 6" -> send(path[4], DataObject.fromJson(body));
            case "PUT applications 6" -> registerCommands(DataArray.fromJson(body));
            case "POST interactions 7" -> callback(interactions.get(path[4]), DataObject.fromJson(body));
            default -> null;
        };
        byte[] out = (answer != null ? answer : "{\"code\":0,\"message\":\"Not found\"}").toString().getBytes();
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private DataObject user(String id) {
        return DataObject.empty().put("id", id).put("username", "user" + id);
    }

    private String channel(String userId) {
        return dmChannels.computeIfAbsent(userId, key -> "" + ids.incrementAndGet());
    }

    private DataArray registerCommands(DataArray sent) {
        // Only an id is added; Discord also returns fields such as application_id and version.
        objects(sent).forEach(command -> command.put("id", "" + ids.incrementAndGet()));
        commands = sent;
        StandInServer.print("[Discord] commands registered: " + objects(sent).map(c -> c.getString("name")).toList());
        return sent;
    }

    private DataObject send(String channelId, DataObject message) {
        long id = ids.incrementAndGet();
        messages.add(message.put("id", "" + id).put("channel_id", channelId).put("type", 0).put("author", BOT)
                .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty()));
        dmChannels.forEach((user, channel) -> {
            if (channel.equals(channelId)) {
                StandInServer.print("[Discord] DM " + id + " to " + user + ": " + describe(message));
            }
        });
        return message;
    }

    // Type 4 is a reply; type 7 edits the message whose button was clicked.
    private DataObject callback(DataObject interaction, DataObject callback) {
        String to = " to " + interaction.getObject("user").getString("id") + ": ";
        DataObject data = callback.getObject("data");
        if (callback.getInt("type") == 7) {
            DataObject message = interaction.getObject("message"); // the stored message itself
            message.put("embeds", data.getArray("embeds")).put("components", data.getArray("components"));
            StandInServer.print("[Discord] edit of DM " + message.getString("id") + to + describe(data));
        } else {
            StandInServer.print("[Discord] reply" + to + describe(data));
        }
        // Answers 200 with an empty object; Discord answers 204 with no body.
        return DataObject.empty();
    }

    private static Stream<DataObject> objects(DataArray array) {
        return array.stream(DataArray::getObject);
    }

    private static Stream<DataObject> objects(DataObject object, String key) {
        return object.optArray(key).map(DiscordStandIn::objects).orElse(Stream.empty());
    }

    // The text, the embeds with their fields, and the button ids of a message; marks each embed rich.
    private static String describe(DataObject message) {
        StringBuilder text = new StringBuilder(message.getString("content", ""));
        objects(message, "embeds").forEach(embed -> {
            text.append("[").append(embed.put("type", "rich").getString("title", "")).append("]");
            objects(embed, "fields").forEach(field -> text.append(" ").append(field.getString("name")).append(": ").append(field.getString("value")).append(";"));
        });
        objects(message, "components").flatMap(row -> objects(row, "components"))
                .forEach(button -> text.append(" [button ").append(button.getString("custom_id")).append("]"));
        return text.toString();
    }

    private static DataObject named(DataArray array, String name) {
        return objects(array).filter(o -> o.getString("name").equals(name)).findFirst().orElseThrow();
    }

    // A "discord" console line; the README gives its forms.
    public void command(String[] words) {
        String userId = words[1];
        String channelId = channel(userId);
        String id = "" + ids.incrementAndGet();
        DataObject interaction = DataObject.empty().put("id", id).put("token", "token" + id).put("channel_id", channelId)
                .put("channel", DataObject.empty().put("id", channelId).put("type", 1).put("recipients", DataArray.empty().add(BOT)))
                .put("user", user(userId)).put("context", 1).put("authorizing_integration_owners", DataObject.empty());
        if (words[2].equals("click")) {
            String button = " [button " + words[3] + "]";
            DataObject message = messages.stream().filter(m -> m.getString("channel_id").equals(channelId) && describe(m).contains(button))
                    .reduce((earlier, later) -> later).orElse(null);
            if (message == null) {
                StandInServer.print("[Discord] no message to " + userId + " has the button " + words[3]);
                return;
            }
            interaction.put("type", 3).put("message", message).put("data", DataObject.empty().put("custom_id", words[3]).put("component_type", 2));
        } else {
            DataObject command = named(commands, words[2].substring(1));
            DataArray options = DataArray.empty();
            DataArray target = options;
            DataArray definitions = command.optArray("options").orElse(DataArray.empty());
            DataObject resolvedUsers = DataObject.empty();
            for (int i = 3; i < words.length; i++) {
                String[] option = words[i].split(":", 2);
                DataObject definition = named(definitions, option[0]);
                int type = definition.getInt("type");
                DataObject sent = DataObject.empty().put("name", option[0]).put("type", type);
                target.add(sent);
                if (type == 1) { // a subcommand: the options after it are its own
                    sent.put("options", target = DataArray.empty());
                    definitions = definition.optArray("options").orElse(DataArray.empty());
                } else {
                    // Other types go as strings, so a number option (type 10) arrives as text,
                    // unlike Discord.
                    sent.put("value", type == 4 ? Long.parseLong(option[1]) : type == 5 ? Boolean.parseBoolean(option[1]) : option[1]);
                    if (type == 6) {
                        resolvedUsers.put(option[1], user(option[1]));
                    }
                }
            }
            interaction.put("type", 2).put("data", DataObject.empty().put("id", command.getString("id")).put("name", command.getString("name"))
                    .put("type", 1).put("options", options).put("resolved", DataObject.empty().put("users", resolvedUsers)));
        }
        // No deadline applies; Discord wants a callback within three seconds and ends the token
        // after fifteen minutes.
        interactions.put(id, interaction);
        gateway.broadcast(dispatch("INTERACTION_CREATE", interaction));
    }
}
