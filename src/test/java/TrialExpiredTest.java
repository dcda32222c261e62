/*
 * With the launch limit set to 0, the first launch is already over it. Start therefore shows the
 * trial alert with its message, and half a second later the game screen is still not shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;

public class TrialExpiredTest {
    @Test
    public void usedUpTrialShowsTheMessageAndNeverTheGame() {
        MasUrl.MAS_EXPIRATION_LAUNCHES = 0;
        Alert alert = (Alert) Phone.start();
        assertEquals(MasUrl.DISPLAY_MESSAGE, alert.getString());
        Phone.sleep(500);
        assertFalse(Phone.current() instanceof GameScreen);
    }
}
