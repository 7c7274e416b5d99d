package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the video site the app reads (www.liveleak.com, with its images on
 * edge.liveleak.com), which can't be had here. It does the site's work from its own small
 * catalogue, stubs/catalogue.txt: feed pages, searches, item pages, comments, replies and images,
 * each in the form the app's parsers read. It listens on 127.0.0.1 port 80; the JVM's hosts file
 * stubs/hosts points both host names at it, so the app's URLs stay as they are.
 *
 * Run alone: java stubs/site/StandInSite.java (as root, for port 80).
 */
public class StandInSite {

	static final int PAGE_SIZE = 5, REPLIES_SHOWN = 2;
	static final String SITE = "http://www.liveleak.com", EDGE = "http://edge.liveleak.com/80281E";

	private static HttpServer server;
	private static final Map<String, Map<String, String>> items = new LinkedHashMap<>();
	private static final Map<String, Map<String, String>> comments = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in site on 127.0.0.1:80 with " + items.size() + " items; Ctrl-C stops it");
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		load(Paths.get(System.getProperty("stubs.catalogue", "stubs/catalogue.txt")).toString());
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StandInSite::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void load(String path) throws IOException {
		items.clear();
		comments.clear();
		Map<String, String> current = null;
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				String[] head = line.substring(1, line.length() - 1).split(" ");
				current = new HashMap<>();
				current.put("id", head[1]);
				(head[0].equals("item") ? items : comments).put(head[1], current);
			} else {
				int eq = line.indexOf('=');
				current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String path = exchange.getRequestURI().getPath();
			if (host != null && host.startsWith("edge."))
				send(exchange, 200, "image/png", image(path));
			else if (path.equals("/rss"))
				send(exchange, 200, "application/rss+xml", text(feed(query)));
			else if (path.equals("/view"))
				send(exchange, 200, "text/html", text(itemPage(query.get("i"))));
			else if (path.equals("/comment") && query.containsKey("parent_comment_id"))
				send(exchange, 200, "text/html", text(replies(query.get("parent_comment_id"))));
			else if (path.equals("/comment"))
				send(exchange, 200, "text/html", text(commentsPage(query.get("item_token"), query.get("sort_by"))));
			else
				send(exchange, 404, "text/plain", text("Not found"));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", text(e.toString()));
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/**
	 * A feed page (featured=1 or selection=NAME) or a search (q=words): the matching items of
	 * that page. Items marked unsafe are listed only with safe_mode=off.
	 */
	private static String feed(Map<String, String> query) {
		String feed = query.containsKey("featured") ? "featured" : query.getOrDefault("selection", "");
		String[] words = query.getOrDefault("q", "").toLowerCase(Locale.US).trim().split("\\s+");
		boolean search = query.containsKey("q"), unsafe = "off".equals(query.get("safe_mode"));
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> item : items.values()) {
			if (item.containsKey("unsafe") && !unsafe)
				continue;
			if (search ? matches(item, words) : list(item.get("feeds")).contains(feed))
				found.add(item);
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
				+ "<channel>\n<title>" + (search ? "Search" : feed) + "</title>\n");
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			Map<String, String> item = found.get(i);
			String title = escape(item.get("title"));
			// Search results mark the words found in the title, escaped as the feed's text
			for (String word : search ? words : new String[0])
				title = title.replaceAll("(?i)\\b(" + java.util.regex.Pattern.quote(word) + ")\\b",
						escape("<span class=\"highlight\">") + "$1" + escape("</span>"));
			rss.append("<item>\n<title>").append(title).append("</title>\n")
					.append("<link>").append(SITE).append("/view?i=").append(item.get("id")).append("</link>\n")
					.append("<description>").append(escape(item.get("description"))).append("</description>\n")
					.append("<pubDate>").append(item.get("date")).append("</pubDate>\n")
					.append("<dc:creator>").append(escape(item.get("uploader"))).append("</dc:creator>\n")
					.append("<media:thumbnail url=\"").append(EDGE).append("/thumbs/").append(item.get("id"))
					.append(".jpg\" width=\"120\" height=\"90\" />\n")
					.append("<media:Tags>").append(escape(item.get("tags"))).append("</media:Tags>\n</item>\n");
		}
		return rss.append("</channel>\n</rss>\n").toString();
	}

	private static boolean matches(Map<String, String> item, String[] words) {
		String text = (item.get("title") + " " + item.get("description") + " " + item.get("tags")).toLowerCase(Locale.US);
		for (String word : words) {
			if (word.isEmpty() || !text.contains(word))
				return false;
		}
		return true;
	}

	/**
	 * An item page: title, videos, details line and description. An unknown or deleted item
	 * answers with the deleted text.
	 */
	private static String itemPage(String token) {
		Map<String, String> item = items.get(token);
		StringBuilder html = new StringBuilder("<html>\n<body>\n");
		if (item == null || item.containsKey("deleted"))
			return html.append("<h2>This item has been deleted</h2>\n</body>\n</html>\n").toString();
		html.append("<span class=\"section_title\" style=\"float:left\">").append(escape(item.get("title")));
		if (item.containsKey("hd"))
			html.append("<img class=\"hd_video_icon\" src=\"").append(EDGE).append("/s/hd_video_icon.png\" />");
		html.append("</span>\n");
		for (String video : list(item.get("videos"))) {
			if (video.contains("youtube.com/embed"))
				html.append("<iframe width=\"640\" height=\"360\" src=\"").append(video).append("?rel=0\"></iframe>\n");
			else
				html.append("<script>\njwplayer(\"player\").setup({\n\tfile: \"").append(video).append("\",\n});\n</script>\n");
		}
		html.append("<span>Added:</span> ").append(item.get("added")).append(" <span>|</span> <span>Occurred On:</span> ")
				.append(item.get("occurred")).append("<br /><span>Location:</span> <a href=\"").append(SITE)
				.append("/browse?location=").append(item.get("location").replace(' ', '+')).append("\">")
				.append(escape(item.get("location"))).append("</a><span>|</span> <strong>Views:</strong> ").append(item.get("views"))
				.append(" | <strong>Comments:</strong> ").append(item.get("comments"))
				.append(" | <strong>Votes:</strong> <span id=\"item_votes\">").append(item.get("votes"))
				.append("</span> | <strong>Favorites:</strong> <span id=\"favorites\">").append(item.get("favorites"))
				.append("</span> | <strong>Shared:</strong> ").append(item.get("shared"))
				.append(" | <strong>Updates:</strong> ").append(item.get("updates")).append(" | <span class=\"more\"></span>\n");
		if (item.containsKey("body"))
			html.append("<div id=\"body_text\"><p>").append(item.get("body").replace("\\n", "\n"))
					.append("</p>\n<div class=\"clear\" style=\"clear:both\"></div></div>\n");
		return html.append("</body>\n</html>\n").toString();
	}

	/**
	 * An item's top-level comments in the asked order, each with its first replies and a mark
	 * where more replies can be loaded.
	 */
	private static String commentsPage(String token, String sort) {
		List<Map<String, String>> top = new ArrayList<>();
		for (Map<String, String> c : comments.values()) {
			if (c.get("item").equals(token) && !c.containsKey("parent"))
				top.add(c);
		}
		Comparator<Map<String, String>> byId = Comparator.comparingInt(c -> Integer.parseInt(c.get("id")));
		if ("newest".equals(sort))
			top.sort(byId.reversed());
		else if ("oldest".equals(sort))
			top.sort(byId);
		else
			top.sort(Comparator.comparingInt((Map<String, String> c) -> -Integer.parseInt(c.get("votes"))).thenComparing(byId));
		StringBuilder html = new StringBuilder("<div id=\"comment_container\">\n");
		for (Map<String, String> c : top) {
			List<Map<String, String>> replies = repliesOf(c.get("id"));
			html.append(comment(c, false, ""));
			if (replies.size() > REPLIES_SHOWN)
				html.append("<a class=\"load_more\" href=\"#\">Load more replies</a>\n");
			html.append("<div class=\"replies\">\n");
			for (Map<String, String> r : replies.subList(0, Math.min(REPLIES_SHOWN, replies.size())))
				html.append(comment(r, true, "</div>\n"));
			html.append("</div>\n</div>\n");
		}
		return html.append("</div>\n").toString();
	}

	private static String replies(String parent) {
		StringBuilder html = new StringBuilder("<div id=\"replies_container\">\n");
		for (Map<String, String> r : repliesOf(parent))
			html.append(comment(r, true, "</div>\n"));
		return html.append("</div>\n").toString();
	}

	private static List<Map<String, String>> repliesOf(String parent) {
		List<Map<String, String>> replies = new ArrayList<>();
		for (Map<String, String> c : comments.values()) {
			if (parent.equals(c.get("parent")))
				replies.add(c);
		}
		return replies;
	}

	private static String comment(Map<String, String> c, boolean reply, String close) {
		int votes = Integer.parseInt(c.get("votes"));
		StringBuilder html = new StringBuilder("<div class=\"comment").append(reply ? " reply" : "").append("\" data-id=\"")
				.append(c.get("id")).append("\">\n<img class=\"avatar\" src=\"").append(EDGE).append("/u/avatars/")
				.append(c.get("user")).append(".png\" />\n<span class=\"user\">").append(escape(c.get("user"))).append("</span>");
		if (c.containsKey("badge"))
			html.append("<img class=\"").append(c.get("badge")).append("\" src=\"").append(EDGE).append("/u/u/ll2/")
					.append(c.get("badge")).append(".png\" />");
		if (c.containsKey("flag"))
			html.append("\n<img class=\"flag\" src=\"").append(EDGE).append("/flags/").append(c.get("flag")).append(".png\" />");
		if (c.containsKey("location"))
			html.append("\n<span class=\"location\">").append(escape(c.get("location"))).append("</span>");
		return html.append("\n<span class=\"date\">").append(c.get("date")).append("</span>\n<span class=\"votes\">(")
				.append(votes > 0 ? "+" : "").append(votes).append(")</span>\n<div class=\"text\">").append(escape(c.get("text")))
				.append("</div>\n").append(close).toString();
	}

	/**
	 * A small PNG of one colour, chosen from the image's path.
	 */
	private static byte[] image(String path) throws IOException {
		// Every image request gets the same kind of picture: a plain 96 by 72 PNG of one colour,
		// picked from the path's hash. This holds whatever the path or file extension, so the .jpg
		// thumbnail paths also get a PNG, sent as image/png, where the real site serves actual
		// pictures.
		BufferedImage image = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
		Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, colour.getRGB());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static List<String> list(String value) {
		List<String> list = new ArrayList<>();
		for (String part : (value == null ? "" : value).split("[,\\s]+")) {
			if (!part.isEmpty())
				list.add(part);
		}
		return list;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
