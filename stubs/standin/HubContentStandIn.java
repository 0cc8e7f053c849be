// Stand-in for the hub's content servers, part of StandInServer. On storage.googleapis.com it serves
// /portal.studio.example/<data folder>/configs/menu.json, .../configs/games/<gameId>/menu-override.json
// (each with its version; while overrideAliases is empty, no game has an override: 404) and the icon
// PNGs they name (.../icons/<alias>.png, drawn here, one colour per alias; 404 for those in missingIcons).
// On the portal API hosts it answers POST /News/GetCategoryByGameId with the news categories kept for the
// posted gameID. Versions, menu entries, missing icons and categories can be changed by a test.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class HubContentStandIn {
    private static final String FOLDER = "/portal.studio.example/";

    /** Version and aliases of menu.json. */
    public static volatile String menuVersion = "1.0.0";
    public static final List<String> menuAliases = new CopyOnWriteArrayList<>(List.of("home", "news", "events"));
    /** Version and aliases of every game's menu-override.json. */
    public static volatile String overrideVersion = "1.0.0";
    public static final List<String> overrideAliases = new CopyOnWriteArrayList<>(List.of("home", "news", "events"));
    /** Aliases whose icon is not found (404). */
    public static final List<String> missingIcons = new CopyOnWriteArrayList<>();
    /** News category names per gameID. */
    public static final Map<String, List<String>> categories = new ConcurrentHashMap<>();
    /** Path of every request received, oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private HubContentStandIn() {}

    static void register(HttpsServer server) {
        server.createContext(FOLDER, HubContentStandIn::content);
        server.createContext("/News/GetCategoryByGameId", HubContentStandIn::categories);
    }

    private static void content(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.substring(FOLDER.length()).split("/");
        String base = "https://storage.googleapis.com" + FOLDER + parts[0];
        if (parts.length == 3 && parts[1].equals("configs") && parts[2].equals("menu.json")) {
            StandInServer.send(exchange, 200, menu(menuVersion, menuAliases, base, ""));
        } else if (parts.length == 5 && parts[1].equals("configs") && parts[2].equals("games")
                && parts[4].equals("menu-override.json") && !overrideAliases.isEmpty()) {
            StandInServer.send(exchange, 200, menu(overrideVersion, overrideAliases, base, parts[3] + "/"));
        } else if (parts.length == 3 && parts[1].equals("icons") && parts[2].endsWith(".png")
                && !missingIcons.contains(parts[2].substring(0, parts[2].length() - 4))) {
            StandInServer.send(exchange, 200, "image/png", icon(parts[2].substring(0, parts[2].length() - 4)));
        } else {
            StandInServer.send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String menu(String version, List<String> aliases, String base, String game) {
        StringBuilder json = new StringBuilder("{\"version\":\"" + version + "\",\"menu\":[");
        for (String alias : aliases) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"alias\":\"").append(alias).append("\",\"icon\":\"").append(base).append("/icons/")
                    .append(alias).append(".png\",\"url\":{\"potrait\":\"https://portal.studio.example/en/")
                    .append(game).append(alias).append("\"}}");
        }
        return json.append("]}").toString();
    }

    private static byte[] icon(String alias) throws IOException {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((alias.hashCode() & 0xff) / 255f, 0.7f, 0.9f);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void categories(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Matcher gameId = Pattern.compile("\"gameID\"\\s*:\\s*\"([^\"]*)\"").matcher(StandInServer.body(exchange));
        if (!"POST".equals(exchange.getRequestMethod()) || !gameId.find()) {
            StandInServer.send(exchange, 400, "{\"error\":\"gameID required\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"newsCategories\":[");
        List<String> names = categories.getOrDefault(gameId.group(1), List.of());
        for (int i = 0; i < names.size(); i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"name\":\"")
                    .append(names.get(i)).append("\",\"gameID\":\"").append(gameId.group(1))
                    .append("\",\"createDate\":\"2024-01-01T00:00:00\",\"updateDate\":\"2024-01-01T00:00:00\"}");
        }
        StandInServer.send(exchange, 200, json.append("]}").toString());
    }
}
