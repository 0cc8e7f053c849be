package agate.analytics.helpers;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

/**
 * Helper class to manage user credential
 */
public class CredentialManager {

    /**
     * Loads the stored user and device IDs into Settings. On first run it generates both and
     * writes them to disk, so later runs reuse the same IDs. Throws IOException when the directory
     * or file cannot be created.
     */
    public void InitiateCredential() throws IOException {

        Gson gson   = new Gson();
        UserCredential _newCredential = new UserCredential();

        File _credentialFile = new File(Settings.USER_CREDENTIAL_PATH + Settings.USER_CREDENTIAL_FILE);

        // An empty file, left by a run that stopped before writing it, counts as missing.
        if(_credentialFile.length() > 0) // if the credential was exists
        {
            FileSystemHelper reader = new FileSystemHelper();
            // The file comes back as one string with line breaks dropped. JSON does not need them,
            // so Gson can still parse it.
            _newCredential = gson.fromJson(reader.ReadAllString(_credentialFile.getAbsolutePath()), UserCredential.class);

            Settings.USER_ID = _newCredential.UserID;
            Settings.DEVICE_ID = _newCredential.DeviceID;
        }
        else { // the credential does not exist
            String _userID = UUID.randomUUID().toString();
            String _deviceID = UUID.randomUUID().toString();

            // Stripping dashes turns the 36-character UUID text into 32 characters.
            _newCredential.UserID = _userID.replace("-", "");
            _newCredential.DeviceID = _deviceID.replace("-", "");

            // Settings is updated before anything is written, so the new IDs are in memory even if
            // writing them then throws.
            Settings.USER_ID = _newCredential.UserID;
            Settings.DEVICE_ID = _newCredential.DeviceID;

            File _path = new File(Settings.USER_CREDENTIAL_PATH);

            if(!_path.exists()) // if path does not exist
            {
                if (!_path.mkdirs()) {
                    throw new IOException();
                }
            }

            // An empty file that already exists is written over below.
            if(!_credentialFile.exists() && !new File(Settings.USER_CREDENTIAL_PATH + Settings.USER_CREDENTIAL_FILE).createNewFile()) // the credential file could not be created
            {
                throw new IOException();
            }

            PrintWriter writer = new PrintWriter(Settings.USER_CREDENTIAL_PATH + Settings.USER_CREDENTIAL_FILE);
            writer.write(gson.toJson(_newCredential));
            writer.close();
        }
    }

    // inner class to deserialize json text

    private class UserCredential
    {
        String DeviceID;
        String UserID;
    }

}
