/*
 * One named event batch: a group string, an event name and a list of key/value EventData entries.
 * The list is stored as passed and stays null until set.
 */
package agate.analytics.messages.data;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class EventBatchData {
    private String EventGroup;
    private String EventName;
    /**
     * Each entry is a single key/value string pair.
     */
    private ArrayList<EventData> GameEventData;

    public String getEventGroup() {
        return EventGroup;
    }

    public void setEventGroup(String eventGroup) {
        EventGroup = eventGroup;
    }

    public String getEventName() {
        return EventName;
    }

    public void setEventName(String eventName) {
        EventName = eventName;
    }

    public ArrayList<EventData> getGameEventData() {
        return GameEventData;
    }

    public void setGameEventData(ArrayList<EventData> gameEventData) {
        GameEventData = gameEventData;
    }
}
