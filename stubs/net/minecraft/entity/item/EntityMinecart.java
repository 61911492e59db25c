// Stand-in for Minecraft's EntityMinecart, for building and running here only: a plain cart on straight rails.
package net.minecraft.entity.item;

import net.minecraft.block.BlockRailBase;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public class EntityMinecart extends Entity {

    private static final double MAX_MOVE = 0.4; // the game's cap for a cart on plain rail

    public EntityMinecart(World world) {
        super(world);
    }

    /**
     * Motion never decays here, whereas the game's friction slows a coasting cart.
     */
    @Override
    public void func_70071_h_() {
        double x = field_70165_t + Math.max(-MAX_MOVE, Math.min(MAX_MOVE, field_70159_w));
        double z = field_70161_v + Math.max(-MAX_MOVE, Math.min(MAX_MOVE, field_70179_y));
        BlockPos next = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(field_70163_u),
            MathHelper.func_76128_c(z));
        if (field_70170_p.func_180495_p(next).func_177230_c() instanceof BlockRailBase) {
            func_70107_b(x, field_70163_u, z);
        }
    }
}
