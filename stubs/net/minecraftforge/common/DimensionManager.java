// Stand-in for Forge's DimensionManager, for building and running here only: each server world, once made, stays loaded.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.World;

public class DimensionManager {

    private static final List<World> worlds = new ArrayList<World>();

    /** The host loads a server world as it is made. */
    public static void setWorld(World world) {
        worlds.add(world);
    }

    public static World[] getWorlds() {
        return worlds.toArray(new World[0]);
    }
}
