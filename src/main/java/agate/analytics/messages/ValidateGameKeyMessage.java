/*
 * Carries only a client secret key and an analytic ID, the same pair BatchMessage holds, with no
 * data lists.
 */
package agate.analytics.messages;

import androidx.annotation.Keep;

@Keep
public class ValidateGameKeyMessage {
    private String ClientSecretKey;

    public String getAnalyticID() {
        return AnalyticID;
    }

    public void setAnalyticID(String analyticID) {
        AnalyticID = analyticID;
    }

    private String AnalyticID;

    public String getClientSecretKey() {
        return ClientSecretKey;
    }

    public void setClientSecretKey(String clientSecretKey) {
        ClientSecretKey = clientSecretKey;
    }
}
