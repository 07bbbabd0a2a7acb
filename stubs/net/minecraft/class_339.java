// Stand-in for the game (Minecraft 1.20.1, intermediary names): a widget with a label that can be active or not.
package net.minecraft;

public abstract class class_339 {
    private final class_2561 message;
    private boolean focused;
    public boolean field_22763 = true;

    protected class_339(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }

    /** Draws nothing; the start lists buttons separately. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
