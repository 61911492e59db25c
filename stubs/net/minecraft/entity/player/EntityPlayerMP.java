// Stand-in for Minecraft's EntityPlayerMP, for building and running here only.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer {

    /** The status messages this player was sent, oldest first. */
    public final List<String> messages = new ArrayList<String>();
    private final MinecraftServer server = new MinecraftServer();

    public EntityPlayerMP(World world) {
        super(world);
    }

    public MinecraftServer func_184102_h() {
        return server;
    }

    /**
     * Ignores actionBar and only records the text, whereas the game sends it to the client.
     */
    public void func_146105_b(TextComponentString message, boolean actionBar) {
        messages.add(message.func_150265_g());
    }
}
