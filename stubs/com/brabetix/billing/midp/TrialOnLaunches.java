/*
 * Stand-in for the billing SDK's launch-count trial check, which can't be had here. Only the
 * members Midlet calls. It counts launches and refuses once the trial is used up; it has no key,
 * no purchase path and answers unpaid.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches
{
    private static boolean isCheckedExpiration = false;

    /**
     * Counts this launch in the "mastrial" record store. Once the count passes
     * MasUrl.MAS_EXPIRATION_LAUNCHES, shows MasUrl.DISPLAY_MESSAGE in an alert that stays and
     * returns true. A store that can't be read counts as expired.
     */
    public static boolean expirationOnLaunches(MIDlet midlet)
    {
        int launches = Integer.MAX_VALUE;
        try {
            RecordStore store = RecordStore.openRecordStore("mastrial", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[4], 0, 4);
            }
            byte [] rec = store.getRecord(1);
            launches = (rec[0] & 0xff | (rec[1] & 0xff) << 8 | (rec[2] & 0xff) << 16 | (rec[3] & 0xff) << 24) + 1;
            rec[0] = (byte) launches;
            rec[1] = (byte) (launches >> 8);
            rec[2] = (byte) (launches >> 16);
            rec[3] = (byte) (launches >> 24);
            store.setRecord(1, rec, 0, rec.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        if (launches > MasUrl.MAS_EXPIRATION_LAUNCHES) {
            Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert);
            return true;
        }
        return false;
    }

    /** Records that the launch check has run. */
    public static void setIsCheckedExpiration( )
    {
        isCheckedExpiration = true;
    }
}
