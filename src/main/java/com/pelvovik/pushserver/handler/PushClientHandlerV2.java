/*
 * Netty inbound handler at the end of the push client pipeline. It receives decoded protobuf
 * Commands and passes any that carry a push message to the IPush service, first to display and
 * then to acknowledge. On a pipeline exception it closes the channel and asks the service to
 * connect again.
 */
package com.pelvovik.pushserver.handler;

import android.util.Log;

import com.pelvovik.common.buf.PushMessage;
import com.pelvovik.pushserver.service.IPush;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class PushClientHandlerV2 extends SimpleChannelInboundHandler<PushMessage.Command> {
    private String TAG = PushClientHandlerV2.class.getName();
    private IPush service;
    public PushClientHandlerV2(IPush service){
        this.service=  service;
    }

    /**
     * The channel is closed before calling connect(), which in PushServiceV2 only queues an HTTP
     * request and returns, so the event loop is not held while the new connection is set up.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (cause != null) {
            Log.e(TAG, "Unexpected exception from downstream." + cause);
            cause.printStackTrace();

        }
        ctx.close();
        service.connect();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Log.e(TAG,"channel inacvive" +ctx.channel().isActive()+" current channel： "+ctx.channel());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    /**
     * Commands without a push message are ignored; pushMsg runs before answer, so the notification
     * is posted before the server is acknowledged.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, PushMessage.Command msg) throws Exception {
        if (msg.hasPushMsg()) {
            service.pushMsg(msg);
            service.answer(msg);
        }
    }
}
