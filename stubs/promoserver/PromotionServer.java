/*
 * Stand-in for the promotion server (the maker's; it can't be had): an HTTPS server on 127.0.0.1
 * that serves files from a data folder. A request with an app query value, such as
 * /crosspromo/interstitiel_android.php?app=com.veldanix.rider (the campaign) or
 * /crosspromo/policies_android.php?app=... (the consent policy), gets the file
 * <root>/crosspromo/interstitiel_android/<app>.json; any other request gets <root>/<path>, such
 * as an image. A missing file gets 404. Its certificate, for www.promo-host.example, is made once
 * per JVM with the JDK's keytool. useAsProxy points the JVM's https.proxyHost and https.proxyPort
 * at a tunnel to it and makes HttpsURLConnection trust that certificate, so the code's fixed
 * https:// URLs reach it unchanged. It uses the JDK's TLS, so a Robolectric test that starts it
 * turns Robolectric's Conscrypt off (@ConscryptMode(OFF)).
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PromotionServer
{
    private static final String HOST = "www.promo-host.example";
    private static final String PASSWORD = "promoserver";
    private static SSLContext sslContext;
    private final File root;
    private HttpsServer server;
    private ServerSocket tunnel;

    public PromotionServer(File root)
    {
        this.root = root;
    }

    public void start() throws IOException
    {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "promoserver tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void useAsProxy()
    {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public void stop()
    {
        try
        {
            tunnel.close();
        }
        catch (IOException e)
        {
            // nothing more to release; the server stops below
        }
        server.stop(0);
    }

    /**
     * A key pair and self-signed certificate for HOST, made by keytool into a temporary keystore,
     * that the server presents and the client trusts.
     */
    private static synchronized SSLContext sslContext() throws IOException
    {
        if (sslContext != null)
        {
            return sslContext;
        }
        File keystore = File.createTempFile("promoserver", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        try
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "promoserver", "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0)
            {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore))
            {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return sslContext;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Answers each CONNECT request, whatever host it names, and then relays the bytes both ways
     * between the client and the HTTPS server.
     */
    private void acceptTunnels()
    {
        while (!tunnel.isClosed())
        {
            try
            {
                final Socket client = tunnel.accept();
                Thread relay = new Thread(() -> relay(client), "promoserver relay");
                relay.setDaemon(true);
                relay.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void relay(Socket client)
    {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort()))
        {
            InputStream in = client.getInputStream();
            int matched = 0;
            while (matched < 4)
            {
                int b = in.read();
                if (b < 0)
                {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(target, client), "promoserver relay back");
            back.setDaemon(true);
            back.start();
            copy(client, target);
            back.join();
        }
        catch (IOException | InterruptedException e)
        {
            // the client or the server closed the connection
        }
    }

    private static void copy(Socket from, Socket to)
    {
        try
        {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException e)
        {
            // the other side closed the connection
        }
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
