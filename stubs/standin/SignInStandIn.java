// Stand-in for the sign-in (OpenID Connect) servers of both account SDKs, part of StandInServer: a
// plain provider with one user that it always approves. It serves discovery, authorization (a
// redirect with a code), token (authorization_code with PKCE, and refresh_token grants), userinfo,
// end_session and /health. Tokens are unsigned JWTs ("alg": "none"): nothing here checks signatures.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the sign-in endpoints from three in-memory maps: authorize stores its query under a
 * fresh code, token trades a code or refresh token for unsigned tokens and records the access
 * token, and userinfo accepts only tokens that token recorded.
 */
public final class SignInStandIn {
    public static final String USER_ID = "player-1";
    static final String USER_INFO = "{\"sub\":\"" + USER_ID + "\",\"name\":\"Test Player\","
            + "\"preferred_username\":\"player1\",\"nickname\":\"player\",\"email\":\"player1@example.test\"}";
    /** Seconds an access token lives. */
    public static volatile long tokenLifetime = 3600;
    /** What /health answers as its status ("Healthy", "Degraded", ...); null makes it answer 500, BROKEN a body that is not JSON. */
    public static volatile String health = "Healthy";
    public static final String BROKEN = "<broken>";
    /** False makes /userinfo answer 503, as a user info server that is down. */
    public static volatile boolean userInfoUp = true;
    /** The id_token_hint of every end_session request, oldest first. */
    public static final List<String> endedSessions = new ArrayList<>();

    private static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private SignInStandIn() {}

    static void register(HttpsServer server) {
        server.createContext("/.well-known/openid-configuration", SignInStandIn::discovery);
        server.createContext("/authorize", SignInStandIn::authorize);
        server.createContext("/token", SignInStandIn::token);
        server.createContext("/userinfo", SignInStandIn::userInfo);
        server.createContext("/end_session", SignInStandIn::endSession);
        // The key set is always empty here, whereas a real provider publishes the keys its tokens
        // are signed with.
        server.createContext("/jwks", exchange -> StandInServer.send(exchange, 200, "{\"keys\":[]}"));
        server.createContext("/health", exchange -> {
            String status = health;
            if (status == null) {
                StandInServer.send(exchange, 500, "{\"error\":\"down\"}");
            } else if (status.equals(BROKEN)) {
                StandInServer.send(exchange, 200, "text/plain", "status: ?".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServer.send(exchange, 200, "{\"status\":\"" + status + "\"}");
            }
        });
    }

    private static String issuer(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void discovery(HttpExchange exchange) throws IOException {
        String issuer = issuer(exchange);
        StandInServer.send(exchange, 200, "{\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + issuer + "/authorize\","
                + "\"token_endpoint\":\"" + issuer + "/token\","
                + "\"userinfo_endpoint\":\"" + issuer + "/userinfo\","
                + "\"end_session_endpoint\":\"" + issuer + "/end_session\","
                + "\"jwks_uri\":\"" + issuer + "/jwks\","
                + "\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"none\"],"
                + "\"code_challenge_methods_supported\":[\"S256\",\"plain\"]}");
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            StandInServer.send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        query.put("issuer", issuer(exchange));
        // Codes here never expire and go away only when redeemed, unlike a real provider's
        // short-lived codes.
        codes.put(code, query);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "");
        redirect(exchange, location);
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(StandInServer.body(exchange));
        Map<String, String> grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(String.valueOf(form.get("code")));
            // Only redirect_uri and the PKCE verifier are checked here; a real provider also
            // rejects a code that was issued to another client_id.
            if (grant == null || !grant.get("redirect_uri").equals(form.get("redirect_uri"))
                    || !verifierMatches(grant, form.get("code_verifier"))) {
                StandInServer.send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (grant == null) {
                StandInServer.send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else {
            StandInServer.send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String scope = grant.getOrDefault("scope", "openid");
        String accessToken = jwt("{\"iss\":\"" + grant.get("issuer") + "\",\"sub\":\"" + USER_ID
                + "\",\"client_id\":\"" + grant.get("client_id") + "\",\"scope\":[\"" + scope.replace(" ", "\",\"")
                + "\"],\"jti\":\"" + UUID.randomUUID() + "\",\"iat\":" + now + ",\"exp\":" + (now + tokenLifetime) + "}");
        String nonce = grant.containsKey("nonce") && form.containsKey("code") ? ",\"nonce\":\"" + grant.get("nonce") + "\"" : "";
        String idToken = jwt("{\"iss\":\"" + grant.get("issuer") + "\",\"sub\":\"" + USER_ID + "\",\"aud\":\""
                + grant.get("client_id") + "\",\"iat\":" + now + ",\"exp\":" + (now + tokenLifetime) + nonce + "}");
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, grant);
        accessTokens.put(accessToken, USER_ID);
        StandInServer.send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + tokenLifetime + ",\"refresh_token\":\"" + refreshToken + "\","
                + "\"id_token\":\"" + idToken + "\",\"scope\":\"" + scope + "\"}");
    }

    private static void userInfo(HttpExchange exchange) throws IOException {
        if (!userInfoUp) {
            StandInServer.send(exchange, 503, "{\"error\":\"down\"}");
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Recorded access tokens stay valid for good because their exp claim is never checked,
        // while a real provider answers 401 once a token has expired.
        if (!authorization.startsWith("Bearer ") || !accessTokens.containsKey(authorization.substring(7))) {
            StandInServer.send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        StandInServer.send(exchange, 200, USER_INFO);
    }

    private static void endSession(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        synchronized (endedSessions) {
            endedSessions.add(query.get("id_token_hint"));
        }
        // Any post_logout_redirect_uri is followed here, whereas a real provider requires it to be
        // registered for the client.
        String redirect = query.get("post_logout_redirect_uri");
        if (redirect == null) {
            StandInServer.send(exchange, 200, "{}");
            return;
        }
        redirect(exchange, redirect + (query.containsKey("state")
                ? (redirect.contains("?") ? "&" : "?") + "state=" + encode(query.get("state")) : ""));
    }

    private static boolean verifierMatches(Map<String, String> grant, String verifier) {
        String challenge = grant.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if (!"S256".equals(grant.get("code_challenge_method"))) {
            return challenge.equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (Exception e) {
            return false;
        }
    }

    private static String jwt(String claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
