/*
 * Serves media files, a live stream, its status page and an RSS podcast feed over HTTP on the
 * loopback address only, with every path going through one handler that closes each exchange. Each
 * file is read whole and sent in a single response. A missing file, an unknown path or a null
 * status gives an empty 404.
 */
package com.selratia.alisan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the remote media hosts the playlists name: a small HTTP server on 127.0.0.1 that
 * serves plain media files (/media/...), a live stream (/stream) with its status page (/7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle),
 * and a podcast feed (/feed.xml, RSS 2.0) with one enclosure per file in the media folder's
 * podcast/ directory.
 */
public final class LocalMediaServer implements Closeable
{
  /** The port that the playlists' URLs name. */
  public static final int DEFAULT_PORT = 18089;

  private final File mediaDir;
  private final HttpServer server;
  private volatile String status = "1,1,1,100,1,128,Live stream";

  public LocalMediaServer(int port, File mediaDir) throws IOException
  {
    this.mediaDir = mediaDir;
    this.server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.server.createContext("/", this::handle);
  }

  public LocalMediaServer start()
  {
    server.start();
    return this;
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public String url(String path)
  {
    return "http://127.0.0.1:" + getPort() + path;
  }

  /** Sets the body of the status page; null makes the page missing. */
  public void setStatus(String status)
  {
    this.status = status;
  }

  @Override
  public void close()
  {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    try
    {
      if (path.equals("/7.html") && status != null)
      {
        send(exchange, 200, "text/html",
          ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
      }
      else if (path.equals("/feed.xml"))
      {
        send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
      }
      else if (path.equals("/stream"))
      {
        sendFile(exchange, new File(mediaDir, "stream.wav"));
      }
      else if (path.startsWith("/media/"))
      {
        sendFile(exchange, new File(mediaDir, path.substring("/media/".length())));
      }
      else
      {
        send(exchange, 404, "text/plain", new byte[0]);
      }
    }
    finally
    {
      exchange.close();
    }
  }

  private String feed()
  {
    final StringBuilder xml = new StringBuilder(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
        + "<title>Podcast</title><link>" + url("/feed.xml") + "</link>\n");
    final File[] files = new File(mediaDir, "podcast").listFiles(File::isFile);
    if (files != null)
    {
      Arrays.sort(files);
      for (final File file : files)
      {
        final String name = file.getName();
        xml.append("<item><title>").append(name.replaceFirst("\\.[^.]*$", ""))
          .append("</title><description>").append(name).append("</description>")
          .append("<enclosure url=\"").append(url("/media/podcast/" + name))
          .append("\" length=\"").append(file.length())
          .append("\" type=\"").append(mimeType(name)).append("\"/></item>\n");
      }
    }
    return xml.append("</channel></rss>\n").toString();
  }

  private static String mimeType(String name)
  {
    return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/wav";
  }

  private static void sendFile(HttpExchange exchange, File file) throws IOException
  {
    if (file.isFile())
    {
      send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
    }
    else
    {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body)
    throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
  }
}
