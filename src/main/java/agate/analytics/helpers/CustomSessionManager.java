package agate.analytics.helpers;

import agate.analytics.messages.CustomSessionMessage;
import agate.analytics.messages.data.EventData;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Tracks at most one custom session at a time and mirrors it into its own JSON file under
 * DEFAULT_CUSTOM_SESSION_SAVE_PATH.
 */
public class CustomSessionManager {

    private boolean _isACustomSessionStart = false;
    private Date _currentSessionTime;
    private String _currentCustomSessionID;
    private String _currentCustomSessionFile;
    private ArrayList<EventData> _currentSessionData;

    public CustomSessionManager()
    {
       _currentSessionData = new ArrayList<>();
    }

    /**
     * Must run before StartCustomSession, which creates the file but not its directory.
     */
    public void InitializeCustomSession() throws IOException {
        File _saveLoc = new File(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH);

        if (!_saveLoc.exists()) {
            if (!_saveLoc.mkdirs()) {
                throw new IOException();
            }
        }

    }

    /**
     * Start creating event log for custom session
     * @param data Custom session data for custom session detail label
     */
    public void StartCustomSession(ArrayList<EventData> data) throws IOException {

        // A start while a session is running is ignored, keeping the first session's ID, start
        // time and data.
        if(!_isACustomSessionStart) {
            _currentSessionTime = new Date();
            String _generatedCustomSessionID = UUID.randomUUID().toString();
            _currentCustomSessionID = _generatedCustomSessionID.replace("-", "");
            // With ID "ab12", "custom_session-{custsessionid}.json" becomes
            // "custom_session-ab12.json" in the save directory.
            _currentCustomSessionFile = Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH + Settings.DEFAULT_CUSTOM_SESSION_SAVE_FILE.replace("{custsessionid}", _currentCustomSessionID);

            // The caller's list is kept by reference, so later changes to it appear in the next
            // persisted update.
            _currentSessionData = data;

            CustomSessionMessage customSession = new CustomSessionMessage();
            customSession.setUserID(Settings.USER_ID);
            // SESSION_ID is null unless SessionManager.CreateNewSession ran and TerminateSession
            // has not since.
            customSession.setSessionID(Settings.SESSION_ID);
            customSession.setCustomSessionStart(_currentSessionTime);
            customSession.setCustomSessionData(_currentSessionData);
            Gson gson = new Gson();
            String jsonText = gson.toJson(customSession);
            // write to file localy
            if (!new File(_currentCustomSessionFile).createNewFile()) {
                throw new IOException();
            }

            PrintWriter writer = new PrintWriter(_currentCustomSessionFile);
            writer.write(jsonText);
            writer.close();
            // The session counts as started once its file is written, so the custom session
            // worker never updates a half-made session.
            _isACustomSessionStart = true;
        }

    }

    /**
     * Update the event data
     * @param timeLength Time length in the form of second
     */
    public synchronized void UpdateCustomSessoinPersistence(float timeLength) throws IOException {

        // Each update rewrites the whole file with the given elapsed time. Nothing is written when
        // no session is running.
        if(_isACustomSessionStart) {
            // create custom session message
            CustomSessionMessage customSession = new CustomSessionMessage();
            customSession.setUserID(Settings.USER_ID);
            customSession.setSessionID(Settings.SESSION_ID);
            customSession.setCustomSessionStart(_currentSessionTime);
            customSession.setCustomSessionData(_currentSessionData);
            customSession.setCustomSessionTime(timeLength);
            // write the custom session data to file
            Gson gson = new Gson();
            String jsonText = gson.toJson(customSession);
            PrintWriter writer = new PrintWriter(_currentCustomSessionFile);
            writer.write(jsonText);
            writer.close();
        }
    }

    /**
     * Stop the custom session
     */
    public synchronized void StopCurrentCustomSession() {

        // Only clears the flag; the file keeps its last saved content. The next start creates a
        // new ID and file. Synchronized with the update, so a save under way ends before a send
        // reads the file.
        if(_isACustomSessionStart)
            _isACustomSessionStart = false;

    }

    /**
     * Return the custom session status
     * @return true while a custom session is running
     */
    public boolean GetCustomSessionStatus() {
        return _isACustomSessionStart;
    }

}
