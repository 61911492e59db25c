// Stand-in for Minecraft's EntityMinecartFurnace, for building and running here only.
package net.minecraft.entity.item;

import net.minecraft.world.World;

/**
 * Fuel and push do nothing here, unlike the game's self-propelling cart.
 */
public class EntityMinecartFurnace extends EntityMinecart {

    private int field_94110_c;      // fuel
    public double field_94111_a;    // pushX
    public double field_94109_b;    // pushZ

    public EntityMinecartFurnace(World world) {
        super(world);
    }
}
