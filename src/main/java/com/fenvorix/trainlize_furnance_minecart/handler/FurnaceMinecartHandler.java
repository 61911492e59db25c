/*
 * Drives furnace minecarts on the server as player-controlled locomotives that push along nearby
 * minecarts. Per-cart state lives in a CartInfo map keyed by entity UUID. Entries are filled when
 * a cart joins a world or is first seen during a tick. toggleCart flips a cart between running and
 * stopped. On each world tick, the START phase zeroes idle carts, accelerates running ones and
 * records every tracked cart's position. The END phase compares against that snapshot to fill in
 * missed travel along the rails, pulls the carts ahead into one-block slots, turns passengers
 * toward the heading, and stops carts that stay still too long.
 */
package com.fenvorix.trainlize_furnance_minecart.handler;

import com.fenvorix.trainlize_furnance_minecart.TrainlizeFurnanceMinecart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.BlockRailBase;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * One instance is meant to be registered for Forge events; the constructor publishes it through
 * INSTANCE so toggleCart can be reached from elsewhere.
 */
public class FurnaceMinecartHandler {

    /**
     * Holds the most recently constructed handler; each new instance overwrites it.
     */
    public static FurnaceMinecartHandler INSTANCE;

    /**
     * Mutable per-cart state, read and written only by the handler's methods.
     */
    private static final class CartInfo {
        /**
         * Unit horizontal heading, or both zero when no heading is known yet; most methods return
         * early in the all-zero case.
         */
        double dirX, dirZ;
        /**
         * powered is set once fuel is seen on the cart; running is flipped only by toggleCart and
         * cleared by stopCart, and only running carts get driven each tick.
         */
        boolean powered, running;
        /**
         * Position at the previous updateDirection call, used to derive a heading from
         * displacement when the cart's velocity is too small.
         */
        double lastPosX, lastPosZ;
        /**
         * Target speed in blocks per tick, kept between 0 and MAX_SPEED.
         */
        double currentSpeed;
        /**
         * Position captured at the end of handleStart; handleEnd measures this tick's travel
         * against it.
         */
        double tickStartX, tickStartZ;
        /**
         * Consecutive END ticks in which the cart moved less than the stuck threshold.
         */
        int stuckTicks;

        CartInfo(double dirX, double dirZ, boolean powered, double x, double z) {
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.powered = powered;
            this.running = false;
            this.lastPosX = x;
            this.lastPosZ = z;
            // A new entry already holds BASE_SPEED, but it is not applied until running is set.
            this.currentSpeed = BASE_SPEED;
            this.tickStartX = x;
            this.tickStartZ = z;
            this.stuckTicks = 0;
        }
    }

    /**
     * Concurrent map because its key set is iterated and pruned in place during the periodic
     * sweep; entries are also dropped when their cart is no longer alive.
     */
    private final Map<UUID, CartInfo> cartData = new ConcurrentHashMap<>();

    /**
     * Speeds are in blocks per tick; the periodic log multiplies by 20, so MAX_SPEED is reported
     * as 20 b/s.
     */
    private static final double MAX_SPEED = 1.0;
    private static final double BASE_SPEED = 0.2;
    /**
     * Added in both handleStart and handleEnd, so a running cart gains up to 0.02 per tick and
     * goes from 0.2 to 1.0 in 40 ticks.
     */
    private static final double ACCELERATION = 0.01;
    /**
     * Horizontal radius for finding coupled carts; the vertical search spans from 2 below to 3
     * above the cart.
     */
    private static final double COUPLING_DETECT_RANGE = 4.0;
    private static final double COUPLED_TARGET_DIST = 1.0;
    /**
     * Squared-speed cutoff below which a velocity gives no heading; it equals a speed of 0.0001
     * blocks per tick.
     */
    private static final double DIR_THRESHOLD_SQ = 1.0e-8;
    /**
     * Largest single move in stepAlongRail before it searches for a rail again.
     */
    private static final double STEP_SIZE = 0.4;
    private static final int RAIL_SEARCH_RADIUS = 2;
    /**
     * Weight of the forward projection in the rail score, so rails ahead beat rails behind at
     * equal distance.
     */
    private static final double FORWARD_BIAS = 0.5;
    /**
     * After 10 consecutive END ticks with movement under about 0.0316 blocks (sqrt of 0.001), the
     * cart is stopped.
     */
    private static final int WALL_STUCK_TICKS = 10;
    private static final double STUCK_THRESHOLD_SQ = 0.001;
    /**
     * Each tick moves a passenger's yaw by half of the wrapped gap to the target.
     */
    private static final float YAW_LERP_FACTOR = 0.5f;

    /**
     * Bumped on every END phase of every server world, so the 60 and 1200 intervals count those
     * calls, not game ticks of a single world.
     */
    private long tickCounter = 0;

    /**
     * Any of these may be null if the lookup failed; every reflection helper checks for that and
     * then does nothing.
     */
    private static final Field FUEL_FIELD;
    private static final Field PUSH_X_FIELD;
    private static final Field PUSH_Z_FIELD;

    static {
        // Each field is looked up in its own try block, so one failure leaves the other two
        // usable.
        Field fuelF = null, pushXF = null, pushZF = null;
        try {
            // findField is given both the plain name and the alternative name, and any Throwable
            // is caught so class initialisation cannot fail here.
            fuelF = ReflectionHelper.findField(EntityMinecartFurnace.class, "fuel", "field_94110_c");
        } catch (Throwable t) {
            System.err.println("[Trainlize] Failed to find fuel field: " + t.getMessage());
        }
        try {
            pushXF = ReflectionHelper.findField(EntityMinecartFurnace.class, "pushX", "field_94111_a");
        } catch (Throwable t) {
            System.err.println("[Trainlize] Failed to find pushX field: " + t.getMessage());
        }
        try {
            pushZF = ReflectionHelper.findField(EntityMinecartFurnace.class, "pushZ", "field_94109_b");
        } catch (Throwable t) {
            System.err.println("[Trainlize] Failed to find pushZ field: " + t.getMessage());
        }
        FUEL_FIELD = fuelF;
        PUSH_X_FIELD = pushXF;
        PUSH_Z_FIELD = pushZF;
        // Reports which of the three lookups succeeded.
        System.err.println("[Trainlize] Field init: fuel=" + (fuelF != null) + " pushX=" + (pushXF != null) + " pushZ=" + (pushZF != null));
    }

    /**
     * Makes this instance reachable through INSTANCE.
     */
    public FurnaceMinecartHandler() {
        INSTANCE = this;
    }

    // ============================================================
    // Reflection helpers
    // ============================================================

    private int getFuel(EntityMinecartFurnace cart) {
        // Reads 0 when the field is missing or unreadable, so such a cart is never treated as
        // powered.
        if (FUEL_FIELD != null) {
            try { return FUEL_FIELD.getInt(cart); } catch (IllegalAccessException e) { return 0; }
        }
        return 0;
    }

    /**
     * Writes are skipped silently when the field is missing or access fails.
     */
    private void setFuel(EntityMinecartFurnace cart, int value) {
        if (FUEL_FIELD != null) {
            try { FUEL_FIELD.setInt(cart, value); } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * The two push components are written independently, so one missing field does not block the
     * other.
     */
    private void setPush(EntityMinecartFurnace cart, double dirX, double dirZ) {
        if (PUSH_X_FIELD != null) {
            try { PUSH_X_FIELD.setDouble(cart, dirX); } catch (IllegalAccessException ignored) {}
        }
        if (PUSH_Z_FIELD != null) {
            try { PUSH_Z_FIELD.setDouble(cart, dirZ); } catch (IllegalAccessException ignored) {}
        }
    }

    // ============================================================
    // CartInfo management
    // ============================================================

    private CartInfo getOrCreateInfo(EntityMinecartFurnace cart) {
        // Returns the existing entry, or builds one from the cart's current
        // field_70159_w/field_70179_y pair as its heading and its fuel as powered.
        UUID id = cart.func_110124_au();
        CartInfo info = cartData.get(id);
        if (info != null) return info;

        double vx = cart.field_70159_w;
        double vz = cart.field_70179_y;
        double speedSq = vx * vx + vz * vz;
        double dirX = 0.0, dirZ = 0.0;
        // A velocity too small to give a heading leaves dirX/dirZ at zero; for example, vx =
        // 0.00005 and vz = 0 gives speedSq 2.5e-9, under the cutoff.
        if (speedSq > DIR_THRESHOLD_SQ) {
            double inv = 1.0 / Math.sqrt(speedSq);
            dirX = vx * inv;
            dirZ = vz * inv;
        }
        boolean hasFuel = getFuel(cart) > 0;
        info = new CartInfo(dirX, dirZ, hasFuel, cart.field_70165_t, cart.field_70161_v);
        cartData.put(id, info);
        log("Created CartInfo for {} powered={} dir={}/{}", id, hasFuel, dirX, dirZ);
        return info;
    }

    // ============================================================
    // Direction & position
    // ============================================================

    private void updateDirection(EntityMinecart cart, CartInfo info) {
        // Prefers the heading of the field_70159_w/field_70179_y pair; when that is below the
        // cutoff, it falls back to the displacement since the last call.
        double vx = cart.field_70159_w;
        double vz = cart.field_70179_y;
        double speedSq = vx * vx + vz * vz;

        if (speedSq > DIR_THRESHOLD_SQ) {
            double inv = 1.0 / Math.sqrt(speedSq);
            info.dirX = vx * inv;
            info.dirZ = vz * inv;
            info.lastPosX = cart.field_70165_t;
            info.lastPosZ = cart.field_70161_v;
        } else {
            double dx = cart.field_70165_t - info.lastPosX;
            double dz = cart.field_70161_v - info.lastPosZ;
            double posSq = dx * dx + dz * dz;
            // 0.0005 is a squared distance, about 0.022 blocks; for a smaller displacement the old
            // heading is kept, and lastPos is reset either way, so the fallback looks at one
            // call's movement only.
            if (posSq > 0.0005) {
                double inv = 1.0 / Math.sqrt(posSq);
                info.dirX = dx * inv;
                info.dirZ = dz * inv;
            }
            info.lastPosX = cart.field_70165_t;
            info.lastPosZ = cart.field_70161_v;
        }
    }

    private void applySpeed(EntityMinecart cart, CartInfo info) {
        // Without a heading there is nothing to scale, so the cart's current velocity is left as
        // is.
        if (info.dirX == 0.0 && info.dirZ == 0.0) return;
        // Velocity is rebuilt as heading times currentSpeed; with heading (0.6, 0.8) and speed
        // 0.5, the result is (0.3, 0.4).
        cart.field_70159_w = info.dirX * info.currentSpeed;
        cart.field_70179_y = info.dirZ * info.currentSpeed;
        cart.field_70133_I = true;
    }

    // ============================================================
    // Rail utilities
    // ============================================================

    private BlockPos findNearestRailForward(World world, double x, double y, double z,
                                             double dirX, double dirZ, int radius) {
        // Scores every rail block in a (2r+1) by 5 by (2r+1) box around the point, which is 125
        // blocks for radius 2. The score is the squared distance from the block centre minus half
        // its projection on the heading. A rail one block ahead scores 1 - 0.5 = 0.5, and one
        // block behind scores 1.5. Height is ignored, and the first block found wins a tie.
        // Returns null when no rail is found.
        BlockPos center = new BlockPos(
            MathHelper.func_76128_c(x),
            MathHelper.func_76128_c(y),
            MathHelper.func_76128_c(z)
        );
        BlockPos closest = null;
        double closestScore = Double.MAX_VALUE;

        for (int bx = -radius; bx <= radius; bx++) {
            for (int by = -2; by <= 2; by++) {
                for (int bz = -radius; bz <= radius; bz++) {
                    BlockPos pos = center.func_177982_a(bx, by, bz);
                    if (world.func_180495_p(pos).func_177230_c() instanceof BlockRailBase) {
                        double rcx = pos.func_177958_n() + 0.5;
                        double rcz = pos.func_177952_p() + 0.5;
                        double distSq = (rcx - x) * (rcx - x) + (rcz - z) * (rcz - z);
                        double dot = (rcx - x) * dirX + (rcz - z) * dirZ;
                        double score = distSq - dot * FORWARD_BIAS;
                        if (score < closestScore) {
                            closestScore = score;
                            closest = pos;
                        }
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Walks totalDist in steps of at most STEP_SIZE, snapping to the best-scoring rail centre
     * after each step and turning the heading toward it. Returns {x, y, z, dirX, dirZ}. For a
     * distance of 1.0 the steps are 0.4, 0.4 and 0.2. Remaining distance drops by the step size,
     * not by the distance actually snapped.
     */
    private double[] stepAlongRail(World world, double startX, double startY, double startZ,
                                    double dirX, double dirZ, double totalDist) {
        double currentX = startX;
        double currentZ = startZ;
        double currentY = startY;
        double moveDirX = dirX;
        double moveDirZ = dirZ;
        double remaining = totalDist;
        // The step cap bounds the loop at 12 blocks of travel; remaining values of 0.01 or less
        // end the walk.
        int maxSteps = 30;

        while (remaining > 0.01 && maxSteps-- > 0) {
            double step = Math.min(STEP_SIZE, remaining);
            double nextX = currentX + moveDirX * step;
            double nextZ = currentZ + moveDirZ * step;

            BlockPos railPos = findNearestRailForward(world, nextX, currentY, nextZ,
                moveDirX, moveDirZ, RAIL_SEARCH_RADIUS);

            if (railPos != null) {
                double snapX = railPos.func_177958_n() + 0.5;
                double snapZ = railPos.func_177952_p() + 0.5;
                double snapDx = snapX - currentX;
                double snapDz = snapZ - currentZ;
                double snapDist = Math.sqrt(snapDx * snapDx + snapDz * snapDz);
                // When the snap target is essentially the current point, the previous heading is
                // kept, which avoids dividing by zero.
                if (snapDist > 0.001) {
                    moveDirX = snapDx / snapDist;
                    moveDirZ = snapDz / snapDist;
                }
                currentX = snapX;
                currentZ = snapZ;
                // Snapped positions sit 0.0625 above the rail block's y; when no rail is found, y
                // is left unchanged.
                currentY = railPos.func_177956_o() + 0.0625;
            } else {
                currentX = nextX;
                currentZ = nextZ;
            }
            remaining -= step;
        }
        return new double[]{currentX, currentY, currentZ, moveDirX, moveDirZ};
    }

    /**
     * Tops up this tick's travel to currentSpeed by walking the shortfall along the rails and
     * teleporting the cart there with func_70107_b.
     */
    private void applyPositionCorrection(EntityMinecart cart, CartInfo info) {
        if (info.currentSpeed <= 0.0 || (info.dirX == 0.0 && info.dirZ == 0.0)) return;

        double dx = cart.field_70165_t - info.tickStartX;
        double dz = cart.field_70161_v - info.tickStartZ;
        double actualDist = Math.sqrt(dx * dx + dz * dz);

        // No correction is made for a cart that has not moved (0.001 or less) or that already
        // covered its full speed; for example, with speed 0.5 and 0.3 blocks moved, 0.2 more is
        // walked.
        if (actualDist <= 0.001 || actualDist >= info.currentSpeed) return;

        double remaining = info.currentSpeed - actualDist;
        double[] result = stepAlongRail(cart.field_70170_p, cart.field_70165_t, cart.field_70163_u,
            cart.field_70161_v, info.dirX, info.dirZ, remaining);

        cart.func_70107_b(result[0], result[1], result[2]);
    }

    // ============================================================
    // Coupling logic
    // ============================================================

    private List<EntityMinecart> findCoupledCarts(World world, EntityMinecartFurnace furnace,
                                                    double dirX, double dirZ) {
        // Collects every other living minecart, furnace carts included, within 4 blocks
        // horizontally whose offset projected on the heading is above -1, meaning not a full block
        // or more behind.
        List<EntityMinecart> result = new ArrayList<EntityMinecart>();
        if (dirX == 0.0 && dirZ == 0.0) return result;

        AxisAlignedBB searchBB = new AxisAlignedBB(
            furnace.field_70165_t - COUPLING_DETECT_RANGE,
            furnace.field_70163_u - 2.0,
            furnace.field_70161_v - COUPLING_DETECT_RANGE,
            furnace.field_70165_t + COUPLING_DETECT_RANGE,
            furnace.field_70163_u + 3.0,
            furnace.field_70161_v + COUPLING_DETECT_RANGE
        );

        for (EntityMinecart other : world.func_72872_a(EntityMinecart.class, searchBB)) {
            // Compares UUIDs so the furnace cart itself is skipped.
            if (other.func_110124_au().equals(furnace.func_110124_au())) continue;
            if (!other.func_70089_S()) continue;

            double dx = other.field_70165_t - furnace.field_70165_t;
            double dz = other.field_70161_v - furnace.field_70161_v;
            double dist = Math.sqrt(dx * dx + dz * dz);

            if (dist > COUPLING_DETECT_RANGE) continue;

            double dot = dx * dirX + dz * dirZ;
            // A cart exactly one block behind, with dot -1.0, is excluded, while one at -0.9 is
            // kept.
            if (dot <= -1.0) continue;

            result.add(other);
        }
        return result;
    }

    /**
     * Starts one block ahead of the furnace along the rails and gives each cart the next slot,
     * each 1.0 further along from the one before. Each cart gets the slot's heading times the
     * furnace speed as its velocity. Coupled carts that have a CartInfo entry also get their state
     * synced.
     */
    private void placeCoupledCarts(World world, EntityMinecartFurnace furnace, CartInfo furnaceInfo,
                                    List<EntityMinecart> coupled) {
        double dirX = furnaceInfo.dirX;
        double dirZ = furnaceInfo.dirZ;
        if (dirX == 0.0 && dirZ == 0.0) return;

        double speed = furnaceInfo.currentSpeed;

        double[] frontPos = stepAlongRail(world, furnace.field_70165_t, furnace.field_70163_u,
            furnace.field_70161_v, dirX, dirZ, COUPLED_TARGET_DIST);
        double frontX = frontPos[0];
        double frontY = frontPos[1];
        double frontZ = frontPos[2];
        double frontDirX = frontPos[3];
        double frontDirZ = frontPos[4];

        // Nearest cart first; each one goes one step ahead of the one placed before it
        coupled.sort(Comparator.comparingDouble((EntityMinecart c) ->
            (c.field_70165_t - furnace.field_70165_t) * dirX + (c.field_70161_v - furnace.field_70161_v) * dirZ));

        // The sort orders carts by ascending projection on the heading; with projections -0.5, 2.0
        // and 3.5, the carts land in the slots 1, 2 and 3 blocks ahead, in that order.
        for (EntityMinecart cart : coupled) {
            cart.func_70107_b(frontX, frontY, frontZ);
            cart.field_70159_w = frontDirX * speed;
            cart.field_70179_y = frontDirZ * speed;
            cart.field_70133_I = true;

            // Only carts with an entry, which are furnace carts, are synced, so their own
            // updateDirection does not reverse to an older heading.
            CartInfo cartInfo = cartData.get(cart.func_110124_au());
            if (cartInfo != null) {
                cartInfo.dirX = frontDirX;
                cartInfo.dirZ = frontDirZ;
                cartInfo.currentSpeed = speed;
                cartInfo.lastPosX = frontX;
                cartInfo.lastPosZ = frontZ;
            }

            // The next slot is walked from this slot using this slot's heading, so the line
            // follows curves.
            frontPos = stepAlongRail(world, frontX, frontY, frontZ, frontDirX, frontDirZ, COUPLED_TARGET_DIST);
            frontX = frontPos[0];
            frontY = frontPos[1];
            frontZ = frontPos[2];
            frontDirX = frontPos[3];
            frontDirZ = frontPos[4];
        }
    }

    // ============================================================
    // Player yaw correction
    // ============================================================

    private void correctPassengerYaw(EntityMinecart cart, CartInfo info) {
        // The target yaw is atan2(-dirX, dirZ) in degrees, so heading (0, 1) gives 0 and (1, 0)
        // gives -90, the inverse of the yaw-to-heading formula in toggleCart.
        if (info.dirX == 0.0 && info.dirZ == 0.0) return;

        float targetYaw = (float) (Math.atan2(-info.dirX, info.dirZ) * 180.0 / Math.PI);

        for (Entity passenger : cart.func_184188_bt()) {
            if (passenger instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) passenger;
                // The gap is passed through MathHelper.func_76142_g before halving, and players
                // also get field_70759_as set to the new value.
                float diff = MathHelper.func_76142_g(targetYaw - player.field_70177_z);
                player.field_70177_z += diff * YAW_LERP_FACTOR;
                player.field_70759_as = player.field_70177_z;
            } else {
                float diff = MathHelper.func_76142_g(targetYaw - passenger.field_70177_z);
                passenger.field_70177_z += diff * YAW_LERP_FACTOR;
            }
        }
    }

    // ============================================================
    // Logging helper
    // ============================================================

    private void log(String msg, Object... args) {
        // Messages use {} placeholders and are dropped when the mod's logger is not yet set.
        if (TrainlizeFurnanceMinecart.logger != null) {
            TrainlizeFurnanceMinecart.logger.info(msg, args);
        }
    }

    // ============================================================
    // S key toggle
    // ============================================================

    public void toggleCart(EntityPlayerMP player) {
        // Resolves the target furnace cart: the ridden entity if it is one, or else the first
        // living furnace cart returned near a ridden ordinary minecart; any other mount leaves it
        // null.
        Entity riding = player.func_184187_bx();
        EntityMinecartFurnace furnaceCart = null;

        if (riding instanceof EntityMinecartFurnace) {
            furnaceCart = (EntityMinecartFurnace) riding;
        } else if (riding instanceof EntityMinecart) {
            EntityMinecart riddenCart = (EntityMinecart) riding;
            AxisAlignedBB searchBB = new AxisAlignedBB(
                riddenCart.field_70165_t - COUPLING_DETECT_RANGE,
                riddenCart.field_70163_u - 2.0,
                riddenCart.field_70161_v - COUPLING_DETECT_RANGE,
                riddenCart.field_70165_t + COUPLING_DETECT_RANGE,
                riddenCart.field_70163_u + 3.0,
                riddenCart.field_70161_v + COUPLING_DETECT_RANGE
            );
            for (EntityMinecartFurnace fc : riddenCart.field_70170_p
                    .func_72872_a(EntityMinecartFurnace.class, searchBB)) {
                if (fc.func_70089_S()) {
                    furnaceCart = fc;
                    break;
                }
            }
        }

        // The toggle does nothing when no furnace cart is found.
        if (furnaceCart == null) return;

        CartInfo info = cartData.get(furnaceCart.func_110124_au());
        if (info == null) {
            // A cart not seen yet gets its entry from its current velocity and fuel.
            info = getOrCreateInfo(furnaceCart);
        }

        info.running = !info.running;

        if (info.running) {
            info.powered = true;
            info.stuckTicks = 0;

            // With no stored heading, the player's yaw is used; for example, yaw 90 gives heading
            // (-1, 0).
            if (info.dirX == 0.0 && info.dirZ == 0.0) {
                // Use player yaw as fallback
                info.dirX = -Math.sin(player.field_70177_z * Math.PI / 180.0);
                info.dirZ = Math.cos(player.field_70177_z * Math.PI / 180.0);
                // Normalize
                double lenSq = info.dirX * info.dirX + info.dirZ * info.dirZ;
                // sin and cos already give a unit vector; the guard only avoids dividing by a
                // near-zero length.
                if (lenSq > DIR_THRESHOLD_SQ) {
                    double len = Math.sqrt(lenSq);
                    info.dirX /= len;
                    info.dirZ /= len;
                }
            }
            // Restarts from BASE_SPEED and resets both position snapshots, so the first tick's
            // correction and stuck check measure from here.
            info.currentSpeed = BASE_SPEED;
            info.lastPosX = furnaceCart.field_70165_t;
            info.lastPosZ = furnaceCart.field_70161_v;
            info.tickStartX = furnaceCart.field_70165_t;
            info.tickStartZ = furnaceCart.field_70161_v;

            // Fuel and a push of ten times the heading are written at once so the cart moves on
            // the next tick without waiting for handleStart.
            setFuel(furnaceCart, 600);
            setPush(furnaceCart, info.dirX * 10.0, info.dirZ * 10.0);
            applySpeed(furnaceCart, info);

            player.func_146105_b(new TextComponentString("\u00a7a\u25b6 Cart: ON"), true);
            log("Furnace cart {} toggled ON dir={}/{}", furnaceCart.func_110124_au(), info.dirX, info.dirZ);
        } else {
            // stopCart keeps the heading, so notifyPassengers can still find the coupled carts and
            // a later restart reuses the same direction.
            stopCart(furnaceCart, info);
            notifyPassengers(furnaceCart, "\u00a7c\u25a0 Cart: OFF");
            log("Furnace cart {} toggled OFF", furnaceCart.func_110124_au());
        }
    }

    /**
     * Clears running, speed and stuck count, zeroes velocity, push and fuel, then zeroes the
     * velocity of the coupled carts found along the kept heading.
     */
    private void stopCart(EntityMinecartFurnace cart, CartInfo info) {
        info.running = false;
        info.currentSpeed = 0.0;
        info.stuckTicks = 0;
        cart.field_70159_w = 0.0;
        cart.field_70179_y = 0.0;
        cart.field_70133_I = true;
        setPush(cart, 0.0, 0.0);
        setFuel(cart, 0);

        if (info.dirX != 0.0 || info.dirZ != 0.0) {
            List<EntityMinecart> coupled = findCoupledCarts(cart.field_70170_p, cart, info.dirX, info.dirZ);
            for (EntityMinecart coupledCart : coupled) {
                coupledCart.field_70159_w = 0.0;
                coupledCart.field_70179_y = 0.0;
                coupledCart.field_70133_I = true;
                CartInfo coupledInfo = cartData.get(coupledCart.func_110124_au());
                if (coupledInfo != null) {
                    // Only carts with an entry have their stored speed cleared as well.
                    coupledInfo.currentSpeed = 0.0;
                }
            }
        }
    }

    /**
     * Sends the text to player passengers of the furnace cart and of every cart currently found as
     * coupled along its stored heading.
     */
    private void notifyPassengers(EntityMinecartFurnace cart, String message) {
        TextComponentString text = new TextComponentString(message);
        for (Entity passenger : cart.func_184188_bt()) {
            if (passenger instanceof EntityPlayerMP) {
                ((EntityPlayerMP) passenger).func_146105_b(text, true);
            }
        }
        CartInfo info = cartData.get(cart.func_110124_au());
        if (info != null && (info.dirX != 0.0 || info.dirZ != 0.0)) {
            List<EntityMinecart> coupled = findCoupledCarts(cart.field_70170_p, cart, info.dirX, info.dirZ);
            for (EntityMinecart coupledCart : coupled) {
                for (Entity passenger : coupledCart.func_184188_bt()) {
                    if (passenger instanceof EntityPlayerMP) {
                        ((EntityPlayerMP) passenger).func_146105_b(text, true);
                    }
                }
            }
        }
    }

    // ============================================================
    // Event handlers
    // ============================================================

    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        // Runs only when the world's field_72995_K is false, the same check onWorldTick uses.
        if (event.getWorld().field_72995_K) return;

        Entity entity = event.getEntity();
        if (entity instanceof EntityMinecartFurnace) {
            EntityMinecartFurnace cart = (EntityMinecartFurnace) entity;
            UUID id = cart.func_110124_au();
            double vx = cart.field_70159_w;
            double vz = cart.field_70179_y;
            double speedSq = vx * vx + vz * vz;
            double dirX = 0.0, dirZ = 0.0;
            if (speedSq > DIR_THRESHOLD_SQ) {
                double inv = 1.0 / Math.sqrt(speedSq);
                dirX = vx * inv;
                dirZ = vz * inv;
            }
            boolean hasFuel = getFuel(cart) > 0;
            // Always replaces any existing entry, so a cart that rejoins starts with running false
            // and must be toggled again.
            CartInfo info = new CartInfo(dirX, dirZ, hasFuel, cart.field_70165_t, cart.field_70161_v);
            cartData.put(id, info);
            log("Furnace cart {} joined world fuel={} dir={}/{}", id, getFuel(cart), dirX, dirZ);
        }
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        // Client worlds are skipped; the START and END phases bracket the world's own entity
        // update for the tick.
        if (event.world.field_72995_K) return;
        World world = event.world;

        if (event.phase == TickEvent.Phase.START) {
            handleStart(world);
        } else if (event.phase == TickEvent.Phase.END) {
            handleEnd(world);
        }
    }

    /**
     * Iterates a copy of the entity list so it is not disturbed if the list changes during the
     * loop.
     */
    private void handleStart(World world) {
        for (Entity entity : new ArrayList<Entity>(world.field_72996_f)) {
            if (!(entity instanceof EntityMinecartFurnace)) continue;
            EntityMinecartFurnace cart = (EntityMinecartFurnace) entity;
            CartInfo info = getOrCreateInfo(cart);

            // Detect when fuel is first added
            if (!info.powered && getFuel(cart) > 0) {
                info.powered = true;
                log("Furnace cart {} is now POWERED (press S while riding to start)", cart.func_110124_au());
            }

            // Idle carts are held still with no push and no fuel, so normal furnace-cart
            // propulsion never starts on its own.
            if (!info.running) {
                cart.field_70159_w = 0.0;
                cart.field_70179_y = 0.0;
                cart.field_70133_I = true;
                setPush(cart, 0.0, 0.0);
                setFuel(cart, 0);
                continue;
            }

            // Fuel is kept topped up so the running cart never burns out.
            setFuel(cart, 600);

            if (info.currentSpeed < MAX_SPEED) {
                info.currentSpeed = Math.min(MAX_SPEED, info.currentSpeed + ACCELERATION);
            }

            setPush(cart, info.dirX * 10.0, info.dirZ * 10.0);
            applySpeed(cart, info);
        }

        // Records the start position of each minecart with an entry after velocities are set, for
        // comparison in handleEnd.
        for (Entity entity : world.field_72996_f) {
            CartInfo info = cartData.get(entity.func_110124_au());
            if (info != null && entity instanceof EntityMinecart) {
                info.tickStartX = entity.field_70165_t;
                info.tickStartZ = entity.field_70161_v;
            }
        }
    }

    /**
     * Gathers running furnace carts first, dropping entries of dead carts that are not running.
     * For each running cart it then accelerates, re-derives the heading from the movement just
     * made, tops up the distance, and reapplies fuel, push and speed. After that it places coupled
     * carts, turns passengers and checks for being stuck. A sweep of unknown UUIDs runs every 1200
     * calls.
     */
    private void handleEnd(World world) {
        tickCounter++;

        List<EntityMinecartFurnace> activeFurnaces = new ArrayList<EntityMinecartFurnace>();
        for (Entity entity : new ArrayList<Entity>(world.field_72996_f)) {
            if (!(entity instanceof EntityMinecartFurnace)) continue;
            EntityMinecartFurnace cart = (EntityMinecartFurnace) entity;
            CartInfo info = cartData.get(cart.func_110124_au());
            if (info == null || !info.running) {
                if (info != null && !cart.func_70089_S()) {
                    cartData.remove(cart.func_110124_au());
                }
                continue;
            }
            activeFurnaces.add(cart);
        }

        for (EntityMinecartFurnace cart : activeFurnaces) {
            UUID id = cart.func_110124_au();
            CartInfo info = cartData.get(id);
            if (info == null) continue;

            // The second acceleration of the tick; see ACCELERATION.
            if (info.currentSpeed < MAX_SPEED) {
                info.currentSpeed = Math.min(MAX_SPEED, info.currentSpeed + ACCELERATION);
            }

            // The heading is refreshed before correction and coupling so both follow the direction
            // the cart actually took on curves.
            updateDirection(cart, info);
            applyPositionCorrection(cart, info);
            setFuel(cart, 600);
            setPush(cart, info.dirX * 10.0, info.dirZ * 10.0);
            applySpeed(cart, info);

            // Coupled cars
            List<EntityMinecart> coupled = findCoupledCarts(world, cart, info.dirX, info.dirZ);
            placeCoupledCarts(world, cart, info, coupled);

            correctPassengerYaw(cart, info);
            for (EntityMinecart coupledCart : coupled) {
                CartInfo coupledInfo = cartData.get(coupledCart.func_110124_au());
                if (coupledInfo != null) {
                    correctPassengerYaw(coupledCart, coupledInfo);
                }
            }

            // Stuck detection
            double dx = cart.field_70165_t - info.tickStartX;
            double dz = cart.field_70161_v - info.tickStartZ;
            double distSq = dx * dx + dz * dz;

            // Moving 0.02 blocks gives 0.0004, under 0.001, which counts as a stuck tick; one tick
            // of larger movement resets the count.
            if (distSq < STUCK_THRESHOLD_SQ) {
                info.stuckTicks++;
                if (info.stuckTicks >= WALL_STUCK_TICKS) {
                    stopCart(cart, info);
                    notifyPassengers(cart, "\u00a76\u25a0 Cart: STOPPED (wall)");
                    log("Furnace cart {} STOPPED by wall", id);
                    // A stopped cart skips the speed log and the death check for this tick.
                    continue;
                }
            } else {
                info.stuckTicks = 0;
            }

            // Speed is logged as whole blocks per second, so 0.55 per tick is shown as 11.
            if (tickCounter % 60 == 0) {
                log("Furnace cart {} speed={} b/s (max {}) coupled={}",
                    id, (int)(info.currentSpeed * 20), (int)(MAX_SPEED * 20), coupled.size());
            }

            // Dead running carts lose their entry here; dead idle ones are pruned in the first
            // loop.
            if (!cart.func_70089_S()) {
                cartData.remove(id);
            }
        }

        // Keeps only entries whose UUID belongs to a minecart in some loaded world, which clears
        // entries for carts that unloaded without dying.
        if (tickCounter % 1200 == 0) {
            Set<UUID> present = new HashSet<UUID>();
            for (World loaded : DimensionManager.getWorlds()) {
                for (Entity e : loaded.field_72996_f) {
                    if (e instanceof EntityMinecart) {
                        present.add(e.func_110124_au());
                    }
                }
            }
            // Removing through the key-set iterator removes the map entry itself, which the
            // concurrent map allows during iteration.
            Iterator<UUID> it = cartData.keySet().iterator();
            while (it.hasNext()) {
                if (!present.contains(it.next())) {
                    it.remove();
                }
            }
        }
    }
}
