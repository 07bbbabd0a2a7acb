// Stand-in for Fabric API (net.fabricmc.fabric.api.client.command.v2), which is not available from any registry here.
package net.fabricmc.fabric.api.client.command.v2;

/** The source of client commands; the mod uses none of its members. */
public interface FabricClientCommandSource {
}
