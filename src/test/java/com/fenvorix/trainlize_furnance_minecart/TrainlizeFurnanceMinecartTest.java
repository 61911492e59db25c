/*
 * JUnit tests that load the mod once through the stub launcher and then drive it as the game
 * would. Each test builds a fresh server world with a server-side rider and the client's own
 * player, lays rails and spawns carts. It then alternates client ticks, where the S key is read,
 * with game ticks: world tick start, entity updates, world tick end, then a client tick. The
 * Minecraft singleton, the event bus and the handlers registered by loadMod persist across tests.
 * Every world made also persists, because the stub DimensionManager never unloads one.
 */
package com.fenvorix.trainlize_furnance_minecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.minecraft.block.BlockRailBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

public class TrainlizeFurnanceMinecartTest {

    /**
     * Exact action-bar texts the mod is expected to send, each led by a § colour code; messages
     * are compared as whole strings.
     */
    private static final String ON = "\u00a7a\u25b6 Cart: ON";
    private static final String OFF = "\u00a7c\u25a0 Cart: OFF";
    private static final String WALL = "\u00a76\u25a0 Cart: STOPPED (wall)";

    /**
     * One client instance shared by all tests; newWorld overwrites its two players each time.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private World world;
    private EntityPlayerMP player;
    private EntityPlayer clientPlayer;

    @BeforeClass
    public static void loadMod() {
        Main.loadMod();
    }

    @Before
    public void newWorld() {
        // A non-remote world registers itself with the stub DimensionManager, so worlds from
        // earlier tests stay in its list.
        world = new World(false);
        mc.serverPlayer = player = new EntityPlayerMP(world);
        // The client player is a separate entity from the server player; ride points both at the
        // same cart.
        mc.field_71439_g = clientPlayer = new EntityPlayer(world);
        Main.clientTick(); // riding nothing: the key handler forgets the last test
    }

    // ============================================================
    // Helpers
    // ============================================================

    private void track(int x, int length) {
        // Rails sit at y 64, one per block from z 0 to length minus 1 in column x, and spawn puts
        // carts at y 64. A cart stepping into z = length finds air and, in the stub cart's update,
        // stays put.
        for (int z = 0; z < length; z++) {
            world.func_175656_a(new BlockPos(x, 64, z), new BlockRailBase());
        }
    }

    /**
     * Spawning through the world posts EntityJoinWorldEvent before the cart joins the entity list,
     * so mod handlers see each cart.
     */
    private <T extends EntityMinecart> T spawn(T cart, double x, double z) {
        cart.func_70107_b(x, 64.0, z);
        world.func_72838_d(cart);
        return cart;
    }

    /**
     * Mounts the server player as a real passenger but only sets the client player's riding field,
     * so the cart's passenger list holds just the server player.
     */
    private void ride(EntityMinecart cart) {
        player.func_184220_m(cart);
        clientPlayer.field_184239_as = cart;
    }

    /**
     * One press: the key is down for one client tick and up for the next, giving a single
     * down-then-up edge.
     */
    private void pressS() {
        mc.field_71474_y.field_74368_y.field_74513_e = true;
        Main.clientTick();
        mc.field_71474_y.field_74368_y.field_74513_e = false;
        Main.clientTick();
    }

    /**
     * Each game tick ends in a client tick, so client-side handlers also run once per tick.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Main.gameTick(world);
        }
    }

    // ============================================================
    // Start and S toggle
    // ============================================================

    @Test
    public void sTogglesTheRiddenFurnaceCartOncePerPress() {
        track(0, 10);
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 2.5);
        ride(furnace);

        // S held across three client ticks must still toggle only once: one ON, no repeat.
        mc.field_71474_y.field_74368_y.field_74513_e = true;
        Main.clientTick();
        Main.clientTick();
        Main.clientTick();
        mc.field_71474_y.field_74368_y.field_74513_e = false;
        Main.clientTick();
        assertEquals(Collections.singletonList(ON), player.messages);
        // Start speed is 0.2 blocks a tick along +z, with no x motion.
        assertEquals(0.0, furnace.field_70159_w, 1e-9);
        assertEquals(0.2, furnace.field_70179_y, 1e-9);

        pressS();
        assertEquals(Arrays.asList(ON, OFF), player.messages);
        // Off means motion of exactly zero, not just a slowed cart.
        assertEquals(0.0, furnace.field_70179_y, 0.0);
    }

    @Test
    public void sOnAPlainCartTogglesOnlyAFurnaceCartWithinFourBlocks() {
        track(0, 30);
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 2.5);
        // near is 3 blocks ahead of the furnace cart, and far is 18.
        EntityMinecart near = spawn(new EntityMinecart(world), 0.5, 5.5);
        EntityMinecart far = spawn(new EntityMinecart(world), 0.5, 20.5);

        // Riding nothing, then riding a cart 18 blocks away: neither press may send a message or
        // move the furnace cart.
        pressS();
        ride(far);
        pressS();
        assertEquals(Collections.emptyList(), player.messages);
        assertEquals(0.0, furnace.field_70179_y, 0.0);

        ride(near);
        pressS();
        assertEquals(Collections.singletonList(ON), player.messages);
        assertEquals(0.2, furnace.field_70179_y, 1e-9);
    }

    // ============================================================
    // Drive
    // ============================================================

    @Test
    public void runningCartSpeedsUpToOneBlockATickAndAnOffCartStaysPut() throws Exception {
        track(0, 100);
        track(5, 10);
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 0.5);
        EntityMinecartFurnace idle = spawn(new EntityMinecartFurnace(world), 5.5, 2.5);
        // The fuel field is private, so it is read and written by reflection.
        Field fuel = ReflectionHelper.findField(EntityMinecartFurnace.class, "field_94110_c");
        ride(furnace);
        pressS();

        // A furnace cart that was never switched on gets motion and 100 fuel; after one tick it
        // must not have moved, and both values must be cleared.
        idle.field_70179_y = 0.3;
        fuel.setInt(idle, 100);
        ticks(1);
        // One tick after start: 0.2 + 0.02 = 0.22.
        assertEquals(0.22, furnace.field_70179_y, 1e-9);
        assertEquals(2.5, idle.field_70161_v, 0.0);
        assertEquals(0.0, idle.field_70179_y, 0.0);
        assertEquals(0, fuel.getInt(idle));

        ticks(48);
        double before = furnace.field_70161_v;
        ticks(1);
        // At 0.02 more per tick the speed would reach 1.0 by tick 40 (0.2 + 40 × 0.02), so at tick
        // 50 this checks the cap.
        assertEquals(1.0, furnace.field_70179_y, 1e-9);
        // The stub cart moves itself at most 0.4 per tick, so a larger step must come from the
        // mod.
        assertTrue(furnace.field_70161_v - before > 0.4);

        // another dimension ticks on its own, through the periodic cleanup, and this cart keeps running
        World other = new World(false);
        for (int i = 0; i < 1200; i++) {
            Main.gameTick(other);
        }
        ticks(1);
        assertEquals(1.0, furnace.field_70179_y, 1e-9);
    }

    // ============================================================
    // Coupling
    // ============================================================

    @Test
    public void cartInFrontIsCarriedAndStopsWithTheFurnaceCart() {
        track(0, 40);
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 5.5);
        // front starts 3 blocks ahead of the furnace cart, next starts 1.5 ahead, and behind
        // starts 2 blocks back.
        EntityMinecart front = spawn(new EntityMinecart(world), 0.5, 8.5);
        EntityMinecart next = spawn(new EntityMinecart(world), 0.5, 7.0);
        EntityMinecart behind = spawn(new EntityMinecart(world), 0.5, 3.5);
        // A second server player rides the front cart, to see which messages reach a coupled
        // cart's rider.
        EntityPlayerMP frontRider = new EntityPlayerMP(world);
        frontRider.func_184220_m(front);
        ride(furnace);
        pressS();

        ticks(10);
        // front started at 8.5, so passing 10.0 shows it was carried forward.
        assertTrue(front.field_70161_v > 10.0);
        double gap = front.field_70161_v - furnace.field_70161_v;
        // The front cart stays ahead of the furnace cart and within four blocks of it.
        assertTrue(gap > 0.0 && gap <= 4.0);
        // Neighbouring carts in the train keep at least one block apart.
        assertTrue(furnace.field_70161_v + 1.0 <= next.field_70161_v && next.field_70161_v + 1.0 <= front.field_70161_v);
        // A cart behind the furnace cart is not pulled.
        assertEquals(3.5, behind.field_70161_v, 0.0);

        pressS();
        double stoppedAt = front.field_70161_v;
        ticks(3);
        assertEquals(stoppedAt, front.field_70161_v, 0.0);
        // The front rider gets the OFF message but not the earlier ON.
        assertEquals(Collections.singletonList(OFF), frontRider.messages);
    }

    // ============================================================
    // Wall stop
    // ============================================================

    @Test
    public void cartStopsAfterTenTicksWithoutMovingAtTheEndOfTheTrack() {
        track(0, 10);
        // The cart starts 3.5 blocks short of z 10, where rails end. The stub cart refuses a step
        // into a non-rail block, so there its z stops changing.
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 6.5);
        ride(furnace);
        pressS();

        int still = 0;
        // The 40-tick cap ends the loop even if WALL never arrives.
        for (int i = 0; i < 40 && !player.messages.contains(WALL); i++) {
            double z = furnace.field_70161_v;
            ticks(1);
            // Any movement resets the count, so still is the unbroken run of motionless ticks just
            // before WALL.
            still = furnace.field_70161_v == z ? still + 1 : 0;
        }
        // WALL arrives on exactly the tenth motionless tick.
        assertEquals(10, still);
        assertEquals(Arrays.asList(ON, WALL), player.messages);

        double z = furnace.field_70161_v;
        ticks(5);
        assertEquals(z, furnace.field_70161_v, 0.0);
        // After WALL the cart stays stopped with zero motion and sends nothing more.
        assertEquals(0.0, furnace.field_70179_y, 0.0);
        assertEquals(2, player.messages.size());
    }

    // ============================================================
    // Facing
    // ============================================================

    @Test
    public void clientPlayerTurnsByTheCartsChangeOfHeading() {
        // There are no rails and no game ticks here: the cart is moved by hand, and only client
        // ticks run.
        EntityMinecart cart = spawn(new EntityMinecart(world), 0.5, 10.5);
        ride(cart);
        clientPlayer.field_70177_z = clientPlayer.field_70759_as = 10.0F;
        // On this first client tick while riding, the handler only records the cart's position.
        Main.clientTick();

        // heading south-east of north (-174.3), then north-west of north (+174.3): a turn of -11.4 across 180
        cart.func_70107_b(0.6, 64.0, 9.5);
        Main.clientTick();
        // The first move only sets a heading, so yaw is unchanged.
        assertEquals(10.0F, clientPlayer.field_70177_z, 0.0F);
        cart.func_70107_b(0.5, 64.0, 8.5);
        Main.clientTick();
        assertEquals(10.0F - 11.421F, clientPlayer.field_70177_z, 1e-3F);
        assertEquals(10.0F - 11.421F, clientPlayer.field_70759_as, 1e-3F);

        float yaw = clientPlayer.field_70177_z;
        // A 0.01-block sideways move must not count as a new heading, so yaw stays put.
        cart.func_70107_b(0.51, 64.0, 8.5);
        Main.clientTick();
        assertEquals(yaw, clientPlayer.field_70177_z, 0.0F);
    }

    @Test
    public void riderTurnsHalfwayTowardTheRunningCartEachTick() {
        track(0, 30);
        EntityMinecartFurnace furnace = spawn(new EntityMinecartFurnace(world), 0.5, 2.5);
        ride(furnace);
        pressS();

        // The server player's yaw starts 90 degrees off the cart's +z heading, which is yaw 0.
        player.field_70177_z = 90.0F;
        ticks(1);
        // Each tick halves the gap, 90 to 45 to 22.5, and head yaw follows body yaw.
        assertEquals(45.0F, player.field_70177_z, 1e-4F);
        assertEquals(45.0F, player.field_70759_as, 1e-4F);
        ticks(1);
        assertEquals(22.5F, player.field_70177_z, 1e-4F);
    }
}
