// Stand-in for the game (Minecraft 1.20.1, intermediary names): the integrated server of a world that is not opened to LAN.
package net.minecraft.server;

public class MinecraftServer {
    public boolean method_3816() {
        return false;
    }

    public int method_3756() {
        return -1;
    }
}
