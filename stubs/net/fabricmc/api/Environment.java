// Stand-in for Fabric's annotation marking code of one side only.
package net.fabricmc.api;

public @interface Environment {

    EnvType value();
}
