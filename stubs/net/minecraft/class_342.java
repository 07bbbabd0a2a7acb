// Stand-in for the game (Minecraft 1.20.1, intermediary names): a text field; it draws its text.
package net.minecraft;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private final int x;
    private final int y;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(message);
        this.textRenderer = textRenderer;
        this.x = x;
        this.y = y;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        // Unlike the game, no text predicate, cursor move or change listener is applied here.
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(textRenderer, text, x + 4, y + 6, 0xE0E0E0, true);
    }
}
