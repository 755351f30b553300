/*
 * Stand-in for the promotion server (the maker's; it can't be had): an HTTP server on 127.0.0.1
 * that serves files from a data folder. A request with an app query value, such as
 * /crosspromo/interstitiel_android.php?app=com.veldanix.rider (the campaign) or
 * /crosspromo/policies_android.php?app=... (the consent policy), gets the file
 * <root>/crosspromo/interstitiel_android/<app>.json; any other request gets <root>/<path>, such
 * as an image. A missing file gets 404. useAsProxy points the JVM's http.proxyHost and
 * http.proxyPort at it, so the code's fixed http:// URLs reach it unchanged.
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

public class PromotionServer
{
    private final File root;
    private HttpServer server;

    public PromotionServer(File root)
    {
        this.root = root;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void useAsProxy()
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String app = null;
        if (uri.getRawQuery() != null)
        {
            for (String pair : uri.getRawQuery().split("&"))
            {
                if (pair.startsWith("app="))
                {
                    app = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
        }
        File file = app == null ? new File(root, path) : new File(root, path.replace(".php", "") + "/" + app + ".json");
        if (!file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
