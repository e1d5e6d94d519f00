// Stand-in for NeoForge's ServerStoppingEvent, fired on NeoForge.EVENT_BUS as the server stops.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
