/*
 * Runs a card game as a MIDlet and keeps its scores and two settings in record 1 of the
 * "lordladder" record store. The constructor creates that record on first run, builds the
 * GameScreen and starts a thread whose run loop repaints the screen until it exits. startApp runs
 * the launch-trial check before the screen is shown, and pauseApp and destroyApp pass on to the
 * screen. Each score or settings method opens the store, reads or rewrites record 1 whole, then
 * closes it, all through the shared recordStore field.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Midlet extends MIDlet implements Runnable {

    private GameScreen view;
    private RecordStore recordStore;

    protected void startApp() throws MIDletStateChangeException
    {
        // The flag is static, so the trial check runs only on the first startApp; later calls
        // after pauseApp go straight to showing the screen. When expirationOnLaunches reports
        // true, the early return leaves the game screen off the display.
        if ( !isMasTrialStarted )
        {
            isMasTrialStarted = true;
            
            if( TrialOnLaunches.expirationOnLaunches(this) == true )
            {
                return;
            }
            else
            {
                // Set is Checked Expiration.
                TrialOnLaunches.setIsCheckedExpiration( );
            }
        }

        mas_startAppienwpkdoz( );
    }
    private static boolean isMasTrialStarted = false;

    public void run( )
    {
        // Runs on the thread the constructor starts, until the screen reports it has exited.
        while( !view.isExited() ) 
        {
            // Screen states 10, 9 and 7 skip the repaint; serviceRepaints waits for the pending
            // paint to finish, so frames do not queue up.
            if((view.state != 10) &&
               (view.state != 9) &&
               (view.state != 7) )    
            {
                view.repaint();
                view.serviceRepaints();
            }
            
            try {
                // A 20 ms pause caps the loop near 50 repaints a second; an interrupt only ends
                // the pause early.
                Thread.sleep (20);
            } catch (Exception e) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        view.quitGame();
    }
    
    public void pauseApp() {
        view.pauseGame();
    }
    
    public void mas_startAppienwpkdoz( )
    {
        Display.getDisplay(this).setCurrent(view);
    }

    /**
     * Returns the seven score totals from record 1, or null when the store or record cannot be
     * read.
     */
    public int [] loadScores() {
        int [] result = null;
        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            // Four bytes per int: the 30-byte record gives 30/4 = 7 ints over bytes 0..27, leaving
            // bytes 28 and 29 for the two flags.
            result = new int[rec.length/4];
            for (int i = 0; i < result.length; i++) {
                // Little-endian: bytes 0x2C, 0x01, 0, 0 decode to 0x012C = 300; masking with 0xff
                // stops sign extension of bytes above 127.
                result[i] = rec[4*i] & 0xff | (rec[4*i+1] & 0xff) << 8 |
                            (rec[4*i+2] & 0xff) << 16 | (rec[4*i+3] & 0xff) << 24;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Adds s1, s2, s3 to the totals at n1, n2, n3, each in 0..6; a repeated index receives both
     * amounts. An index out of range throws, and nothing is written back.
     */
    public void addScores(int n1,int n2,int n3,
                          int s1,int s2,int s3) {

        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            int [] values = new int[rec.length/4];
            for (int i = 0; i < values.length; i++) {
                values[i] = rec[4*i] & 0xff | (rec[4*i+1] & 0xff) << 8 |
                            (rec[4*i+2] & 0xff) << 16 | (rec[4*i+3] & 0xff) << 24;
            }

            values[n1] += s1;
            values[n2] += s2;
            values[n3] += s3;

            // Writes the ints back in the same byte order; bytes 28 and 29 lie past the last int
            // and keep their stored values.
            for (int i = 0; i < values.length; i++) {
                rec[4*i] = (byte)(values[i]);
                rec[4*i+1] = (byte)(values[i] >> 8);
                rec[4*i+2] = (byte)(values[i] >> 16);
                rec[4*i+3] = (byte)(values[i] >> 24);
            }
            recordStore.setRecord(1, rec, 0, rec.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Closes the store that the failed step left open; a store that is not open refuses.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    public boolean isDealAnimationEnabled() {
        boolean result = false;
        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            if (rec[29] == 1) {
                result = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Rewrites the whole record with only byte 29 changed, so the scores and the music flag are
     * kept.
     */
    public void setDealAnimationEnabled(boolean flag) {
        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            if (flag) {
                rec[29] = 1;
            } else {
                rec[29] = 0;
            }

            recordStore.setRecord(1, rec, 0, rec.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public boolean isMusicEnabled() {
        boolean result = false;
        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            // Byte 28 is the music flag; only the value 1 counts as on, and a failed read reports
            // false.
            if (rec[28] == 1) {
                result = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    public void setMusicEnabled(boolean flag) {
        try {
            recordStore = RecordStore.openRecordStore("lordladder",false);
            byte [] rec = recordStore.getRecord(1);
            if (flag) {
                rec[28] = 1;
            } else {
                rec[28] = 0;
            }

            recordStore.setRecord(1, rec, 0, rec.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public Midlet() {
        try {
            // Opening with true creates the store if absent. A new record is 30 zero bytes with
            // bytes 28 and 29 set to 1, so scores start at 0 and music and deal animation start
            // on.
            recordStore = RecordStore.openRecordStore("lordladder",true);
            if (recordStore.getNumRecords() == 0) {
                byte [] rec = new byte[30];
                rec[28] = 1;
                rec[29] = 1;
                recordStore.addRecord(rec, 0, rec.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // view must be assigned before the thread starts, because run reads it at once.
        view = new GameScreen(this);
        (new Thread(this)).start();
    }

}
