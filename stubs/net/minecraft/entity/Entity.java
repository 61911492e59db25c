// Stand-in for Minecraft's Entity, for building and running here only.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.World;

public class Entity {

    private final UUID uniqueID = UUID.randomUUID();
    private final List<Entity> passengers = new ArrayList<Entity>();

    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70159_w, field_70179_y;
    public boolean field_70133_I;
    public float field_70177_z;
    public boolean field_70128_L;
    public Entity field_184239_as;

    public Entity(World world) {
        this.field_70170_p = world;
    }

    public UUID func_110124_au() {
        return uniqueID;
    }

    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    public Entity func_184187_bx() {
        return field_184239_as;
    }

    public List<Entity> func_184188_bt() {
        return passengers;
    }

    /**
     * This always succeeds without the game's riding checks, which can refuse and return false.
     */
    public boolean func_184220_m(Entity entity) {
        if (field_184239_as != null) {
            field_184239_as.passengers.remove(this);
        }
        field_184239_as = entity;
        entity.passengers.add(this);
        return true;
    }

    /**
     * Does nothing here, unlike the game's base update.
     */
    public void func_70071_h_() {
    }
}
