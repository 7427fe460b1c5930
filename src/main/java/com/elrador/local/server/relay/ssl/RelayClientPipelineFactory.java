/*
 * Builds a new Netty pipeline for each relay channel. Incoming bytes are decoded into HTTP
 * requests and handed to a RelayHandler, and outgoing strings and HTTP responses are encoded on
 * the way out.
 */
package com.elrador.local.server.relay.ssl;

import com.elrador.local.server.relay.RelayConnection;
import com.elrador.local.server.relay.RelayHandler;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.string.StringEncoder;

public class RelayClientPipelineFactory implements ChannelPipelineFactory {
    private RelayConnection conn;

    public RelayClientPipelineFactory(RelayConnection conn) {
        this.conn = conn;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("RequestDecoder", new HttpRequestDecoder());
        // Each pipeline gets its own RelayHandler, but all pipelines from one factory share the
        // RelayConnection given to the constructor.
        pipeline.addLast("RelayHandler", new RelayHandler(conn));
        pipeline.addLast("StringEncoder", new StringEncoder());
        pipeline.addLast("ResponseEncoder", new HttpResponseEncoder());
        return pipeline;
    }

}
