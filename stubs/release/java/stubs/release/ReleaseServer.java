// Release server stand-in: GitHub's releases Atom feed (github.com/OWNER/REPO/releases.atom) and REST releases API (api.github.com/repos/OWNER/REPO/releases), served on loopback.
package stubs.release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the releases the run publishes, newest first as GitHub lists them. The feed carries no
 * prerelease flag (GitHub's does not); the API does. {@link #start()} also points
 * https://github.com and https://api.github.com at this server, once per JVM, with a URL stream
 * handler factory; every other URL stays with the JDK. The two hosts' paths do not overlap, so
 * the path alone tells feed from API.
 */
public final class ReleaseServer {
    /** One release as the run publishes it. */
    public static final class Release {
        final String tag;
        final String name;
        final String body;
        final boolean prerelease;
        final Instant published;

        public Release(String tag, String name, String body, boolean prerelease, Instant published) {
            this.tag = tag;
            this.name = name;
            this.body = body;
            this.prerelease = prerelease;
            this.published = published;
        }
    }

    private static ReleaseServer instance;

    private final HttpServer http;
    private volatile List<Release> releases = new ArrayList<>();
    /** Status of the feed and of the API; anything but 200 answers with an error body. */
    public volatile int feedStatus = 200;
    public volatile int apiStatus = 200;
    /** The feed answers 200 with no entries, as it does for a repository it has not indexed. */
    public volatile boolean feedEmpty;
    public final AtomicInteger feedHits = new AtomicInteger();
    public final AtomicInteger apiHits = new AtomicInteger();

    private ReleaseServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The server of this JVM, started and wired to the two GitHub hosts on first use. */
    public static synchronized ReleaseServer start() throws IOException {
        if (instance == null) {
            instance = new ReleaseServer();
            URLStreamHandler redirect = new Redirect(new URL("https://localhost/"), instance.http.getAddress().getPort());
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? redirect : null);
        }
        return instance;
    }

    /** Replaces what is published: newest first, as GitHub lists releases. */
    public void publish(Release... list) {
        releases = new ArrayList<>(Arrays.asList(list));
    }

    /** Sets the server back to serving its releases normally. */
    public void heal() {
        feedStatus = 200;
        apiStatus = 200;
        feedEmpty = false;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/releases.atom")) {
            feedHits.incrementAndGet();
            String page = "https://github.com" + path.substring(0, path.length() - ".atom".length());
            reply(exchange, feedStatus, "application/atom+xml; charset=utf-8",
                    feedStatus == 200 ? feed(page) : "<html><body>Server Error</body></html>");
        } else if (path.startsWith("/repos/") && path.endsWith("/releases")) {
            apiHits.incrementAndGet();
            String page = "https://github.com" + path.substring("/repos".length());
            // The error body carries only a message field, unlike the GitHub REST API, whose
            // rate-limit reply also carries a documentation_url.
            reply(exchange, apiStatus, "application/json; charset=utf-8", apiStatus == 200
                    ? api(page, perPage(exchange.getRequestURI().getQuery()))
                    : new JSONObject().put("message", "API rate limit exceeded").toString());
        } else {
            reply(exchange, 404, "text/plain", "Not Found");
        }
    }

    private String feed(String page) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en-US\">\n"
                + "  <id>tag:github.com,2008:" + page + "</id>\n"
                + "  <link type=\"text/html\" rel=\"alternate\" href=\"" + page + "\"/>\n"
                + "  <link type=\"application/atom+xml\" rel=\"self\" href=\"" + page + ".atom\"/>\n"
                + "  <title>Release notes</title>\n");
        List<Release> list = releases;
        if (!list.isEmpty()) {
            xml.append("  <updated>").append(list.get(0).published).append("</updated>\n");
        }
        for (Release r : feedEmpty ? new ArrayList<Release>() : list) {
            String html = "<p>" + escape(r.body).replace("\n", "<br>") + "</p>";
            xml.append("  <entry>\n")
                    .append("    <id>tag:github.com,2008:Repository/1/").append(escape(r.tag)).append("</id>\n")
                    .append("    <updated>").append(r.published).append("</updated>\n")
                    .append("    <link rel=\"alternate\" type=\"text/html\" href=\"").append(page)
                    .append("/tag/").append(escape(r.tag)).append("\"/>\n")
                    .append("    <title>").append(escape(r.name)).append("</title>\n")
                    .append("    <content type=\"html\">").append(escape(html)).append("</content>\n")
                    .append("  </entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    private String api(String page, int perPage) throws JSONException {
        JSONArray array = new JSONArray();
        List<Release> list = releases;
        for (int i = 0; i < list.size() && i < perPage; i++) {
            Release r = list.get(i);
            array.put(new JSONObject()
                    .put("tag_name", r.tag)
                    .put("name", r.name)
                    .put("body", r.body)
                    .put("html_url", page + "/tag/" + r.tag)
                    .put("draft", false)
                    .put("prerelease", r.prerelease)
                    .put("created_at", r.published.toString())
                    .put("published_at", r.published.toString()));
        }
        return array.toString();
    }

    /**
     * The page parameter is ignored, so every request gets the first page, unlike the GitHub REST
     * API, which serves later pages by it.
     */
    private static int perPage(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("per_page=")) {
                // A per_page above 100 is passed through unchanged, unlike the GitHub REST API,
                // which caps it at 100.
                return Integer.parseInt(pair.substring("per_page=".length()));
            }
        }
        return 30;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** https to the two GitHub hosts goes to the loopback port over http; the rest to the JDK. */
    private static final class Redirect extends URLStreamHandler {
        private final URL jdk;
        private final int port;

        Redirect(URL jdk, int port) {
            this.jdk = jdk;
            this.port = port;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String host = url.getHost();
            if (host.equals("github.com") || host.equals("api.github.com")) {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile())
                        .openConnection(Proxy.NO_PROXY);
            }
            // a URL made in the context of one made before the factory keeps the JDK's handler
            URL plain = new URL(jdk, url.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        }
    }
}
