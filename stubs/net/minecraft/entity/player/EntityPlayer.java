// Stand-in for Minecraft's EntityPlayer, for building and running here only: also the client's own player.
package net.minecraft.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityPlayer extends Entity {

    public float field_70759_as;

    public EntityPlayer(World world) {
        super(world);
    }
}
