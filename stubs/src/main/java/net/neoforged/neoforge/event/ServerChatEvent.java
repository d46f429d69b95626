// Stand-in for NeoForge's ServerChatEvent (the loader is not served): a player's chat line.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class ServerChatEvent extends Event {

    private final String username;
    private final String rawText;

    public ServerChatEvent(String username, String rawText) {
        this.username = username;
        this.rawText = rawText;
    }

    public String getUsername() {
        return username;
    }

    public String getRawText() {
        return rawText;
    }
}
