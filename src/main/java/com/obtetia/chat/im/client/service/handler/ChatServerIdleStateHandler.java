/*
 * Adds keepalive on top of Netty's idle detection. When nothing has been written for the writer
 * timeout it sends a "ping" line. When nothing has been read for the reader timeout it counts the
 * event, and it closes the channel once the count reaches the retry limit. The counter is per
 * instance, and the adapter creates a new instance for each channel.
 */
package com.obtetia.chat.im.client.service.handler;

import cn.com.altalix.android.utils.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

public class ChatServerIdleStateHandler extends IdleStateHandler {
    private int readerIdleCount=0;
    /**
     * This is the number of reader-idle events allowed before closing. A value of 1 or less closes
     * the channel on the first event.
     */
    private int retry=1;
    public ChatServerIdleStateHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds,int retry) {
        super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
        this.retry=retry;
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        // Calling the superclass first still passes the idle event down the pipeline. All-idle
        // events get no further action here.
        super.channelIdle(ctx, evt);
        if (evt.state() == IdleState.WRITER_IDLE){
            Log.error("chat server send ping packet to client:"+ctx.channel().hashCode());
            ctx.channel().writeAndFlush("ping");
        }else if (evt.state() == IdleState.READER_IDLE){
            // With retry 2, the first event sets the count to 1 and logs a retry, and the second
            // sets it to 2, resets it and closes. Incoming data never resets the count; it is
            // reset only at the close.
            readerIdleCount++;
            if(readerIdleCount>=retry){
                readerIdleCount=0;
                Log.error("chat server no receive ping packet from client,will close..:"+ctx.channel().hashCode());
                ctx.channel().close();
            }else{
                Log.error("chat server no receive ping packet from client,will retry..:"+ctx.channel().hashCode());
            }
        }
    }


}
