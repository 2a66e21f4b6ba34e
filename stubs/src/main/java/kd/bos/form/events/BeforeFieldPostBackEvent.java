// Stand-in for the form platform's BeforeFieldPostBackEvent: a field's edit about to post back; the source is its control.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
