// Stand-in for the game (Minecraft 1.20.1, intermediary names): the keyboard, here only an in-memory clipboard.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        clipboard = text;
    }
}
