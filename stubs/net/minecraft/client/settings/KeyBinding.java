// Stand-in for Minecraft's KeyBinding, for building and running here only: the host sets whether it is down.
package net.minecraft.client.settings;

public class KeyBinding {

    public boolean field_74513_e;

    public boolean func_151470_d() {
        return field_74513_e;
    }
}
