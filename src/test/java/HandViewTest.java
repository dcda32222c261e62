/*
 * Unit checks of HandView's static shape rules that run without the emulator. They cover the
 * handPattern code for each hand shape, when isBetterPattern lets one hand beat another, and how
 * bestDiscard and evaluateHand split a hand into plays. The hand helper builds the 4 by 16
 * suit-by-rank count arrays that these methods take.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HandViewTest {
    /** A hand of the given ranks (3..17), each copy of a rank in the next suit. */
    static byte[][] hand(int... ranks) {
        byte[][] counts = new byte[4][16];
        for (int rank : ranks) {
            // Each copy goes into the suit equal to the count of that rank so far, so four copies
            // of a rank fill suits 0 to 3.
            HandView.addTileTo(counts, HandView.totalAt(counts, rank), rank);
        }
        return counts;
    }

    @Test
    public void handPatternNamesEachShape() {
        // The expected codes go, in order, to a single, pair, triple, triple with a single, triple
        // with a pair, straight, run of pairs, plane, plane with singles, four with two, four with
        // two pairs, bomb and joker pair.
        assertEquals(0x01000901, HandView.handPattern(hand(9)));
        assertEquals(0x01000902, HandView.handPattern(hand(9, 9)));
        assertEquals(0x01000904, HandView.handPattern(hand(9, 9, 9)));
        assertEquals(0x01010904, HandView.handPattern(hand(9, 9, 9, 4)));
        assertEquals(0x01100904, HandView.handPattern(hand(9, 9, 9, 4, 4)));
        assertEquals(0x05000301, HandView.handPattern(hand(3, 4, 5, 6, 7)));
        assertEquals(0x03000302, HandView.handPattern(hand(3, 3, 4, 4, 5, 5)));
        assertEquals(0x02000304, HandView.handPattern(hand(3, 3, 3, 4, 4, 4)));
        assertEquals(0x02010304, HandView.handPattern(hand(3, 3, 3, 4, 4, 4, 9, 10)));
        assertEquals(0x01010508, HandView.handPattern(hand(5, 5, 5, 5, 8, 9)));
        assertEquals(0x01100508, HandView.handPattern(hand(5, 5, 5, 5, 8, 8, 9, 9)));
        assertEquals(0x04000710, HandView.handPattern(hand(7, 7, 7, 7)));
        assertEquals(0x0400FF10, HandView.handPattern(hand(16, 17)));
        // Shapeless hands give 0, as with two unrelated singles or a five-card run that reaches
        // rank 15.
        assertEquals(0, HandView.handPattern(hand(3, 4)));
        assertEquals(0, HandView.handPattern(hand(11, 12, 13, 14, 15)));
    }

    @Test
    public void isBetterPatternComparesOnlyLikeShapesBesidesBombs() {
        // With nothing to beat (null), any hand is accepted, even a shapeless one.
        assertTrue(HandView.isBetterPattern(null, hand(3, 4)));
        assertTrue(HandView.isBetterPattern(hand(5, 5), hand(9, 9)));
        assertFalse(HandView.isBetterPattern(hand(9, 9), hand(5, 5)));
        assertFalse(HandView.isBetterPattern(hand(9, 9), hand(9, 9)));
        // A different shape never wins, even with higher ranks, and equal ranks do not win either.
        assertFalse(HandView.isBetterPattern(hand(5), hand(9, 9)));
        assertFalse(HandView.isBetterPattern(hand(9, 9, 9, 4), hand(10, 10, 10, 4, 4)));
        // A bomb beats a non-bomb and a higher bomb beats a lower one; the joker pair beats even
        // the bomb of 2s, but not the other way round.
        assertTrue(HandView.isBetterPattern(hand(15, 15), hand(3, 3, 3, 3)));
        assertFalse(HandView.isBetterPattern(hand(3, 3, 3, 3), hand(15, 15)));
        assertTrue(HandView.isBetterPattern(hand(4, 4, 4, 4), hand(5, 5, 5, 5)));
        assertTrue(HandView.isBetterPattern(hand(5, 5, 5, 5, 8, 8, 9, 9), hand(6, 6, 6, 6, 3, 3, 4, 4)));
        assertTrue(HandView.isBetterPattern(hand(15, 15, 15, 15), hand(16, 17)));
        assertFalse(HandView.isBetterPattern(hand(16, 17), hand(15, 15, 15, 15)));
    }

    @Test
    public void bestDiscardSplitsASmallHandIntoTheFewestPlays() {
        byte[][][] combos = new byte[15][4][16];
        // The run 3 to 7 plus the pair of 9s makes 2 plays, and the run is stored as the first
        // play in combos[0].
        assertEquals(2, HandView.bestDiscard(hand(3, 4, 5, 6, 7, 9, 9), combos, 0, 0));
        assertEquals(0x05000301, HandView.handPattern(combos[0]));
        assertEquals(1, HandView.bestDiscard(hand(16, 17), combos, 0, 0));
        assertEquals(0x0400FF10, HandView.handPattern(combos[0]));
        // 3, 3, 8, 12 cannot combine beyond the pair, so it takes three plays: the pair and two
        // singles.
        assertEquals(3, HandView.evaluateHand(hand(3, 3, 8, 12), combos, 0));
    }
}
