/* Stand-in for the loader: the client entrypoint that fabric.mod.json names. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
