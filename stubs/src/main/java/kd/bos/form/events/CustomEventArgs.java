// Stand-in for the form platform's CustomEventArgs: a custom event raised by the client.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventName;

    public CustomEventArgs(Object source, String key, String eventName) {
        super(source);
        this.key = key;
        this.eventName = eventName;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }
}
