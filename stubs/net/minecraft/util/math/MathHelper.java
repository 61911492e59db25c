// Stand-in for Minecraft's MathHelper, for building and running here only.
package net.minecraft.util.math;

public class MathHelper {

    public static int func_76128_c(double value) {
        return (int) Math.floor(value);
    }

    /** Wraps an angle in degrees to -180 (inclusive) .. 180 (exclusive). */
    public static float func_76142_g(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) degrees -= 360.0F;
        if (degrees < -180.0F) degrees += 360.0F;
        return degrees;
    }
}
