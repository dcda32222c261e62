/*
 * Calls GameScreen's round logic directly, with no keys: scoring at the end of a round, the turn
 * after a play comes back to its owner, and doubling the stake on bombs. seat rebuilds all three
 * hands, the landlord and the prev links on every call. Saved scores, however, keep adding up
 * across calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoundRulesTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.title();
    }

    /** Seats characters 1, 0, 2 with the player as landlord and the given hand sizes. */
    static void seat(int left, int player, int right) {
        // Each hand takes the lowest cards in order, four per rank from 3 upward, so only the
        // sizes matter.
        int[] sizes = {left, player, right};
        for (int i = 0; i < 3; i++) {
            // The player in seat 1 gets character 0, seat 0 gets character 1 and seat 2 gets
            // character 2.
            game.seats[i].index = i == 1 ? 0 : i == 0 ? 1 : 2;
            game.seats[i].cards.clearCounts();
            for (int card = 0; card < sizes[i]; card++) {
                game.seats[i].cards.addTile(card % 4, 3 + card / 4);
            }
        }
        game.leadSeat = game.seats[1];
        // The two non-landlord seats point at each other through prev, and the landlord's prev is
        // null.
        game.seats[0].prev = game.seats[2];
        game.seats[2].prev = game.seats[0];
        game.seats[1].prev = null;
    }

    static int[] firstThree(int[] scores) {
        return Arrays.copyOf(scores, 3);
    }

    @Test
    public void landlordCountsTwiceAndASpringDoublesTheStake() {
        // The landlord has emptied its hand while both others still hold all 17 cards, which is a
        // spring. Stake 2 doubles to 4, so the landlord gets +8 and each other seat gets -4.
        seat(17, 0, 17);
        game.bidScore = 2;
        game.endRoundIfOver();
        assertEquals(5, game.state);
        assertEquals(4, game.bidScore);
        assertArrayEquals(new int[] {8, -4, -4}, firstThree(Phone.midlet.loadScores()));

        // The left seat empties after the landlord has played, so this is no spring. The stake
        // stays 1: the landlord gets -2 and the others +1 each, which turns the earlier 8, -4, -4
        // into 6, -3, -3.
        seat(0, 5, 16);
        game.bidScore = 1;
        game.endRoundIfOver();
        assertEquals(1, game.bidScore);
        assertArrayEquals(new int[] {6, -3, -3}, firstThree(Phone.midlet.loadScores()));
    }

    @Test
    public void aPlayThatComesBackToItsOwnerClearsTheTableAndItsOwnerLeads() {
        seat(17, 17, 17);
        UndoHistory history = game.undoHistory;
        // The player leads a 3 and the right seat passes, so the play stays on the table while the
        // left seat has yet to answer.
        history.clear();
        history.add(game.seats[1], HandViewTest.hand(3));
        history.add(game.seats[2], null);
        history.current = game.seats[2];
        game.advanceTurn();
        assertSame(game.seats[1], history.findLastWithData().owner);
        // Once the left seat passes too, the turn is back with the play's owner, so the history
        // empties and the player leads.
        history.add(game.seats[0], null);
        history.current = game.seats[1];
        game.advanceTurn();
        assertNull(history.head);
        assertSame(game.seats[1], history.current);
    }

    @Test
    public void bombOrJokerPairDoublesTheStake() {
        seat(17, 17, 17);
        Pile left = game.seats[0];
        left.cards.addTile(0, 16);
        left.cards.addTile(0, 17);
        game.undoHistory.current = left;
        game.bidScore = 1;
        // The joker pair doubles 1 to 2 and leaves the hand at 17 after its 2 added cards. The
        // bomb of 3s, which the left seat was dealt, doubles to 4, and a triple leaves the stake
        // as it is.
        left.commitMove(game.undoHistory, HandViewTest.hand(16, 17));
        assertEquals(2, game.bidScore);
        assertEquals(17, left.cards.total());
        left.commitMove(game.undoHistory, HandViewTest.hand(3, 3, 3, 3));
        assertEquals(4, game.bidScore);
        left.commitMove(game.undoHistory, HandViewTest.hand(5, 5, 5));
        assertEquals(4, game.bidScore);
    }
}
