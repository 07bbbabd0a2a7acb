// Stand-in for the game (Minecraft 1.20.1, intermediary names): the draw context. Nothing is rendered: it records the strings drawn, by row, for the start.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class class_332 {
    private final TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();

    private void record(String text, int x, int y) {
        if (!text.isEmpty()) rows.computeIfAbsent(y, k -> new TreeMap<>()).merge(x, text, (a, b) -> a + " " + b);
    }

    /** The recorded strings, one line per row from top to bottom, left to right within a row. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (TreeMap<Integer, String> row : rows.values()) lines.add(String.join("  ", row.values()));
        return lines;
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        record(text, centerX - textRenderer.method_1727(text) / 2, y);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y);
        return x + textRenderer.method_1727(text);
    }
}
