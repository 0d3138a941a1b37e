package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

public class ResultIndexMessage extends ReturnCodeMessage {

    // Dieser Wert symbolisiert keinen gültigen Wertebereich
    // und muss separat verarbeitet werden.
    private int index = -1;

    public ResultIndexMessage(Bundle data) {
        super(data);
        // 96 maps to index 0 and 97 to index 1. Any other code keeps -1, which callers must
        // handle.
        if (getReturnCode() == 96) {
            index = 0;
        } else if (getReturnCode() == 97) {
            index = 1;
        }
    }

    public int getIndex() {
        return index;
    }

}
