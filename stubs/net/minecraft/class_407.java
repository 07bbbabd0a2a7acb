// Stand-in for the game (Minecraft 1.20.1, intermediary names): the dialog that asks before opening a link.
package net.minecraft;

import java.util.function.Consumer;

public class class_407 extends class_437 {
    private final Consumer<Boolean> callback;
    private final String link;
    private final class_2561 noText;

    /**
     * linkTrusted is ignored; the game warns when it is false.
     */
    public class_407(Consumer<Boolean> callback, class_2561 title, String link, class_2561 noText, boolean linkTrusted) {
        super(title);
        this.callback = callback;
        this.link = link;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        // The game also offers a copy-link button; this one has none.
        method_37063(class_4185.method_46430(class_2561.method_43470("Open"), b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF);
        String[] lines = link.split("\n");
        for (int i = 0; i < lines.length; i++) context.method_25300(field_22793, lines[i], field_22789 / 2, 40 + i * 10, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
