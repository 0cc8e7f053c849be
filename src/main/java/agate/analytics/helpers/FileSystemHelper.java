package agate.analytics.helpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper class to read file
 */
public class FileSystemHelper {

    /**
     * Read all text of a file and return the text
     * @param fullFilePath File path from root
     * @return the file's lines joined without separators
     */
    public String ReadAllString(String fullFilePath)
    {
        // On any IOException, including a missing file, the stack trace is printed and the text
        // read so far is returned. That text is empty if the file could not be opened.
        BufferedReader reader = null;
        FileReader _fileReader = null;
        StringBuilder builder = new StringBuilder();

        try {
            _fileReader = new FileReader(fullFilePath);
            reader = new BufferedReader(_fileReader);

            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators and none are added back, so "a\nb" comes back
                // as "ab".
                builder.append(line);
            }

            return builder.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }finally {

            if(reader!=null)
            {
                try {
                    reader.close();
                }catch (IOException e)
                {
                    e.printStackTrace();
                }

            }

            // This close matters only when the FileReader opened but the BufferedReader was never
            // created.
            if(_fileReader!=null)
            {
                try {
                    _fileReader.close();
                }catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

}
