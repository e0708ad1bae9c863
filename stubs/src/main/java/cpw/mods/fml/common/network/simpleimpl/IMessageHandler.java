package cpw.mods.fml.common.network.simpleimpl;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
