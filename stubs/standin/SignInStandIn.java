// Part of the stand-in server (StandInServer): see that file.
package standin;

import com.sun.net.httpserver.HttpsServer;

public final class SignInStandIn {
    private SignInStandIn() {}

    static void register(HttpsServer server) {
    }
}
