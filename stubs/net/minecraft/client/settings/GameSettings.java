// Stand-in for Minecraft's GameSettings, for building and running here only.
package net.minecraft.client.settings;

public class GameSettings {

    public final KeyBinding field_74368_y = new KeyBinding();
}
