// Stand-in for the MySpeed Server host: its log, its database and its start, which loads one plug-in
// and serves the plug-in's HTTP pages and the admin settings page /config.
package myspeedserver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Vector;

public class Boot
{
    /**
     * Writes a line to the application log, here standard output.
     * @param line the line.
     */
    public static void appLog(String line)
    {
        System.out.println(new Date() + " " + line);
    }

    /**
     * Tells the host that a server started or stopped. The host redraws its status window;
     * this stand-in has none.
     */
    public static void updateServerStatus()
    {
    }

    /**
     * Gets the results database.
     * @return the database in the folder named by the ResultsFolder setting (default results).
     */
    public static Database getDatabase()
    {
        return new Database(new File(INI.getValue("ResultsFolder", "results")));
    }

    /**
     * Loads a plug-in, starts it and its server.
     * @param className the plug-in's class.
     * @return the started plug-in.
     * @throws Exception when the class cannot be loaded or the plug-in does not start.
     */
    public static IPlugin loadPlugin(String className) throws Exception
    {
        IPlugin plugin = (IPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        if (!plugin.startup())
        {
            throw new IllegalStateException(className + " did not start");
        }
        plugin.setEnabled(true);
        plugin.startServer();
        appLog("Plug-in " + className + " started");
        return plugin;
    }

    /**
     * Shuts a plug-in down.
     * @param plugin the plug-in.
     */
    public static void unloadPlugin(IPlugin plugin)
    {
        plugin.shutdown();
        plugin.setEnabled(false);
        appLog("Plug-in " + plugin.getClass().getName() + " shut down");
    }

    /**
     * Answers one HTTP request: /config through the admin settings, any other path through the plug-in.
     * @param plugin the plug-in.
     * @param exchange the request.
     * @throws IOException when the answer cannot be written.
     */
    private static void serve(IPlugin plugin, HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        KeyValueLine params = new KeyValueLine(query);
        HttpResponse response;
        if (path.equals("/config"))
        {
            if (query != null && query.length() > 0)
            {
                plugin.setServerConfig(params);
                plugin.reconfigureServer();
            }
            String[][] config = plugin.getServerConfig();
            StringBuffer text = new StringBuffer();
            for (int a = 0; config != null && a < config[0].length; a++)
            {
                text.append(config[0][a] + "=" + config[1][a] + "\n");
            }
            response = new HttpResponse(200, "text/plain", text.toString());
        }
        else
        {
            response = plugin.getHttpResponse(new MySpeedClient(), path, params, new Vector(), new Vector(), false);
            if (response == null)
            {
                response = new HttpResponse(404);
            }
        }
        if (response.contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        exchange.sendResponseHeaders(response.status, response.body == null ? -1 : response.body.length);
        if (response.body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    /**
     * Starts the host: loads the plug-in named on the command line and serves HTTP on the
     * HttpPort setting (default 8080) at the ServerAddress setting (default any address).
     * @param args the plug-in's class name.
     * @throws Exception when the plug-in or the HTTP server does not start.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -cp <classes> myspeedserver.server.Boot <plug-in class>");
            System.exit(2);
        }
        final IPlugin plugin = loadPlugin(args[0]);
        String address = INI.getServerAddress();
        int port = INI.getValue("HttpPort", 8080);
        final HttpServer server = HttpServer.create(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> serve(plugin, exchange));
        server.start();
        appLog("HTTP server started (ip=" + (address == null ? "any/all" : address) + ", port=" + port + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            server.stop(0);
            unloadPlugin(plugin);
        }));
    }
}
