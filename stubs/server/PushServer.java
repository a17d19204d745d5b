// Stand-in for the app's push server (not the real one): netty, varint32 length + PushMessage.Command.
package server;

import com.google.protobuf.ByteString;
import com.pelvovik.common.buf.PushMessage.Command;
import com.pelvovik.common.buf.PushMessage.CommandId;
import com.pelvovik.common.buf.PushMessage.PushMsg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

class PushServer {
    final int port;
    final List<String> answers = new CopyOnWriteArrayList<>();
    final Map<Long, Channel> clients = new ConcurrentHashMap<>();
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;

    PushServer(Api api) throws InterruptedException {
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
                                new ProtobufDecoder(Command.getDefaultInstance()),
                                new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(),
                                new SimpleChannelInboundHandler<Command>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, Command c) {
                                        if (c.getCommandId() == CommandId.CLIENT_CONNECT) {
                                            Long uid = api.sessions.get(c.getClientInfo().getSso());
                                            if (uid != null)
                                                clients.put(uid, ctx.channel());
                                        } else if (c.getCommandId() == CommandId.ANSWER) {
                                            answers.add(c.getMsgId());
                                        }
                                    }
                                });
                    }
                }).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).sync().channel();
        port = ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /** Sends a PUSH to the user if connected. */
    void push(long uid, String title, String sub, String url, String msgId) {
        Channel ch = clients.get(uid);
        if (ch != null && ch.isActive())
            ch.writeAndFlush(Command.newBuilder().setCommandId(CommandId.PUSH).setPushMsg(PushMsg.newBuilder()
                    .setMainTitle(ByteString.copyFromUtf8(title)).setSubTitle(ByteString.copyFromUtf8(sub))
                    .setUrl(url).setMsgId(msgId)).build());
    }

    void close() {
        channel.close();
        group.shutdownGracefully();
    }
}
