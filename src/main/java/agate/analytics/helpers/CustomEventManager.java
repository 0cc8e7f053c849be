package agate.analytics.helpers;

import agate.analytics.messages.data.EventData;

import java.util.ArrayList;

/**
 * Helper class to manage custom event
 */
public class CustomEventManager {

    private ArrayList<EventData> _eventData;

    public CustomEventManager()
    {
        _eventData = new ArrayList<>();
    }

    /**
     * Add single event data to the list
     * @param eventKey Event key
     * @param eventValue Event value
     */
    public void PushEvent(String eventKey, String eventValue)
    {
        EventData _data = new EventData();
        _data.setKey(eventKey);
        _data.setValue(eventValue);
        // Events keep insertion order, and a repeated key is stored as a separate entry.
        _eventData.add(_data);
    }

    /**
     * Clear the event data
     */
    public void ClearEventData()
    {
        _eventData.clear();
    }

    /**
     * Get the event data
     * @return the collected event data
     */
    public ArrayList<EventData> GetEventData()
    {
        // Returns the live list, so ClearEventData also empties any list already handed out.
        return _eventData;
    }

}
