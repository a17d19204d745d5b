/*
 * Callbacks the network handler uses: reconnect, acknowledge, register the client, show messages,
 * send heartbeats.
 */
package com.pelvovik.pushserver.service;

import com.pelvovik.common.buf.PushMessage;

public interface IPush {
    void connect();
    void answer(PushMessage.Command msg);
    void sendClientMsg();
    void pushMsg(PushMessage.Command msg);
    void heartBeat() throws InterruptedException;
}
