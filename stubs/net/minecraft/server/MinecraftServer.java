// Stand-in for the game (Minecraft 1.20.1, intermediary names): the integrated server of a singleplayer
// world. Opening it to LAN records the port; no game is served on it.
package net.minecraft.server;

import net.minecraft.class_1934;

public class MinecraftServer {
    private int lanPort = -1;

    public boolean method_3816() {
        return false;
    }

    public boolean method_3860() {
        return lanPort > -1;
    }

    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        lanPort = port;
        return true;
    }

    public int method_3756() {
        return lanPort;
    }
}
