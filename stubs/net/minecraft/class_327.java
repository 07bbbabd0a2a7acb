// Stand-in for the game (Minecraft 1.20.1, intermediary names): the text renderer, here only measuring (6 pixels a character).
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        // The game measures each glyph; widths differ.
        return text.replaceAll("§.", "").length() * 6;
    }
}
