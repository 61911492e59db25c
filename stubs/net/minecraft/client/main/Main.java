// Stand-in for the game's launcher, for running here only: loads the mod as Forge does and plays one short ride.
package net.minecraft.client.main;

import com.fenvorix.trainlize_furnance_minecart.TrainlizeFurnanceMinecart;

import net.minecraft.block.BlockRailBase;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

public class Main {

    public static void main(String[] args) {
        loadMod();

        // A straight track of 30 rails going south (+z); a furnace cart and, two blocks in front, a plain one.
        World world = new World(false);
        for (int z = 0; z < 30; z++) {
            world.func_175656_a(new BlockPos(0, 64, z), new BlockRailBase());
        }
        EntityMinecartFurnace furnace = new EntityMinecartFurnace(world);
        furnace.func_70107_b(0.5, 64.0, 2.5);
        world.func_72838_d(furnace);
        EntityMinecart other = new EntityMinecart(world);
        other.func_70107_b(0.5, 64.0, 4.5);
        world.func_72838_d(other);

        // The player rides the furnace cart facing south: on the server, and as this client's own player.
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerMP player = new EntityPlayerMP(world);
        player.func_184220_m(furnace);
        mc.serverPlayer = player;
        mc.field_71439_g = new EntityPlayer(world);
        mc.field_71439_g.field_184239_as = furnace;

        mc.field_71474_y.field_74368_y.field_74513_e = true; // S held for one client tick
        clientTick();
        mc.field_71474_y.field_74368_y.field_74513_e = false;

        int shown = 0;
        for (int tick = 1; tick <= 45; tick++) {
            gameTick(world);
            for (; shown < player.messages.size(); shown++) {
                System.out.println("tick " + tick + ": message \"" + player.messages.get(shown).replaceAll("\u00a7.", "") + "\"");
            }
            if (tick % 3 == 0) {
                System.out.printf("tick %2d: furnace cart z=%6.2f speed=%.2f  other cart z=%6.2f%n", tick,
                    furnace.field_70161_v, Math.hypot(furnace.field_70159_w, furnace.field_70179_y), other.field_70161_v);
            }
        }
    }

    /** Creates the mod and runs its pre-init and init as the client does. */
    public static void loadMod() {
        TrainlizeFurnanceMinecart mod = new TrainlizeFurnanceMinecart();
        mod.preInit(new FMLPreInitializationEvent(TrainlizeFurnanceMinecart.class.getAnnotation(Mod.class).modid()));
        // Always the client side, so the mod also registers its key handler.
        mod.init(new FMLInitializationEvent(Side.CLIENT));
    }

    public static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One game tick: the world's tick with its update step, then the client's. */
    public static void gameTick(World world) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(TickEvent.Phase.START, world));
        // Entities update between the two phases, so the mod's world tick sees carts both before
        // and after they move.
        world.func_72939_s();
        MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(TickEvent.Phase.END, world));
        clientTick();
    }
}
