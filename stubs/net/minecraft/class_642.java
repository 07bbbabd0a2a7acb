// Stand-in for the game (Minecraft 1.20.1, intermediary names): a server list entry.
package net.minecraft;

public class class_642 {
    final String name;

    /**
     * The address and local flag are dropped; the game keeps both.
     */
    public class_642(String name, String address, boolean local) {
        this.name = name;
    }
}
