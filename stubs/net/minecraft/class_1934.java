// Stand-in for the game (Minecraft 1.20.1, intermediary names): the game mode.
package net.minecraft;

public enum class_1934 {
    field_9215
}
