// Stand-in for the game (Minecraft 1.20.1, intermediary names): the title screen.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442(class_2561 title) {
        super(title);
    }

    @Override
    protected void method_25426() {
        // Only Multiplayer exists here; the game's title screen has several more buttons.
        method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), b -> field_22787.method_1507(new class_500(this)))
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(field_22793, "Minecraft 1.20.1/Fabric (Modded)", 2, field_22790 - 10, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
