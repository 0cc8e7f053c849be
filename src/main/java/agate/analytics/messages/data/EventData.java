/*
 * A single key/value pair of strings, used in event batches and custom sessions.
 */
package agate.analytics.messages.data;

import androidx.annotation.Keep;

@Keep
public class EventData {
    private String Key;
    private String Value;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }
}
