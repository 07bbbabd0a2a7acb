// Stand-in for the game (Minecraft 1.20.1, intermediary names): the server-side player.
package net.minecraft;

import java.util.UUID;

public class class_3222 {
    private final class_2561 name;
    private final UUID uuid;

    public class_3222(String name, UUID uuid) {
        this.name = class_2561.method_43470(name);
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return name;
    }
}
