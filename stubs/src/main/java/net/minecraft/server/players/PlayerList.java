// Stand-in for Minecraft's PlayerList (the host is not served): the console stands for every player.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;

public class PlayerList {

    /** Shows {@code message} as the players would see it, colours and italic as ANSI codes. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.toAnsi());
    }
}
