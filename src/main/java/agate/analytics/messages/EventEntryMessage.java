/*
 * Groups a list of event batches under one user ID and session ID. Each batch carries an event
 * group, a name and its key/value data.
 */
package agate.analytics.messages;

import agate.analytics.messages.data.EventBatchData;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class EventEntryMessage {
    private String UserID;
    private String SessionID;
    /**
     * Stays null until set, and the setter keeps the caller's list itself.
     */
    private ArrayList<EventBatchData> GameEventBatchData;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public ArrayList<EventBatchData> getGameEventBatchData() {
        return GameEventBatchData;
    }

    public void setGameEventBatchData(ArrayList<EventBatchData> gameEventBatchData) {
        GameEventBatchData = gameEventBatchData;
    }
}
