// Stand-in for Minecraft's World, for building and running here only: blocks by position and a list of entities.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public class World {

    private static final Block AIR = new Block();

    private final Map<BlockPos, Block> blocks = new HashMap<BlockPos, Block>();

    public final boolean field_72995_K;
    public final List<Entity> field_72996_f = new ArrayList<Entity>();

    public World(boolean remote) {
        this.field_72995_K = remote;
        if (!remote) DimensionManager.setWorld(this);
    }

    public Block func_180495_p(BlockPos pos) {
        Block block = blocks.get(pos);
        return block != null ? block : AIR;
    }

    public boolean func_175656_a(BlockPos pos, Block block) {
        blocks.put(pos, block);
        return true;
    }

    /**
     * Matches by position inside the box, not by the entity's bounding box overlapping it as in
     * the game.
     */
    public <T extends Entity> List<T> func_72872_a(Class<T> type, AxisAlignedBB box) {
        List<T> result = new ArrayList<T>();
        for (Entity entity : field_72996_f) {
            if (type.isInstance(entity)
                    && entity.field_70165_t >= box.field_72340_a && entity.field_70165_t <= box.field_72336_d
                    && entity.field_70163_u >= box.field_72338_b && entity.field_70163_u <= box.field_72337_e
                    && entity.field_70161_v >= box.field_72339_c && entity.field_70161_v <= box.field_72334_f) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** Spawns the entity, telling the event bus first. */
    public boolean func_72838_d(Entity entity) {
        // Ignores the event's outcome; the game skips spawning when a handler cancels it.
        MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this));
        field_72996_f.add(entity);
        return true;
    }

    /** One update step: each living entity updates itself, then the dead are dropped. */
    public void func_72939_s() {
        for (Entity entity : new ArrayList<Entity>(field_72996_f)) {
            if (entity.func_70089_S()) entity.func_70071_h_();
        }
        field_72996_f.removeIf(entity -> !entity.func_70089_S());
    }
}
