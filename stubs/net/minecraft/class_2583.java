// Stand-in for the game (Minecraft 1.20.1, intermediary names): the text style (click and hover events only).
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_2558 clickEvent, class_2568 hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(clickEvent, hoverEvent);
    }

    public class_2558 method_10970() {
        return clickEvent;
    }
}
