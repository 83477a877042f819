// Stand-in for Fabric's server entrypoint type, called by the loader before the server's first tick.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {

    void onInitializeServer();
}
