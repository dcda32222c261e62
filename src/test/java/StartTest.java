import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadsIntoTitleAndAnyKeyOpensTheMenu() {
        GameScreen game = Phone.title();
        assertEquals(11, game.state);
        Phone.key(49);
        Phone.waitState(game, 12);
    }
}
