// Stand-in for Forge's IMessage, for building and running here only.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;

public interface IMessage {

    void fromBytes(ByteBuf buf);

    void toBytes(ByteBuf buf);
}
