package com.brivevio.tvlink.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * Runs one of the app's http servers: the comm server, which the
 * TV polls for commands and posts its events to, or the media
 * server, which the TV fetches media from.
 */
public class ServerHandle {
  public TvlinkRequestHandler commHandler;
  public MediaRequestHandler mediaHandler;
  private final HttpServer server;

  /**
   * Starts the server.
   * @param port the port to listen on.
   * @param listener the event listener of the comm server.
   * @param deviceName the app uuid, told to the TV.
   * @param kind "comm" or "media".
   * @throws IOException if the port can't be opened.
   */
  public ServerHandle(int port, UploadListener listener, String deviceName, String kind) throws IOException {
    ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
            .setListenerPort(port)
            // the ports are fixed: a restarted server opens its port again at once
            .setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
            .setServerInfo("TVLink/" + deviceName);

    if(kind.equals("comm")) {
      commHandler = new TvlinkRequestHandler();
      commHandler.setEventSink(listener);
      commHandler.setUuid(deviceName);
      bootstrap.registerHandler("*", commHandler);

    } else {
      mediaHandler = new MediaRequestHandler();
      bootstrap.registerHandler("*", mediaHandler);
    }

    server = bootstrap.create();
    server.start();
  }

  /**
   * Stops the server; its port can be opened again.
   */
  public void stop() {
    server.shutdown(0, TimeUnit.SECONDS);
  }
}
