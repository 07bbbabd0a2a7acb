// Stand-in for the game (Minecraft 1.20.1, intermediary names): the click event of a text.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    public String method_10844() {
        return value;
    }

    public enum class_2559 {
        field_21462
    }
}
