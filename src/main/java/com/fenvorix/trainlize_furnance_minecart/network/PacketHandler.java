/*
 * Opens one Forge network channel and registers the cart toggle message on it with discriminator
 * 0, to be handled only on the server; register must run before that message is sent or received.
 */
package com.fenvorix.trainlize_furnance_minecart.network;

import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public class PacketHandler {

    public static final SimpleNetworkWrapper INSTANCE =
            NetworkRegistry.INSTANCE.newSimpleChannel("trainlize_furnance");

    public static void register() {
        INSTANCE.registerMessage(
                PacketToggleCart.Handler.class,
                PacketToggleCart.class,
                0,
                Side.SERVER   // handled on server only
        );
    }
}
