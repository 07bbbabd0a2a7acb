// Stand-in for the game (Minecraft 1.20.1, intermediary names): the command registry access, only passed through.
package net.minecraft;

public interface class_7157 {
}
