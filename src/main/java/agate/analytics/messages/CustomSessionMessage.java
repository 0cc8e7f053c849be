/*
 * Record of one custom session: user and session IDs, a start Date, an elapsed time as a float,
 * and a list of key/value EventData entries. All fields are stored as passed, without copying.
 */
package agate.analytics.messages;

import agate.analytics.messages.data.EventData;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Date;

@Keep
public class CustomSessionMessage {


    private String UserID;
    private String SessionID;
    /**
     * Date is mutable and kept by reference, so changing the caller's Date later changes this
     * record too.
     */
    private Date CustomSessionStart;
    /**
     * A float that stays 0 until the setter is called.
     */
    private float CustomSessionTime;
    /**
     * Stays null until set, not an empty list.
     */
    private ArrayList<EventData> CustomSessionData;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public Date getCustomSessionStart() {
        return CustomSessionStart;
    }

    public void setCustomSessionStart(Date customSessionStart) {
        CustomSessionStart = customSessionStart;
    }

    public float getCustomSessionTime() {
        return CustomSessionTime;
    }

    public void setCustomSessionTime(float customSessionTime) {
        CustomSessionTime = customSessionTime;
    }

    public ArrayList<EventData> getCustomSessionData() {
        return CustomSessionData;
    }

    public void setCustomSessionData(ArrayList<EventData> customSessionData) {
        CustomSessionData = customSessionData;
    }
}
