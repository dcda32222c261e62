/*
 * Plays a round against computer opponents with the deal animation switched off, rigs the right
 * seat's hand so that it bids 3, then checks that it becomes landlord and leads before the
 * player's first turn. The test also checks that the saved scores settle to zero. moveToRightSeat
 * trades cards between hands so that each hand keeps its size, and the 20-card count check depends
 * on that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ComputerLandlordTest {
    /** Moves a card into seats[2]'s hand from whichever other hand holds it, paying with a low card. */
    static void moveToRightSeat(GameScreen game, int suit, int rank) {
        Pile right = game.seats[2];
        for (int i = 0; i < 2; i++) {
            Pile other = game.seats[i];
            // Only seats 0 and 1 are searched, so a card that neither holds is left where it is.
            if (other.cards.countAt(suit, rank) > 0) {
                // The trade hands back the right seat's lowest card, scanning ranks 3 to 14 and
                // suits 0 to 3. A 17-card hand always holds some rank below 15, so a moved joker
                // or 2 is never the card sent back.
                for (int low = 3; low <= 14; low++) {
                    for (int lowSuit = 0; lowSuit < 4; lowSuit++) {
                        if (right.cards.countAt(lowSuit, low) > 0) {
                            other.cards.removeTile(suit, rank);
                            right.cards.addTile(suit, rank);
                            right.cards.removeTile(lowSuit, low);
                            other.cards.addTile(lowSuit, low);
                            // Exactly one swap is made per call.
                            return;
                        }
                    }
                }
            }
        }
    }

    @Test
    public void computerBidsOnItsHandAndLeadsAsLandlordWithTheDealAnimationOff() {
        GameScreen game = Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // Opens options, turns off the first option with RIGHT and saves with SOFT_RIGHT; the next
        // assert confirms that this option is the deal animation.
        Phone.waitState(game, 16);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.midlet.isDealAnimationEnabled());
        // Two UPs take the cursor from row 2 back to row 0 before opponent selection is opened.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.chooseOpponents(game, 2, 5);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, 4);
        assertEquals(3, game.seats[0].index);
        assertEquals(6, game.seats[2].index);

        // both jokers and two 2s: the right seat bids 3 at once once the player passes
        moveToRightSeat(game, 0, 16);
        moveToRightSeat(game, 0, 17);
        moveToRightSeat(game, 0, 15);
        moveToRightSeat(game, 1, 15);
        // SOFT_RIGHT passes the bid, and the wait covers the computer bidding and the start of
        // play.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, 2);
        Pile landlord = game.seats[2];
        assertSame(landlord, game.leadSeat);
        assertEquals(3, game.bidScore);

        // the landlord led with its 20 cards before the player's first turn
        for (int i = 0; i < 3000 && game.undoHistory.current != game.seats[1]; i++) {
            Phone.sleep(10);
        }
        assertSame(landlord, game.undoHistory.head.owner);
        int played = 0;
        // Passes are entries with null cards and are skipped. The cards played plus the cards left
        // must equal the 17 dealt plus the 3 bottom cards.
        for (UndoNode node = game.undoHistory.head; node != null; node = node.next) {
            if (node.owner == landlord && node.cards != null) {
                played += HandView.total(node.cards);
            }
        }
        assertEquals(20, landlord.cards.total() + played);

        Phone.playOut(game);
        int[] scores = Phone.midlet.loadScores();
        // The landlord scores twice the stake. With bidScore 3 and no doubling, a landlord win
        // records 6 in slot 6, and all three totals sum to 0.
        assertEquals((landlord.isEmpty() ? 2 : -2) * game.bidScore, scores[6]);
        assertEquals(0, scores[0] + scores[3] + scores[6]);

        // soft left returns to the menu with no opponents chosen
        Phone.key(Phone.SOFT_LEFT);
        // State 12 is the main menu, and a selectedMask of 0 means no opponents remain chosen.
        assertEquals(12, game.state);
        assertEquals(0, game.selectedMask);
    }
}
