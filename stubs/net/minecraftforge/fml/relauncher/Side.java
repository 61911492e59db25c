// Stand-in for Forge's Side, for building and running here only.
package net.minecraftforge.fml.relauncher;

public enum Side {
    /**
     * Lacks Forge's isClient and isServer methods.
     */
    CLIENT, SERVER
}
