/*
 * Starts a session by setting the shared Settings.SESSION_ID and writing its start record to a
 * session-<id>.json file, then keeps rewriting that file with the elapsed time. Other helpers copy
 * Settings.SESSION_ID when they build their messages, so CreateNewSession must run before them,
 * and UpdateSessionPersistence needs a live session file.
 */
package agate.analytics.helpers;

import agate.analytics.messages.SessionMessage;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Helper class to manage session
 */
public class SessionManager {

    private Date _currentSessionTime;
    private String _currentSessionFile;
    private ArrayList<String> _unsentFile = new ArrayList<>();
    private HttpRequest _httpRequest = new HttpRequest();

    public void CreateNewSession() throws IOException {

        File _path = new File(Settings.DEFAULT_SESSION_SAVE_PATH);

        if(!_path.exists())
        {
            if(!_path.mkdirs())
            {
               throw new IOException();
            }
        }

        String sessionID = UUID.randomUUID().toString();
        // This is global, so every message built later in this process carries this ID until
        // TerminateSession sets it to null.
        Settings.SESSION_ID = sessionID.replace("-","");
        _currentSessionTime = new Date();

        SessionMessage _sessionMessage = new SessionMessage();
        _sessionMessage.setUserID(Settings.USER_ID);
        _sessionMessage.setStartTime(_currentSessionTime);
        Gson gson = new Gson();
        String message = gson.toJson(_sessionMessage);
        _currentSessionFile = Settings.DEFAULT_SESSION_SAVE_PATH + Settings.DEFAULT_SESSION_SAVE_FILE.replace("{sessionid}", Settings.SESSION_ID);

        // The ID is freshly generated, so an existing file means a clash and the start fails with
        // IOException.
        if (!new File(_currentSessionFile).createNewFile()) {
            throw new IOException();
        }

        PrintWriter writer = new PrintWriter(_currentSessionFile);
        writer.write(message);
        writer.close();

    }

    public void UpdateSessionPersistence(float timeSeconds) throws IOException {
        SessionMessage _sessionMessage = new SessionMessage();
        _sessionMessage.setUserID(Settings.USER_ID);
        _sessionMessage.setStartTime(_currentSessionTime);
        _sessionMessage.setSessionTime(timeSeconds);
        Gson gson = new Gson();
        String message = gson.toJson(_sessionMessage);
        // The whole file is overwritten each time, so it holds only the latest total, for example
        // 40.0 replacing 30.0.
        PrintWriter writer = new PrintWriter(_currentSessionFile);
        writer.write(message);
        writer.close();
    }

    public void TerminateSession(){
        // After this, UpdateSessionPersistence has no file to write until CreateNewSession runs
        // again.
        Settings.SESSION_ID = null;
        _currentSessionFile = null;
    }

}
