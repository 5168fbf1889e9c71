/*
 * Stand-in for the two servers TinyLJ talks to, which can't be had here: the journal server behind
 * the fixed endpoint in TinyLJ.startApp (POST /interface/flat/, mode=postevent) and the update
 * server behind the fixed descriptor address in NetworkPost.checkVersion (any other GET, served
 * from a downloads folder). The MIDlet reaches it through the JVM's http.proxyHost and
 * http.proxyPort, so requests arrive with absolute URIs; only their path counts here.
 *
 * Start: java stubs/server/JournalServer.java PORT DOWNLOADS USER:PASSWORD...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class JournalServer implements HttpHandler
{
    private final File downloads;
    private final Map<String, String> passwords;

    /** The posted entries, decoded, under their item numbers from 1. */
    public final Map<Integer, Map<String, String>> entries = new TreeMap<Integer, Map<String, String>>();

    public JournalServer(int port, File downloads, Map<String, String> passwords) throws IOException
    {
        this.downloads = downloads;
        this.passwords = passwords;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        Map<String, String> passwords = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++)
            passwords.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        new JournalServer(Integer.parseInt(args[0]), new File(args[1]), passwords);
        System.out.println("JournalServer on port " + args[0] + ", downloads from " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && "/interface/flat/".equals(path))
        {
            answer(exchange, 200, flat(new String(readAll(exchange.getRequestBody()), "ISO-8859-1").trim()));
            return;
        }
        File file = new File(downloads, path);
        if (file.isFile())
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        else
            answer(exchange, 404, "Not found\n".getBytes("UTF-8"));
    }

    private byte[] flat(String body) throws IOException
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // Only postevent is handled here. Every other mode, such as login, which the real flat
        // interface serves, gets a FAIL reply.
        if (!"postevent".equals(fields.get("mode")))
            return reply("success", "FAIL", "errmsg", "Unknown method: " + fields.get("mode"));
        String password = passwords.get(fields.get("user"));
        if (password == null)
            return reply("success", "FAIL", "errmsg", "Invalid username");
        // Only hpassword is compared here. A plain password field, which the real flat interface
        // also accepts, fails as an invalid password.
        if (!md5Hex(password).equals(fields.get("hpassword")))
            return reply("success", "FAIL", "errmsg", "Invalid password");
        int itemId;
        synchronized (entries)
        {
            itemId = entries.size() + 1;
            entries.put(itemId, fields);
        }
        System.out.println("entry " + itemId + ": user " + fields.get("user")
                + ", security " + fields.get("security") + (fields.containsKey("allowmask") ? " allowmask " + fields.get("allowmask") : "")
                + ", date " + fields.get("year") + "-" + fields.get("mon") + "-" + fields.get("day") + " " + fields.get("hour") + ":" + fields.get("min")
                + ", mood " + fields.get("prop_current_mood")
                + "\nsubject: " + fields.get("subject") + "\nevent: " + fields.get("event"));
        return reply("success", "OK", "itemid", Integer.toString(itemId));
    }

    private static byte[] reply(String... lines) throws IOException
    {
        StringBuilder text = new StringBuilder();
        for (String line : lines)
            text.append(line).append('\n');
        return text.toString().getBytes("UTF-8");
    }

    private static String md5Hex(String password) throws IOException
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
