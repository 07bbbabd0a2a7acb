// Stand-in for the game (Minecraft 1.20.1, intermediary names): the session (player name and uuid).
package net.minecraft;

public class class_320 {
    private final String username;
    private final String uuid;

    public class_320(String username, String uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public String method_1676() {
        return username;
    }

    public String method_1673() {
        return uuid;
    }
}
