// Stand-in for Forge's SimpleNetworkWrapper, for building and running here only: client and server share one process.
package net.minecraftforge.fml.common.network.simpleimpl;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

public class SimpleNetworkWrapper {

    private final String channel;
    private final Map<Class<?>, IMessageHandler<IMessage, ?>> serverHandlers =
            new HashMap<Class<?>, IMessageHandler<IMessage, ?>>();

    public SimpleNetworkWrapper(String channel) {
        this.channel = channel;
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> type, int discriminator, Side side) {
        // Client-side registrations are dropped here, whereas Forge keeps them.
        if (side != Side.SERVER) return;
        try {
            serverHandlers.put(type, (IMessageHandler<IMessage, ?>) handlerClass.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the message, reads a fresh copy of it on the server side and hands that to its server handler.
     * The server, as the game's, reads the packet's channel name with a limit of 20 characters.
     */
    public void sendToServer(IMessage message) {
        if (channel.length() > 20) {
            throw new IllegalStateException("Channel name longer than 20 characters: " + channel);
        }
        ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        try {
            IMessage received = message.getClass().newInstance();
            received.fromBytes(buf);
            NetHandlerPlayServer connection = new NetHandlerPlayServer(Minecraft.func_71410_x().serverPlayer);
            // Handled at once on the caller's thread, whereas Forge uses a network thread.
            serverHandlers.get(message.getClass()).onMessage(received, new MessageContext(connection));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
