/*
 * Plain session record: a user ID, a start Date and a float session time, with getters and setters
 * that store values as given.
 */
package agate.analytics.messages;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class SessionMessage {
    private String UserID;
    private Date StartTime;
    /**
     * Stays 0 until set.
     */
    private float SessionTime;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public Date getStartTime() {
        return StartTime;
    }

    public void setStartTime(Date startTime) {
        StartTime = startTime;
    }

    public float getSessionTime() {
        return SessionTime;
    }

    public void setSessionTime(float sessionTime) {
        SessionTime = sessionTime;
    }
}
