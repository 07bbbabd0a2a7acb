// Stand-in for Fabric Loader (net.fabricmc.api), which is not available from any registry here.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
