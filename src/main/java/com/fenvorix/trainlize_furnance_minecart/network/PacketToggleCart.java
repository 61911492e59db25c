/*
 * Carries a request with no body from client to server to toggle the sender's cart, so
 * serialization reads and writes nothing.
 */
package com.fenvorix.trainlize_furnance_minecart.network;

import com.fenvorix.trainlize_furnance_minecart.handler.FurnaceMinecartHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketToggleCart implements IMessage {

    public PacketToggleCart() {}

    @Override
    public void fromBytes(ByteBuf buf) {}

    @Override
    public void toBytes(ByteBuf buf) {}

    public static class Handler implements IMessageHandler<PacketToggleCart, IMessage> {
        @Override
        public IMessage onMessage(PacketToggleCart message, MessageContext ctx) {
            // The sender comes from the connection, not the payload, since the message holds no
            // data.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;

            // onMessage runs on the network thread, so the toggle is queued onto the server's main
            // thread before it touches the world.
            player.func_184102_h().func_152344_a(() -> {
                FurnaceMinecartHandler handler = FurnaceMinecartHandler.INSTANCE;
                // If the handler instance is null, the request is dropped without effect.
                if (handler != null) {
                    handler.toggleCart(player);
                }
            });

            return null; // no response packet
        }
    }
}
