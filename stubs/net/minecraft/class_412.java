// Stand-in for the game (Minecraft 1.20.1, intermediary names): the connect screen. There is no game to join: it opens a TCP connection and reports the result.
package net.minecraft;

import java.net.InetSocketAddress;
import java.net.Socket;

public class class_412 {
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay) {
        String target = info.name + " (" + address.host + ":" + address.port + ")";
        try (Socket socket = new Socket()) {
            // This blocks up to 3 s; the game connects on another thread.
            socket.connect(new InetSocketAddress(address.host, address.port), 3000);
            System.out.println("[connect] Connected to " + target);
        } catch (Exception e) {
            System.out.println("[connect] Failed to connect to " + target + ": " + e.getMessage());
        }
    }
}
