// Stand-in for Forge's IMessageHandler, for building and running here only.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {

    REPLY onMessage(REQ message, MessageContext ctx);
}
