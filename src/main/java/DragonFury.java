/*
 * Keeps the registration settings in static fields and writes them as one record of the "settings"
 * record store. startApp builds the GameScreen only on its first call and starts it on every call,
 * destroyApp stops it, and exitGame stops it and then ends the MIDlet. loadSettings must read the
 * fields in the order saveSettings writes them: seven ints, a long, an int, then a UTF string.
 * Both methods catch every Exception, so a failed load leaves the statics as they were and a
 * failed save is dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It starts the GameScreen and keeps the registration settings in one record of a
 * record store, so that they are there again after the MIDlet ends.
 */
public class DragonFury
extends MIDlet {
    static int registrationStep;
    static int codeDigit1;
    static int codeDigit2;
    static int codeDigit3;
    static int secretDigit1;
    static int secretDigit2;
    static int secretDigit3;
    static int registrationCount;
    static long registrationTime;
    /**
     * saveSettings passes this to writeUTF, which throws on null, so a save only succeeds once
     * this is set.
     */
    static String deviceId;
    /**
     * Sent as "ref" in the site URLs.
     */
    static String referrer = "0";
    GameScreen screen;

    protected void startApp() {
        // Reusing the screen keeps game state when startApp runs again after a pause.
        if (this.screen == null) {
            this.screen = new GameScreen(Display.getDisplay(this), this);
        }
        this.screen.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Assumes startApp has already run, since screen is only assigned there.
        this.screen.stop();
    }

    final void exitGame() {
        // The screen is stopped first because notifyDestroyed does not make the platform call
        // destroyApp.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * With nothing saved yet, every field keeps the value it has.
     */
    final void loadSettings() {
        try {
            // Passing true creates an empty store on the first run, so the record count below is
            // zero and the fields keep their values.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Record 1 is read because saveSettings only ever adds a record to an empty store,
                // where it gets ID 1, and then keeps rewriting that record.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                registrationStep = in.readInt();
                codeDigit1 = in.readInt();
                codeDigit2 = in.readInt();
                codeDigit3 = in.readInt();
                secretDigit1 = in.readInt();
                secretDigit2 = in.readInt();
                secretDigit3 = in.readInt();
                registrationTime = in.readLong();
                registrationCount = in.readInt();
                deviceId = in.readUTF();
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(registrationStep);
            out.writeInt(codeDigit1);
            out.writeInt(codeDigit2);
            out.writeInt(codeDigit3);
            out.writeInt(secretDigit1);
            out.writeInt(secretDigit2);
            out.writeInt(secretDigit3);
            out.writeLong(registrationTime);
            out.writeInt(registrationCount);
            out.writeUTF(deviceId);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Overwriting record 1 keeps the store at a single record, which is the one
            // loadSettings reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
}
