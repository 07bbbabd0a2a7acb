// Stand-in for the game (Minecraft 1.20.1, intermediary names): the client player; its chat is printed to standard output.
package net.minecraft;

public class class_746 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) {
        this.field_3944 = networkHandler;
    }

    /**
     * Ignores overlay, which in the game targets the action bar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        class_2558 click = message.method_10866().method_10970();
        System.out.println("[chat] " + message.getString().replaceAll("§.", "")
                + (click != null ? "  (click copies: " + click.method_10844() + ")" : ""));
    }
}
