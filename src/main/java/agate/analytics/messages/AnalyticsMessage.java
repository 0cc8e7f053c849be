/*
 * Top-level payload holding a list of BatchMessage; @Keep stops code shrinkers from removing it.
 */
package agate.analytics.messages;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class AnalyticsMessage {
    private ArrayList<BatchMessage> Message;

    public ArrayList<BatchMessage> getMessage() {
        return Message;
    }

    public void setMessage(ArrayList<BatchMessage> value) {
        this.Message = value;
    }
}
