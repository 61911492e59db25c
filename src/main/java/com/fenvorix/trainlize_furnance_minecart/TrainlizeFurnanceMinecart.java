/*
 * Forge loads this mod in two phases: pre-init stores the mod's logger in a static field, and init
 * first registers the network packets, then subscribes a FurnaceMinecartHandler to the event bus
 * on either side and a ClientKeyHandler only when the init event reports the client side.
 */
package com.fenvorix.trainlize_furnance_minecart;

import com.fenvorix.trainlize_furnance_minecart.handler.ClientKeyHandler;
import com.fenvorix.trainlize_furnance_minecart.handler.FurnaceMinecartHandler;
import com.fenvorix.trainlize_furnance_minecart.network.PacketHandler;

import org.apache.logging.log4j.Logger;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod(modid = "trainlize_furnance_minecart")
public class TrainlizeFurnanceMinecart {

    /**
     * Null until preInit has run.
     */
    public static Logger logger;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        logger = event.getModLog();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        PacketHandler.register();
        MinecraftForge.EVENT_BUS.register(new FurnaceMinecartHandler());
        if (event.getSide() == Side.CLIENT) {
            MinecraftForge.EVENT_BUS.register(new ClientKeyHandler());
        }
    }
}
