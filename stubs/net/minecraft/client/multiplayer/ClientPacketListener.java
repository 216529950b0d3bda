/* Stand-in for the game: the connection to the game's server; a chat command is printed as sent. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    /** Host side: every command sent, without the leading slash. */
    public final List<String> gesendet = new ArrayList<>();

    public void sendCommand(String command) {
        gesendet.add(command);
        System.out.println("[Chat gesendet] /" + command);
    }
}
