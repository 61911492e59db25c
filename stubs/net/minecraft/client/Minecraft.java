// Stand-in for Minecraft's Minecraft (the client), for building and running here only.
package net.minecraft.client;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public EntityPlayer field_71439_g;
    public final GameSettings field_71474_y = new GameSettings();
    /** The server-side player of this client's connection, set by the host. */
    public EntityPlayerMP serverPlayer;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }
}
