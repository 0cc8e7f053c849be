/*
 * Keeps a batch of named, grouped events in memory and mirrors it as JSON to one file per batch
 * under the event buffer folder. InitEventPool must run first: it makes the folder, the first
 * batch ID and file, and the message that InsertEventToPool appends to. SaveEventPool rewrites the
 * current file with everything collected so far. CreateNewEventBatch closes a batch by saving it
 * one last time, moving to a new file name and emptying the list.
 */
package agate.analytics.helpers;

import agate.analytics.messages.EventEntryMessage;
import agate.analytics.messages.data.EventBatchData;
import agate.analytics.messages.data.EventData;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Helper class to manage event pool
 */
public class EventPool {

    /**
     * One message object lives for the whole pool, and each new batch reuses it with an emptied
     * list.
     */
    private EventEntryMessage _eventMessage;
    private String _currentEventFile;
    private String _currentEventID;

    public void InitEventPool() throws IOException {
        File _saveLoc = new File(Settings.DEFAULT_EVENT_FILE_PATH);
        if (!_saveLoc.exists()) // if the save path does not exists
        {
            if (!_saveLoc.mkdirs()) {
                throw new IOException();
            }
        }

        // create new event pool for the game
        _currentEventID = UUID.randomUUID().toString();
        // With the dashes removed an ID is 32 hex characters, so file names look like
        // event-<id>.json.
        _currentEventID = _currentEventID.replace("-", "");
        _eventMessage = new EventEntryMessage();
        _eventMessage.setUserID(Settings.USER_ID);
        // Copies the session ID set at this moment, so a session should already have been created.
        _eventMessage.setSessionID(Settings.SESSION_ID);
        _eventMessage.setGameEventBatchData(new ArrayList<EventBatchData>());

        _currentEventFile = Settings.DEFAULT_EVENT_FILE_PATH + Settings.DEFAULT_EVENT_FILE_NAME.replace("{eventid}", _currentEventID);

        // The ID is fresh, so an existing file means a clash and the start fails; the empty batch
        // is then written at once so the file holds valid JSON before any event arrives.
        if (!new File(_currentEventFile).createNewFile()) {
            throw new IOException();
        }

        Gson gson = new Gson();
        PrintWriter writer = new PrintWriter(_currentEventFile);
        String jsonText = gson.toJson(_eventMessage);
        writer.write(jsonText);
        writer.close();
    }

    /**
     * Create new event pool data
     * @throws FileNotFoundException
     */
    public void CreateNewEventBatch() throws FileNotFoundException {
        _currentEventID = UUID.randomUUID().toString();
        _currentEventID = _currentEventID.replace("-", "");
        // save the last event data

        PrintWriter writer = new PrintWriter(_currentEventFile);
        // The old file is written before the name changes, so the finished batch keeps its events.
        Gson gson = new Gson();
        String jsonString = gson.toJson(_eventMessage);
        writer.write(jsonString);
        writer.close();

        // change the event file directory
        _currentEventFile = Settings.DEFAULT_EVENT_FILE_PATH + Settings.DEFAULT_EVENT_FILE_NAME.replace("{eventid}", _currentEventID);
        // The list is cleared in place after the save, and anyone holding the message from
        // GetEventPoolData sees it emptied; the new file only appears on disk at the next
        // SaveEventPool.
        _eventMessage.getGameEventBatchData().clear();

    }

    /**
     * Insert single event to the pool
     * @param eventNameStr
     * @param eventGroup
     * @param data
     */
    public void InsertEventToPool(String eventNameStr, String eventGroup, ArrayList<EventData> data) {

        EventBatchData _batchData = new EventBatchData();
        _batchData.setEventName(eventNameStr);
        _batchData.setEventGroup(eventGroup);
        _batchData.setGameEventData(data);
        _eventMessage.getGameEventBatchData().add(_batchData);
    }

    /**
     * Write the current event pool to its file
     * @throws IOException
     */
    public void SaveEventPool() throws IOException {

        // The file name is null only before InitEventPool, so an early save does nothing.
        if(_currentEventFile!=null){
            PrintWriter writer = new PrintWriter(_currentEventFile);
            Gson gson = new Gson();
            String _jsontext = gson.toJson(_eventMessage);
            writer.write(_jsontext);
            writer.close();
        }

    }

    public EventEntryMessage GetEventPoolData()
    {
        return _eventMessage;
    }
}
