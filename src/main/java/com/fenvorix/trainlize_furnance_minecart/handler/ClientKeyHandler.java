package com.fenvorix.trainlize_furnance_minecart.handler;

import com.fenvorix.trainlize_furnance_minecart.network.PacketHandler;
import com.fenvorix.trainlize_furnance_minecart.network.PacketToggleCart;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class ClientKeyHandler {
    private boolean lastSState = false;
    private double prevCartX = Double.NaN;
    private double prevCartZ = Double.NaN;
    private float prevCartYaw = Float.NaN;

    /**
     * Squared distance per tick, roughly 0.022 blocks (0.022² ≈ 0.0005).
     */
    private static final double MIN_MOVE_SQ = 0.0005; // ignore tiny jitter

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires at both START and END, so handling one phase keeps the edge check and
        // deltas to once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;

        Entity riding = mc.field_71439_g.func_184187_bx();
        // State is cleared on dismount, so S held while boarding counts as a new press.
        if (!(riding instanceof EntityMinecart)) {
            // reset state when not in a cart
            lastSState = false;
            prevCartX = Double.NaN;
            prevCartZ = Double.NaN;
            prevCartYaw = Float.NaN;
            return;
        }

        // ── S key toggle ─────────────────────────────────────────────────
        boolean currentSState = mc.field_71474_y.field_74368_y.func_151470_d();
        // Rising edge only, so holding S sends a single packet.
        if (currentSState && !lastSState) {
            PacketHandler.INSTANCE.sendToServer(new PacketToggleCart());
        }
        lastSState = currentSState;

        // ── track cart movement to derive cart's facing angle ────────────
        EntityMinecart cart = (EntityMinecart) riding;

        // The first tick in a cart only records position, so no delta is taken from an unset
        // origin.
        if (Double.isNaN(prevCartX)) {
            prevCartX = cart.field_70165_t;
            prevCartZ = cart.field_70161_v;
            return;
        }

        double dx = cart.field_70165_t - prevCartX;
        double dz = cart.field_70161_v - prevCartZ;
        prevCartX = cart.field_70165_t;
        prevCartZ = cart.field_70161_v;

        double moveSq = dx * dx + dz * dz;

        // Only update when the cart is actually moving
        if (moveSq > MIN_MOVE_SQ) {
            // Minecraft yaw: 0=South, 90=West, 180=North, 270=East
            float cartYaw = (float) (Math.atan2(-dx, dz) * 180.0 / Math.PI);

            // For example, dx=0, dz=1 gives 0 and dx=-1, dz=0 gives 90, while east comes out as
            // -90. The first moving sample only sets the baseline.
            if (!Float.isNaN(prevCartYaw)) {
                float deltaYaw = MathHelper.func_76142_g(cartYaw - prevCartYaw);

                // Apply delta to both body yaw and head yaw so the camera
                // doesn't snap — it turns smoothly with the cart.
                mc.field_71439_g.field_70177_z += deltaYaw;
                mc.field_71439_g.field_70759_as += deltaYaw;
            }

            // Left unchanged while stopped, so a restart turns relative to the last heading.
            prevCartYaw = cartYaw;
        }
    }
}
