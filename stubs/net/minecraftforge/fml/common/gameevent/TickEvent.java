// Stand-in for Forge's TickEvent, for building and running here only.
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.world.World;

public class TickEvent {

    public enum Phase { START, END }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class WorldTickEvent extends TickEvent {
        public final World world;

        /**
         * Carries no Side, unlike Forge's, which also records it.
         */
        public WorldTickEvent(Phase phase, World world) {
            super(phase);
            this.world = world;
        }
    }
}
