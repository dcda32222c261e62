/*
 * Keeps one seat's cards as counts[suit][slot] and draws them, either as a face-down column or as
 * a face-up row that slides between alignments, with selected cards raised and a cursor icon
 * below. It also animates cards flying from a shared row into the hand. The static half works on
 * any [4][16] counts array: handPattern packs a hand's shape into an int code, isBetterPattern
 * compares two such codes, and bestDiscard recursively splits a hand into the fewest groups.
 * choosePlay ties these together for a computer seat: it reads the last play from an UndoHistory
 * and the neighbouring Pile hands, then calls searchPlay or searchSafePlay, both of which fall
 * back on pickCandidate. tileImages, cursorImage, slotSpacing and the flight coordinates are
 * static and shared by every instance, so tileImages must hold images and originX, originY and
 * stepX must be set before the drawing and flight methods run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance members hold one seat's counts, selection flags, cursor and slide state. Static members
 * hold the shared images, the flight coordinates and the analysis routines, which only read or
 * write the counts arrays passed to them.
 */
class HandView {
    /**
     * The *_MASK values mask bytes of a handPattern code: LENGTH_MASK the top byte, KICKER_MASK the
     * variant byte, RANK_MASK the rank byte, TYPE_MASK the type byte. WITH_SINGLES and WITH_PAIRS
     * are variant values, and TYPE_* values are low type bytes.
     */
    public static final int
        NONE = -1,
        BIG_JOKER = 53,
        SMALL_JOKER = 52,
        SUIT_BAMBOO = 3,
        SUIT_JOKER = 3,
        SUIT_CHAR = 3,
        RANK_ACE = 14,
        SLOT_ACE = 1,
        RANK_TERMINAL = 54,
        SUIT_WAN = 3,
        MAX_RANK = 17,
        LENGTH_MASK = 0xFF000000,
        KICKER_MASK = 0xFF0000,
        RANK_MASK = 0xFF00,
        TYPE_MASK = 0xFF,
        WITH_SINGLES = 0x10000,
        WITH_PAIRS = 0x100000,
        TYPE_SINGLE = 1,
        TYPE_PAIR = 2,
        TYPE_TRIPLE = 4,
        TYPE_FOUR_WITH_TWO = 8,
        TYPE_BOMB = 16,
        TILE_STEP = 35,
        ICON_HEIGHT = 18,
        ICON_SIZE = 20,
        SEPARATOR_GAP = 15,
        ROW_HEIGHT = 25,
        SUIT_COUNT = 4,
        SLOT_COUNT = 16;

    public static int displayMode;
    /**
     * Horizontal distance between successive cards in a row. Cards are 20 pixels wide by the clip
     * arithmetic below, so any spacing under 20 makes them overlap.
     */
    public static int slotSpacing;
    /**
     * Indexed [suit][slot - 1], so rank 3 uses column 2, rank 14 column 0 and rank 17 column 14;
     * the image at [3][14] is also what every face-down card shows.
     */
    public static Image tileImages[][] = new Image[4][15];
    /**
     * Shared by all instances; only the first constructor call loads it, and later instances reuse
     * it.
     */
    public static Image cursorImage;
    /**
     * Turns a slot back into a rank: slot 1 gives 14, slot 2 gives 15, slots 3 to 13 keep their
     * number, 14 gives 16 and 15 gives 17. Slot 0 gives -1, so compareRank treats it as lower than
     * every real slot.
     */
    public static final int SLOT_TO_RANK[] = {-1, RANK_ACE, 15, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 17};
    /**
     * Maps a rank 3..17 to the slot used by counts and tileImages, the inverse of SLOT_TO_RANK
     * over those ranks. Ranks below 3 give -1, so they fail as an array index.
     */
    public static final int RANK_TO_SLOT[] = {-1, -1, -1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, SLOT_ACE, 2, RANK_ACE, 15};
    public static int frameCounter;
    /**
     * Position in drawing order (rank 17 down to 3, suit 0 to 3, each copy), the same order that
     * flags and selectedCounts use, so index 0 is the leftmost card.
     */
    public int cursor;
    /**
     * Card counts as counts[suit][slot], with the slot taken from RANK_TO_SLOT. Slot 0 is never
     * reached through a rank.
     */
    public byte counts[][];
    /**
     * One entry per drawing position. Positions move when cards are added or removed, which is why
     * clearCounts resets the flags along with the counts.
     */
    public boolean[] flags;
    public GameScreen canvas;
    public Pile model;
    public boolean animating = false;
    /**
     * x of the first face-up card on this frame; paintHand starts the row here.
     */
    public int animPos;
    /**
     * x at which the slide ends, taken from getAnimatedX of the new alignment; the slide stops
     * once animPos equals it.
     */
    public int animFrom;
    /**
     * +4 or -4, the pixels animPos moves per frame toward animFrom.
     */
    public int animStep;
    /**
     * Alignment the slide is heading to; it is copied into model.shownAlignment on the frame after
     * arrival.
     */
    public int animTarget;

    /**
     * Empties every suit and slot, slot 0 included, then clears flags so a selection from the old
     * hand does not carry over to whatever card later lands on the same position.
     */
    public void clearCounts() {
        for (int suit = 0; suit < counts.length; suit++) {
            for (int slot = 0; slot < counts[suit].length; slot++)
                counts[suit][slot] = 0;
        }
        clearFlags();
    }

    /**
     * The counts are 4 suits by 16 slots, slot 0 unused. The cursor image is loaded through the
     * canvas only while the shared field is still null.
     */
    public HandView(GameScreen c, Pile m) {
        counts = new byte[4][16];
        flags = new boolean[2916];
        canvas = c;
        model = m;
        if (cursorImage == null)
            cursorImage = c.loadImage("/mouse.png");
    }

    /**
     * No bound is checked. A rank outside 3 to 17 fails as an array index, and repeated adds keep
     * raising the byte count.
     */
    public void addTile(int suit, int rank) {
        counts[suit][RANK_TO_SLOT[rank]]++;
    }

    /**
     * Nothing stops a count from going below zero, so the caller must only remove cards that are
     * present.
     */
    public void removeTile(int suit, int rank) {
        counts[suit][RANK_TO_SLOT[rank]]--;
    }

    /**
     * Static twin of addTile for a counts array that is not this instance's.
     */
    public static void addTileTo(byte counts[][], int suit, int rank) {
        counts[suit][RANK_TO_SLOT[rank]]++;
    }

    /**
     * Takes c's cards out of this hand rank by rank, ignoring the suits they sit in within c; see
     * mergeCountsInto.
     */
    public void merge(byte c[][]) {
        mergeCountsInto(counts, c);
    }

    /**
     * For each rank, removes as many cards from dst as src holds at that rank. Each one comes from
     * the lowest-numbered suit of dst that still has the rank. Example: dst holds rank 5 in suits
     * 1 and 2, src holds one rank-5 card in suit 3; suit 1 loses it. If dst holds fewer, it stops
     * at zero.
     */
    public static void mergeCountsInto(byte dst[][], byte src[][]) {
        for (int r = 3; r <= 17; r++) {
            removeCount(dst, r, totalAt(src, r));
        }
    }

    /**
     * Count for one suit and rank of this hand; same indexing rule as addTile.
     */
    public int countAt(int suit, int rank) {
        return counts[suit][RANK_TO_SLOT[rank]];
    }

    public static int countAt(byte counts[][], int suit, int rank) {
        return counts[suit][RANK_TO_SLOT[rank]];
    }

    /**
     * Cards of one rank summed over all four suits. totalAt and total are what the pattern code
     * relies on, since patterns ignore suits.
     */
    public int totalAt(int rank) {
        return counts[0][RANK_TO_SLOT[rank]] + counts[1][RANK_TO_SLOT[rank]] + counts[2][RANK_TO_SLOT[rank]] + counts[3][RANK_TO_SLOT[rank]];
    }

    public static int totalAt(byte counts[][], int rank) {
        return counts[0][RANK_TO_SLOT[rank]] + counts[1][RANK_TO_SLOT[rank]] + counts[2][RANK_TO_SLOT[rank]] + counts[3][RANK_TO_SLOT[rank]];
    }

    /**
     * Sums ranks 3 to 17, which reach slots 1 to 15, so anything stored in slot 0 is never
     * counted.
     */
    public int total() {
        int total = 0;
        for (int rank = 3; rank <= 17; rank++)
            total += totalAt(rank);

        return total;
    }

    public static int total(byte counts[][]) {
        int total = 0;
        for (int rank = 3; rank <= 17; rank++)
            total += totalAt(counts, rank);

        return total;
    }

    /**
     * Draws a counts array as one overlapping row, highest rank first, clipped to the box
     * x..x+width. With before set the row starts at x; otherwise it is placed so that the last
     * card ends at the box's right edge.
     */
    public void paintStack(Graphics dst, byte counts[][], int x, int y, int width, int height, boolean before) {
        // Right alignment example: width 100, 3 cards, slotSpacing 10 gives x1 = x + 100 - 20 - 20
        // = x + 60, so the last card sits at x + 80 and ends at x + 100.
        int x1 = before ? x : x + width - (total(counts) - 1) * slotSpacing - 20;
        // Centres the 25-pixel card height in the box; height 45 puts the cards at y + 10.
        int y1 = y + (height - 25) / 2;
        for (int rank = 17; rank >= 3; rank--) {
            int index = RANK_TO_SLOT[rank];
            for (int suit = 0; suit <= 3; suit++) {
                for (int i = 0; i < countAt(counts, suit, rank); i++) {
                    // Only cards overlapping the box are drawn. A card that crosses the left or
                    // right edge gets a clip covering just its visible part.
                    if (x1 < x + width && x1 + 20 > x) {
                        // clip the tile to the visible strip
                        dst.setClip(x1 < x ? x : x1, y1,
                                x1 < x ? 20 + x1 - x : x1 + 20 < x + width ? 20 : x + width - x1, 25);
                        // index - 1 turns the slot into the tileImages column.
                        paintTile(dst, x1, y1, suit, index - 1);
                        // Restores the full-canvas clip so later drawing on the same Graphics is
                        // not cut to this card.
                        dst.setClip(0, 0, canvas.width, canvas.height);
                    }
                    // The position advances for hidden cards too, so cards after them stay at
                    // their proper places.
                    x1 += slotSpacing;
                }

            }
        }
    }

    /**
     * Draws nothing for an empty hand. When face-down, it draws one image per card in a column and
     * returns. When face-up, it advances the slide one step, then draws the row in drawing order
     * with flagged cards raised and the cursor icon under the card at the cursor position.
     */
    public void paintHand(Graphics dst, boolean faceUp, boolean flag2, boolean showCursor, int x, int y, int width, int height) {
        if (total() == 0)
            return;
        if (!faceUp) {
            int remaining = total();
            int posX = x + (width - 20) / 2;
            // The low 16 bits give the first y, read as unsigned. The high half, taken with a
            // signed shift, is the y step between cards, so the column can run up or down.
            int posPacked = model.getPackedPosition();
            int rawY = posPacked & 0xffff;
            int deltaY = posPacked >> 16;
            for (int i = 0; i < remaining; i++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, the same anchor paintTile passes as
                // 0x14.
                dst.drawImage(tileImages[3][14], posX, rawY, 20);
                rawY += deltaY;
            }

            return;
        }
        // Slides the hand 4 pixels a frame from the shownAlignment place to the getAlignment place.
        // shownAlignment takes animTarget only on the frame after arrival, and getAlignment is not
        // reread during the slide.
        if (animating) {
            if (animPos == animFrom) {
                animating = false;
                model.shownAlignment = animTarget;
            } else {
                animPos += animStep;
                // Once the position moves past animFrom it snaps onto it. Example: animPos 10,
                // animFrom 20, step 4 goes 14, 18, 22; then (22 - 20) * 4 >= 0, so animPos becomes
                // 20. The next frame ends the slide.
                if ((animPos - animFrom) * animStep >= 0)
                    animPos = animFrom;
            }
        } else {
            // A new target is only read while no slide is running, so an alignment change in
            // mid-slide waits for the current slide to finish.
            animTarget = model.getAlignment();
            if (animTarget != model.shownAlignment) {
                animFrom = model.getAnimatedX(animTarget);
                animPos = model.getAnimatedX(model.shownAlignment);
                // On this frame the row is still drawn at the start position; movement begins on
                // the next call.
                animStep = animFrom >= animPos ? 4 : -4;
                animating = true;
            } else {
                // Recomputed every frame, so a change in getAnimatedX for the same alignment takes
                // effect at once without a slide.
                animPos = model.getAnimatedX(model.shownAlignment);
            }
        }
        // Counts drawing positions in the same order as selectedCounts, so flags[tileIndex] and
        // cursor match the card drawn here.
        int tileIndex = 0;
        int tileX = animPos;
        // Vertical centring of the 25-pixel card, as in paintStack.
        int tileY = y + (height - 25) / 2;
        int cursorX = 0;
        for (int rank = 17; rank >= 3; rank--) {
            int index = RANK_TO_SLOT[rank];
            for (int suit = 0; suit <= 3; suit++) {
                for (int i = 0; i < countAt(suit, rank); i++) {
                    // Same edge clipping as paintStack, except that the clip also moves up 3
                    // pixels for a raised card.
                    if (tileX < x + width && tileX + 20 > x) {
                        // flagged tiles are drawn raised by 3 pixels
                        dst.setClip(tileX < x ? x : tileX, flags[tileIndex] ? tileY - 3 : tileY,
                                tileX < x ? 20 + tileX - x : tileX + 20 < x + width ? 20 : x + width - tileX, 25);
                        paintTile(dst, tileX, flags[tileIndex] ? tileY - 3 : tileY, suit, index - 1);
                        // Here the canvas size comes from getWidth and getHeight, while paintStack
                        // reads the canvas fields.
                        dst.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    }
                    // cursorX stays 0 when showCursor is false or cursor lies past the last card.
                    if (showCursor && tileIndex == cursor)
                        cursorX = tileX;
                    tileX += slotSpacing;
                    tileIndex++;
                }

            }
        }

        // The icon is drawn 16 pixels below the card top inside a 15 by 18 strip, with the same
        // left and right edge clipping as the cards.
        if (cursorX < x + width && cursorX + 15 > x) {
            dst.setClip(cursorX < x ? x : cursorX, tileY + 16,
                    cursorX < x ? 15 + cursorX - x : cursorX + 15 < x + width ? 15 : x + width - cursorX, 18);
            // Shifted one pixel left of the card's x.
            paintIcon(dst, cursorX - 1, tileY + 16);
            dst.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * rank here is already a tileImages column (slot - 1), not a game rank. Anchor 0x14 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public void paintTile(Graphics dst, int x, int y, int suit, int rank) {
        dst.drawImage(tileImages[suit][rank], x, y, 0x14);
    }

    public void paintIcon(Graphics dst, int x, int y) {
        dst.drawImage(cursorImage, x, y, 0x14);
    }

    /**
     * Wraps forward through 0..total()-1. Example: with 5 cards, cursor 4 becomes 0. The hand must
     * not be empty, because a modulo by zero throws ArithmeticException.
     */
    public void nextCursor() {
        cursor++;
        cursor %= total();
        // The remainder keeps the sign of the dividend. Example: in previousCursor, cursor 0 with
        // 5 cards gives -1 % 5 = -1, and adding 5 gives 4.
        if (cursor < 0)
            cursor += total();
    }

    /**
     * Wraps backward; the same non-empty precondition as nextCursor applies.
     */
    public void previousCursor() {
        cursor--;
        cursor %= total();
        if (cursor < 0)
            cursor += total();
    }

    /**
     * Flips the selection of the card at the cursor's drawing position. selectedCounts and
     * paintHand read it by that same position.
     */
    public void toggleFlag() {
        flags[cursor] = !flags[cursor];
    }

    /**
     * Rebuilds counts holding only the flagged cards. It walks the hand in drawing order, so each
     * flag maps to its card's suit and slot. Flags at positions past the last card are ignored.
     */
    public byte[][] selectedCounts() {
        byte flagged[][] = new byte[4][16];
        int slot = 0;
        for (int rank = 17; rank >= 3; rank--) {
            int index = RANK_TO_SLOT[rank];
            for (int suit = 0; suit <= 3; suit++) {
                for (int i = 0; i < countAt(suit, rank); i++) {
                    if (flags[slot])
                        flagged[suit][index]++;
                    slot++;
                }

            }

        }

        return flagged;
    }

    /**
     * After cards leave the hand, pulls the cursor back to the last card, or to 0 when the hand is
     * empty. A cursor already in range is left alone.
     */
    public void clampCursor() {
        int limit = total();
        if (cursor >= limit) {
            if (limit == 0) {
                cursor = 0;
                return;
            }
            cursor = limit - 1;
        }
    }

    /**
     * Resets every entry, including those past the current hand size.
     */
    public void clearFlags() {
        for (int i = 0; i < flags.length; i++)
            flags[i] = false;

    }

    /**
     * Returns the fewest groups that the hand splits into. Each group is one rank taken 1 to 4
     * times, a run of ranks taken 1, 2 or 3 times each, or the 16+17 pair. combos[depth] receives
     * the group chosen at this level. The hand is never changed, because all removals work on
     * copies.
     */
    public static int bestDiscard(byte hand[][], byte combos[][][], int depth, int fixedCount) {
        if (total(hand) == 0)
            return 0;
        // Gives up below depth 12 with a score of 100, so a branch that deep loses any comparison
        // against a real split.
        if (depth == 12)
            return 100;
        int bestGroupSize = 0;
        int bestRunLength = 0;
        int bestFixed = 0;
        int bestScore = 0x7fffffff;
        int startRank = 0;
        int available = 0;
        // Working copy; every removal below is undone before the next option is tried, so each
        // option starts from the same cards.
        byte scratch[][] = copyCounts(hand);
        // Only the lowest rank present is branched on. Every group containing it must start there,
        // so no split is missed and no split is counted twice.
        for (int rank = 3; rank <= 17; rank++)
            if ((available = totalAt(hand, rank)) > 0) {
                startRank = rank;
                break;
            }

        // The lowest card is 16 and the only other card is one 17, so the hand is exactly the
        // 16+17 pair. It counts as one group.
        if (startRank == 16 && available == 1 && totalAt(hand, 17) == 1) {
            clearCountsOf(combos[depth]);
            setCount(combos[depth], 16, 1);
            setCount(combos[depth], 17, 1);
            return 1;
        }
        // Tries the largest take of the lowest rank first. A later option must score strictly
        // lower to replace an earlier one, so ties keep the larger take.
        for (int count = available; count >= 1; count--) {
            if (count < 4) {
                removeCount(scratch, startRank, count);
                int result = bestDiscard(scratch, combos, depth + 1, 0);
                restoreCount(scratch, startRank, count);
                // Improvement test. Example: pair of 3s: taking both leaves nothing, giving result
                // 0 and bestScore 0; taking one leaves a single, giving result 1, and 1 < 0 fails,
                // so the pair is kept.
                if (result < bestScore - bestFixed) {
                    bestScore = result;
                    bestFixed = 0;
                    bestGroupSize = count;
                    bestRunLength = 1;
                }
                // Shortest run length for each take per rank: 5 ranks of one card, 3 of two, 2 of
                // three. Runs end at rank 14 at most.
                int minCount = 0;
                switch (count) {
                case 1:
                    minCount = 5;
                    break;

                case 2:
                    minCount = 3;
                    break;

                case 3:
                    minCount = 2;
                    break;
                }
                boolean usable = true;
                // Example: singles 3,4,5,6,7 from startRank 3 start with endRank 7. The 3..7 run
                // is tried first, then 3..8 and so on while every rank has enough cards.
                for (int endRank = minCount + startRank - 1; endRank <= 14; endRank++) {
                    for (int rank = startRank; rank <= endRank; rank++)
                        if (totalAt(hand, rank) < count) {
                            usable = false;
                            break;
                        }

                    // Once one rank is short, every longer run from the same start is short too,
                    // so the scan stops.
                    if (!usable)
                        break;
                    for (int rank = startRank; rank <= endRank; rank++)
                        removeCount(scratch, rank, count);

                    result = bestDiscard(scratch, combos, depth + 1, 0);
                    // restoreCount puts cards back in suit 0, so the copy's suits drift but its
                    // per-rank totals, the only thing this search reads, come back exactly.
                    for (int rank = startRank; rank <= endRank; rank++)
                        restoreCount(scratch, rank, count);

                    if (result < bestScore - bestFixed) {
                        bestScore = result;
                        bestFixed = 0;
                        bestGroupSize = count;
                        bestRunLength = endRank - startRank + 1;
                    }
                }

            } else {
                // A take of four is a bomb. Its score is lowered by one when comparing, and
                // bestFixed keeps that one-point edge when later options are compared against it.
                removeCount(scratch, startRank, count);
                int result = bestDiscard(scratch, combos, depth + 1, 0);
                restoreCount(scratch, startRank, count);
                // Example: four 5s plus one 9. The bomb leaves one group, so result is 1 and
                // weighted is 0 < MAX; bestScore becomes 1 and bestFixed 1. Taking three 5s leaves
                // two groups, and 2 < 1 - 1 fails, so the bomb stays.
                int weighted = result - 1;
                if (weighted < bestScore - bestFixed) {
                    bestScore = result;
                    bestFixed = 1;
                    bestGroupSize = count;
                    bestRunLength = 1;
                }
            }
        }

        // bestGroupSize holds the per-rank count chosen and bestRunLength the number of ranks. The
        // group is written into suit 0 of combos[depth]. Deeper entries hold whatever the
        // recursive calls at those depths wrote last.
        clearCountsOf(combos[depth]);
        // A run of bestRunLength ranks from startRank, each set to bestGroupSize in suit 0. Suit
        // details are dropped from the group.
        for (int rank = startRank; rank < startRank + bestRunLength; rank++) {
            setCount(combos[depth], rank, bestGroupSize);
            removeCount(scratch, rank, bestGroupSize);
        }

        // Adds one for the group chosen at this level.
        return bestScore + 1;
    }

    /**
     * Group count from bestDiscard starting at startDepth. Any score of 15 or more, such as one
     * containing the 100 depth cap, is reported as 9.
     */
    public static int evaluateHand(byte hand[][], byte combos[][][], int startDepth) {
        int score = bestDiscard(hand, combos, startDepth, 0);
        // combos has 15 entries in the callers here, and the loops over it use this returned value
        // as their bound.
        if (score >= 15)
            score = 9;
        return score;
    }

    /**
     * Same as the static form, using this hand's counts.
     */
    public int evaluateHand(byte combos[][][], int startDepth) {
        int score = bestDiscard(counts, combos, startDepth, 0);
        if (score >= 15)
            score = 9;
        return score;
    }

    /**
     * Takes count cards of one rank, each from the lowest-numbered suit that still has one. Asking
     * for more than exist removes what is there and does nothing more.
     */
    public static void removeCount(byte counts[][], int rank, int count) {
        for (int i = 0; i < count; i++) {
            for (int suit = 0; suit <= 3; suit++)
                if (countAt(counts, suit, rank) > 0) {
                    counts[suit][RANK_TO_SLOT[rank]]--;
                    break;
                }

        }

    }

    /**
     * Adds the cards back into suit 0 regardless of where they came from, so only per-rank totals
     * are restored.
     */
    public static void restoreCount(byte counts[][], int rank, int count) {
        counts[0][RANK_TO_SLOT[rank]] += count;
    }

    /**
     * Zeroes every cell of the given array, whatever its size.
     */
    public static void clearCountsOf(byte counts[][]) {
        for (int suit = 0; suit < counts.length; suit++) {
            for (int slot = 0; slot < counts[suit].length; slot++)
                counts[suit][slot] = 0;
        }
    }

    /**
     * Highest rank with any card, or 0 for an empty hand.
     */
    public int highestRank() {
        for (int rank = 17; rank >= 3; rank--)
            if (totalAt(rank) > 0)
                return rank;

        return 0;
    }

    /**
     * Overwrites suit 0 at the rank's slot and leaves the other suits as they are, so totalAt
     * becomes amount only when those suits are empty.
     */
    public static void setCount(byte holder[][], int rank, int amount) {
        holder[0][RANK_TO_SLOT[rank]] = (byte) amount;
    }

    /**
     * Deep copy of a 4 by 16 array; the source must be at least that large.
     */
    public static byte[][] copyCounts(byte source[][]) {
        byte clone[][] = new byte[4][16];
        for (int i = 0; i < clone.length; i++) {
            for (int slot = 0; slot < clone[i].length; slot++)
                clone[i][slot] = source[i][slot];
        }
        return clone;
    }

    public byte[][] copyOfCounts() {
        return copyCounts(counts);
    }

    /**
     * Whether the hand holds the cards for a play of the given code's type and length, starting at
     * rank.
     */
    public static boolean canFormSet(byte hand[][], int rank, int code) {
        switch (code & TYPE_MASK) {
        case TYPE_SINGLE:
            int count = lengthOf(code);
            // Run rule for singles, pairs and triples: rank + length must not exceed 14, so the
            // highest rank checked is 13. Example: five singles from 9 check 9..13; from 10, 10 +
            // 5 = 15 is refused.
            if (rank + count > 14)
                return false;
            for (int r = rank; r < rank + count; r++)
                if (totalAt(hand, r) < 1)
                    return false;

            break;

        case TYPE_PAIR:
            int pairs = lengthOf(code);
            if (rank + pairs > 14)
                return false;
            for (int r = rank; r < rank + pairs; r++)
                if (totalAt(hand, r) < 2)
                    return false;

            break;

        case TYPE_TRIPLE:
            int triples = lengthOf(code);
            if (rank + triples > 14)
                return false;
            for (int r = rank; r < rank + triples; r++)
                if (totalAt(hand, r) < 3)
                    return false;

            break;

        // This type is accepted without looking at the hand.
        case TYPE_FOUR_WITH_TWO:
            break;

        case TYPE_BOMB:
            int size = lengthOf(code);
            // Rank byte 255 marks the 16+17 pair; any other bomb needs length cards at the rank
            // argument.
            if (rankOf(code) == 255) {
                if (totalAt(hand, 16) < 1 || totalAt(hand, 17) < 1)
                    return false;
            } else if (totalAt(hand, rank) < size) {
                return false;
            }
            break;

        default:
            // Any other type byte, 0 included, is refused after this message.
            System.out.println("unknown style");
            return false;
        }
        return true;
    }

    public boolean canFormSet(int rank, int code) {
        return canFormSet(counts, rank, code);
    }

    /**
     * Takes the play's cards out of the hand with removeCount. Unknown types remove nothing.
     */
    public static void removeSet(byte hand[][], int rank, int code) {
        switch (code & TYPE_MASK) {
        default:
            break;

        // Only the four cards per rank are removed here; kicker cards stay in the hand.
        case TYPE_FOUR_WITH_TWO:
            int len = lengthOf(code);
            for (int r = rank; r < rank + len; r++)
                removeCount(hand, r, 4);

            break;

        case TYPE_PAIR:
            int pairs = lengthOf(code);
            for (int r = rank; r < rank + pairs; r++)
                removeCount(hand, r, 2);

            break;

        case TYPE_TRIPLE:
            int triples = lengthOf(code);
            for (int r = rank; r < rank + triples; r++)
                removeCount(hand, r, 3);

            break;

        case TYPE_SINGLE:
            int count = lengthOf(code);
            for (int r = rank; r < rank + count; r++)
                removeCount(hand, r, 1);

            break;

        // The joker pair removes one 16 and one 17; other bombs remove length cards at rank.
        case TYPE_BOMB:
            int len2 = lengthOf(code);
            if (rankOf(code) == 255) {
                removeCount(hand, 16, 1);
                removeCount(hand, 17, 1);
            } else {
                removeCount(hand, rank, len2);
            }
            break;
        }
    }

    public void removeSet(int rank, int code) {
        removeSet(counts, rank, code);
    }

    /**
     * Fresh counts holding the play's cards, all in suit 0. A FOUR_WITH_TWO code or an unknown
     * type gives an empty array, because both fall to default.
     */
    public static byte[][] buildCounts(int rank, int code) {
        byte holder[][] = new byte[4][16];
        switch (code & TYPE_MASK) {
        default:
            break;

        case TYPE_SINGLE:
            int singles = lengthOf(code);
            for (int r = rank; r < rank + singles; r++)
                setCount(holder, r, 1);

            break;

        case TYPE_PAIR:
            int pairs = lengthOf(code);
            for (int r = rank; r < rank + pairs; r++)
                setCount(holder, r, 2);

            break;

        case TYPE_TRIPLE:
            int triples = lengthOf(code);
            for (int r = rank; r < rank + triples; r++)
                setCount(holder, r, 3);

            break;

        case TYPE_BOMB:
            int size = lengthOf(code);
            if (rankOf(code) == 255) {
                setCount(holder, 16, 1);
                setCount(holder, 17, 1);
            } else {
                setCount(holder, rank, size);
            }
            break;
        }
        return holder;
    }

    /**
     * Adds src into dst cell by cell over dst's dimensions; src must be at least as large.
     */
    public static void addCounts(byte dst[][], byte src[][]) {
        for (int i = 0; i < dst.length; i++) {
            for (int slot = 0; slot < dst[i].length; slot++)
                dst[i][slot] += src[i][slot];
        }
    }

    /**
     * Picks this seat's next play as counts, or returns null to pass. Playing the whole hand comes
     * first. Then, depending on the seat after this one and on who made the last play, it uses
     * either the plain search or the search that avoids plays that seat's whole hand could beat.
     */
    public static byte[][] choosePlay(UndoHistory list, Pile viewpoint) {
        HandView src = viewpoint.cards;
        byte cards[][] = src.copyOfCounts();
        byte last[][];
        // The most recent history entry with cards is the play to beat; null means this seat
        // leads.
        if (list.findLastWithData() != null) {
            last = list.findLastWithData().cards;
            patternRank(last);
        } else {
            last = null;
        }

        Pile prev = viewpoint.prev;
        Pile following;

        // skip over players for which isEmpty() holds
        for (following = viewpoint.next; following.isEmpty(); following = following.next) {
        }

        // If the whole hand forms a pattern that beats the last play, or if this seat leads,
        // everything is played at once.
        if (canPlay(list, src.copyOfCounts()))
            return src.copyOfCounts();

        // Reached when every seat after this one up to prev is skipped, so prev plays next. If
        // prev could play out its whole hand and also made the last play, this seat passes.
        // Otherwise it uses the plain search. Failing that, if the next live seat's whole hand
        // beats the last play (always when leading, since isBetterPattern returns true for a null
        // first argument), it uses the safe search.
        if (following == prev) {
            if (canPlay(list, prev.cards.copyOfCounts())
                    && list.findLastWithData() != null) {
                if (list.findLastWithData().owner == prev
                        && hasPattern(prev.cards.copyOfCounts()))
                    return null;
            }

            return searchPlay(last, cards, list, viewpoint);
        } else if (isBetterPattern(last, following.cards.copyOfCounts()))
            return searchSafePlay(last, cards, list, viewpoint);

        // The safe search is also used when the next live seat made the last play and its
        // remaining hand is one pattern.
        if (list.findLastWithData() != null) {
            if (list.findLastWithData().owner == following && hasPattern(following.cards.copyOfCounts())) {
                return searchSafePlay(last, cards, list, viewpoint);
            }
        }

        return searchPlay(last, cards, list, viewpoint);
    }

    /**
     * Splits the hand with evaluateHand, then picks from those groups. possible is filled only up
     * to the group count.
     */
    private static byte[][] searchPlay(byte[][] last, byte[][] cards,
            UndoHistory list, Pile viewpoint) {
        // 15 slots for groups, matching the cap that evaluateHand applies.
        byte possible[][][] = new byte[15][4][16];
        return selectCandidate(
                             last,
                             cards,
                             possible,
                             evaluateHand(cards, possible, 0),
                             list,
                             viewpoint);
    }

    /**
     * Chooses from the groups in possible, the first count of them. Kickers are added into the
     * chosen entry itself, so possible is changed by a play that carries kickers.
     */
    private static byte[][] selectCandidate(
                                      byte[][] last,
                                      byte[][] cards,
                                      byte[][][] possible, int count,
                                      UndoHistory list, Pile viewpoint) {
        Pile next = viewpoint.next;
        Pile prev = viewpoint.prev;

        // Leading: groups are scanned in bestDiscard order, lowest starting rank first, and the
        // first group that is not a bomb is played.
        if (last == null) {
            for (int i = 0; i < count; i++) {
                int code = handPattern(possible[i]);
                int style = lengthOf(code);
                int type = code & TYPE_MASK;
                // isBomb tests bit 0x10 of the type byte, which only the bomb type sets, so the
                // four-of-a-kind and the joker pair are both skipped here.
                if (!isBomb(code)) {
                    if (type == TYPE_TRIPLE) {
                        int singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        // A triple run of length n takes n groups that are single cards of length
                        // 1 as kickers. Failing that it takes n pairs, and failing both it is
                        // played bare.
                        if (singles >= style) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    // Merges the kicker's cards into the triple's entry, so the
                                    // returned counts hold both.
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                        int pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                    }
                    // Groups that are neither bombs nor triples are returned as they are.
                    return possible[i];
                }
            }

            // Every group is a bomb, so the first one is played.
            return possible[0];
        }
        int hint = handPattern(last);
        int hintStyle = lengthOf(hint);
        int hintType = hint & TYPE_MASK;
        int hintRank = rankOf(hint);
        // When the last play came from prev, this seat passes on a bomb and on high plays.
        if (list.findLastWithData().owner == prev) {
            if (hintType == TYPE_BOMB)
                return null;
            // Example: a single at rank 14 (code 0x01000E01) gives null; a single at rank 13 does
            // not, since its length is 1.
            if (hintRank >= 14 || hintRank >= 13 && hintStyle >= 2)
                return null;
        }
        for (int i = 0; i < count; i++) {
            int code = handPattern(possible[i]);
            int style = lengthOf(code);
            int type = code & TYPE_MASK;
            int rank = rankOf(code);
            // A candidate must share the last play's type and top byte and have a higher rank
            // byte. For triples the last play's variant sets kickers: WITH_SINGLES needs top-byte
            // many singles, WITH_PAIRS as many pairs. Without enough kickers the candidate is
            // passed over.
            if (style == hintStyle && hintType == type && hintRank < rank) {
                if (hintType == TYPE_TRIPLE) {
                    switch (hint & KICKER_MASK) {
                    case WITH_SINGLES:
                        int singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        if (singles >= style) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                        break;

                    case WITH_PAIRS:
                        int pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                        break;

                    default:
                        return possible[i];
                    }
                } else {
                    // Types other than triple and FOUR_WITH_TWO need no kickers, so the first
                    // higher group of the same shape is played.
                    if (hintType != TYPE_FOUR_WITH_TWO)
                        return possible[i];
                    switch (hint & KICKER_MASK) {
                    case WITH_SINGLES:
                        int singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        // FOUR_WITH_TWO needs twice the length in kickers. Example: length 1 with
                        // WITH_SINGLES takes two single groups.
                        if (singles >= style << 1) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style << 1; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                        break;

                    case WITH_PAIRS:
                        int pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style << 1) {
                            int taken = 0;
                            for (int j = 0; j < count && taken < style << 1; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(possible[i], possible[j]);
                                    taken++;
                                }
                            }

                            return possible[i];
                        }
                        break;

                    default:
                        return possible[i];
                    }
                }
            }
        }

        // With no group matching, it tries a bomb or an outright beater through pickCandidate, but
        // only when prev did not make the last play and the hand split into at most three groups.
        if (list.findLastWithData().owner != prev && count <= 3) {
            return pickCandidate(last, possible, cards, next.cards.copyOfCounts(), count);
        }
        return null;
    }

    /**
     * Like searchPlay, but a play is kept only if the next player's whole hand cannot beat it.
     * Kickers are added to a copy, so possible stays intact for later checks.
     */
    private static byte[][] searchSafePlay(byte[][] last,
            byte[][] cards, UndoHistory list, Pile viewpoint) {
        // Uses viewpoint.next directly, even when choosePlay skipped that seat as empty.
        Pile next = viewpoint.next;
        byte possible[][][] = new byte[15][4][16];
        // Groups are produced as in searchPlay.
        int count = evaluateHand(cards, possible, 0);

        if (last == null) {
            for (int i = 0; i < count; i++) {
                int code = handPattern(possible[i]);
                int style = lengthOf(code);
                int type = code & TYPE_MASK;
                if (!isBomb(code)) {
                    if (type == TYPE_TRIPLE) {
                        int singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        if (singles >= style) {
                            int taken = 0;
                            // Kickers go into a copy so that possible[i] stays a bare triple if
                            // this option is refused.
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            // Tests only whether the next seat's entire hand, taken as one play,
                            // would beat this one; isBetterPattern knows nothing about smaller
                            // parts of that hand.
                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        int pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style) {
                            int taken = 0;
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        // A triple with no acceptable kicker option is passed over rather than
                        // played bare.
                        continue;
                    }
                    // Other non-bomb groups are played if the next hand as a whole does not beat
                    // them.
                    if (!isBetterPattern(possible[i], next.cards.copyOfCounts()))
                        return possible[i];
                }
            }

            // No group was safe, so it leads one card at the start rank of the first group of
            // length 1 that is not a bomb.
            for (int i = 0; i < count; i++) {
                int pattern = handPattern(possible[i]);
                int type = pattern & TYPE_MASK;
                int style = lengthOf(pattern);
                if (type != TYPE_BOMB && style == 1) {
                    int startRank = rankOf(pattern);
                    byte hand[][] = new byte[4][16];
                    // The single card is placed in suit 0, so the play is described by rank only.
                    setCount(hand, startRank, 1);
                    return hand;
                }
            }

            // Otherwise it leads one card from the first group that is not a bomb, whatever its
            // length.
            for (int i = 0; i < count; i++) {
                int pattern = handPattern(possible[i]);
                int type = pattern & TYPE_MASK;
                if (type != TYPE_BOMB) {
                    int startRank = rankOf(pattern);
                    byte hand[][] = new byte[4][16];
                    setCount(hand, startRank, 1);
                    return hand;
                }
            }

            // Only bombs are left, so the first is played.
            return possible[0];
        }
        int hint = handPattern(last);
        int hintStyle = lengthOf(hint);
        int hintType = hint & TYPE_MASK;
        int hintRank = rankOf(hint);
        for (int i = 0; i < count; i++) {
            int code = handPattern(possible[i]);
            int style = lengthOf(code);
            int type = code & TYPE_MASK;
            int rank = rankOf(code);
            // As in selectCandidate, a candidate must match length and type and have a higher
            // rank. Each kicker variant builds its play in a copy and keeps it only if the next
            // seat's whole hand cannot beat it.
            if (style == hintStyle && hintType == type && hintRank < rank) {
                int pairs;
                int singles;
                switch (hintType) {
                case TYPE_FOUR_WITH_TWO:
                    switch (hint & KICKER_MASK) {
                    case WITH_SINGLES:
                        singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        // Twice the length in kickers, as in selectCandidate's FOUR_WITH_TWO case.
                        if (singles >= style << 1) {
                            int taken = 0;
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style << 1; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        break;

                    case WITH_PAIRS:
                        pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style << 1) {
                            int taken = 0;
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style << 1; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        break;

                    default:

                        if (!isBetterPattern(possible[i], next.cards.copyOfCounts()))
                            return possible[i];
                        break;
                    }
                    break;

                case TYPE_TRIPLE:
                    switch (hint & KICKER_MASK) {
                    case WITH_SINGLES:
                        singles = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_SINGLE)
                                singles++;
                        }

                        if (singles >= style) {
                            int taken = 0;
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_SINGLE) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        break;

                    case WITH_PAIRS:
                        pairs = 0;
                        for (int j = 0; j < count; j++) {
                            int pattern = handPattern(possible[j]);
                            int pstyle = lengthOf(pattern);
                            int ptype = pattern & TYPE_MASK;
                            if (pstyle == 1 && ptype == TYPE_PAIR)
                                pairs++;
                        }

                        if (pairs >= style) {
                            int taken = 0;
                            byte testHand[][] = copyCounts(possible[i]);
                            for (int j = 0; j < count && taken < style; j++) {
                                int pattern = handPattern(possible[j]);
                                int pstyle = lengthOf(pattern);
                                int ptype = pattern & TYPE_MASK;
                                if (pstyle == 1 && ptype == TYPE_PAIR) {
                                    addCounts(testHand, possible[j]);
                                    taken++;
                                }
                            }

                            if (!isBetterPattern(testHand, next.cards.copyOfCounts()))
                                return testHand;
                        }
                        break;

                    default:
                        if (!isBetterPattern(possible[i], next.cards.copyOfCounts()))
                            return possible[i];
                        break;
                    }
                    break;

                default:
                    if (!isBetterPattern(possible[i], next.cards.copyOfCounts()))
                        return possible[i];
                    break;
                }
            }
        }

        // With nothing safe of the same shape, pickCandidate may still offer a bomb. Unlike
        // selectCandidate, there is no limit on the number of groups here.
        return pickCandidate(last, possible, cards,
                next.cards.copyOfCounts(), count);
    }

    /**
     * Returns the first group that beats excluded and is not beaten by used1, the next seat's
     * whole hand. Failing that, it builds a bomb from cards: all cards of a rank with four or
     * more, or the 16+17 pair. It returns null when nothing qualifies.
     */
    private static byte[][] pickCandidate(byte[][] excluded,
            byte[][][] possible, byte[][] cards, byte[][] used1, int sameCount) {
        for (int i = 0; i < sameCount; i++) {
            byte hand[][] = possible[i];
            if (isBetterPattern(excluded, hand)
                    && !isBetterPattern(hand, used1)) {
                return hand;
            }
        }

        // Ranks are scanned upward, so the lowest qualifying bomb is chosen.
        for (int rank = 3; rank <= 17; rank++) {
            int total = totalAt(cards, rank);
            if (total >= 4) {
                byte plate[][] = new byte[4][16];
                // The bomb takes every card of the rank, placed in suit 0.
                setCount(plate, rank, total);
                if (isBetterPattern(excluded, plate)
                        && !isBetterPattern(plate, used1))
                    return plate;
            } else if (rank == 16) {
                // Reached at rank 16 only when fewer than four 16s are held; it offers one 16 and
                // one 17 if both are present.
                int bigJokers = totalAt(cards, 17);
                int smallJokers = totalAt(cards, 16);

                if (bigJokers > 0 && smallJokers > 0) {
                    byte plate[][] = new byte[4][16];
                    setCount(plate, 16, 1);
                    setCount(plate, 17, 1);
                    if (isBetterPattern(excluded, plate)
                            && !isBetterPattern(plate, used1))
                        return plate;
                }
            }
        }

        // null tells the callers to pass.
        return null;
    }

    /**
     * Top byte of a code: the number of cards, groups or run length, depending on type.
     */
    public static int lengthOf(int pattern) {
        return (pattern & LENGTH_MASK) >> 24;
    }

    /**
     * True for the bomb type and for the joker pair code, both of which have type 16.
     */
    public static boolean isBomb(int pattern) {
        return (pattern & TYPE_BOMB) != 0;
    }

    /**
     * Whether the hand as a whole forms a bomb code.
     */
    public static boolean hasBombPattern(byte hand[][]) {
        return isBomb(handPattern(hand));
    }

    // packed as count << 24 | variant << 16 | start rank << 8 | type
    public static int handPattern(byte hand[][]) {
        // The only two-card hand holding one 16 and one 17. Its code is 0x0400FF10: type
        // 16, top byte 4, rank byte 255. That rank byte is the value canFormSet, removeSet and
        // buildCounts test for this pair. Against a four of a kind (rank byte at most 17),
        // isBetterPattern lets it win.
        if (total(hand) == 2 && totalAt(hand, 16) == 1
                && totalAt(hand, 17) == 1)
            return 0x0400FF10;
        // Reused as a running match flag by several shape tests below.
        boolean flag3 = true;
        // From here, only the card total decides which shape tests run.
        int count = total(hand);
        // An empty hand has code 0, the value every caller treats as "no pattern".
        if (count == 0)
            return 0;
        // Four of one rank is a bomb. Example: four 7s give 0x04000710.
        if (count == 4) {
            for (int rank = 3; rank <= 17; rank++) {
                int nRank = totalAt(hand, rank);
                if (nRank == 4)
                    return 0x4000010 | rank << 8;
            }

        }
        // Four of a rank plus two other cards: type 8, length 1, variant WITH_SINGLES. Example:
        // four 9s give 0x01010908.
        if (count == 6) {
            for (int rank = 3; rank <= 17; rank++) {
                int nRank = totalAt(hand, rank);
                if (nRank == 4)
                    return 0x1010008 | rank << 8;
            }

        }
        // Four of a rank plus cards in counts of exactly two: type 8, variant WITH_PAIRS. Example:
        // four 5s with pairs of 8 and 11 give 0x01100508. If two ranks hold four, the higher one
        // is used.
        if (count == 8) {
            boolean flag2 = false;
            flag3 = true;
            int rank = 3;
            int fourRank = 0;
            do {
                if (rank > 17)
                    break;
                int nRank = totalAt(hand, rank);
                if (nRank == 4) {
                    flag2 = true;
                    fourRank = rank;
                } else if (nRank > 0 && nRank != 2) {
                    flag3 = false;
                }
                rank++;
            } while (true);
            // Any rank holding 1 or 3 cards cleared flag3 above, so the shape needs only fours and
            // pairs.
            if (flag2 && flag3)
                return 0x1100008 | fourRank << 8;
        }
        // Shapes are tried in a fixed order and the first match wins, so a hand fitting several
        // shapes gets the earlier code. Example: three each of ranks 3 to 6 (12 cards) matches
        // here with groups = 3. Scanning down from 14 finds 6, 5 and 4 holding three each, so it
        // returns type 4, top byte 3, WITH_SINGLES, rank byte 4. The triple-run test below is never
        // reached.
        if (count % 4 == 0) {
            // One triple per four cards, plus one kicker card each.
            int groups = count / 4;
            if (groups == 1) {
                // Highest rank holding exactly three. Example: three 8s and a 3 give 0x01010804.
                for (int rank = 17; rank >= 3; rank--) {
                    int nRank = totalAt(hand, rank);
                    if (nRank == 3)
                        return TYPE_TRIPLE | (groups << 24 | WITH_SINGLES)
                                | (rank << 8);
                }

            } else {
                // Scans run ends downward from 14. Each rank in the run needs at least three, so a
                // rank of four also fits; the leftover cards are not checked.
                for (int startRank = 14; startRank >= 3 + groups - 1; startRank--) {
                    flag3 = true;
                    for (int stop = 0; stop < groups; stop++) {
                        int nRank = totalAt(hand, startRank - stop);
                        if (nRank >= 3)
                            continue;
                        flag3 = false;
                        break;
                    }

                    if (flag3)
                        return TYPE_TRIPLE | (groups << 24 | WITH_SINGLES)
                                | (startRank - groups + 1 << 8);
                }

            }
        }
        // Each five cards make one triple plus a pair of kickers.
        if (count % 5 == 0) {
            int groups = count / 5;
            if (groups == 1) {
                // Highest rank holding exactly three.
                int nRank = 0;
                for (int rank = 17; rank >= 3; rank--)
                    if (totalAt(hand, rank) == 3) {
                        nRank = rank;
                        break;
                    }

                if (nRank > 0) {
                    // Every other rank must hold an even count. Example: three 7s and two 12s give
                    // 0x01100704, while three 7s, a 9 and a 12 give 0 here.
                    for (int rank = 17; rank >= 3; rank--)
                        if (rank != nRank && totalAt(hand, rank) % 2 != 0) {
                            nRank = 0;
                            break;
                        }

                    if (nRank > 0)
                        return TYPE_TRIPLE | (groups << 24 | WITH_PAIRS)
                                | (nRank - groups + 1 << 8);
                }
            } else {
                // Triple run test as in the singles case; then every rank, less three for each
                // rank in the run, must be even. Example: three 8s, three 9s, pairs of 3 and 5
                // give 0x02100804.
                for (int startRank = 14; startRank >= 3 + groups - 1; startRank--) {
                    flag3 = true;
                    for (int stop = 0; stop < groups; stop++) {
                        int nRank = totalAt(hand, startRank - stop);
                        if (nRank >= 3)
                            continue;
                        flag3 = false;
                        break;
                    }

                    // This check runs even after the run test failed; it can only clear flag3,
                    // never set it.
                    for (int rank = 17; rank >= 3; rank--) {
                        int nRank = totalAt(hand, rank);
                        if (rank <= startRank && rank >= startRank
                                - groups + 1)
                            nRank -= 3;
                        if (nRank % 2 != 0) {
                            flag3 = false;
                            break;
                        }
                    }

                    if (flag3)
                        return TYPE_TRIPLE | (groups << 24 | WITH_PAIRS)
                                | (startRank - groups + 1 << 8);
                }

            }
        }
        // Bare triples: one, or a run where every rank holds exactly three.
        if (count % 3 == 0) {
            int groups = count / 3;
            if (groups == 1) {
                // Lowest rank holding exactly three, e.g. three 6s give 0x01000604.
                for (int rank = 3; rank <= 17; rank++) {
                    int nRank = totalAt(hand, rank);
                    if (nRank == 3)
                        return TYPE_TRIPLE | (groups << 24)
                                | (rank << 8);
                }

            } else {
                // low is the lowest rank up to 14 holding exactly three, and high the highest up
                // to 17. Every rank between them must hold exactly three, and the span must equal
                // groups - 1.
                int low = 3;
                while (low <= 14 && totalAt(hand, low) != 3)
                    low++;
                int high = 17;
                while (high >= 3 && totalAt(hand, high) != 3)
                    high--;
                boolean consecutive = true;
                for (int rank = low; rank <= high; rank++)
                    if (totalAt(hand, rank) != 3) {
                        consecutive = false;
                        break;
                    }

                // Example: three each of 8, 9 and 10 give low 8, high 10, span 2 = groups - 1, so
                // the code is 0x03000804. If no rank holds three, low ends at 15 and high at 2,
                // and the span test fails.
                if (consecutive && high - low == groups - 1)
                    return TYPE_TRIPLE | (groups << 24)
                            | (low << 8);
            }
        }
        // Pairs: one pair, or three or more consecutive pairs. Two pairs fall through to the later
        // tests.
        if (count % 2 == 0) {
            int groups = count / 2;
            if (groups == 1) {
                for (int rank = 3; rank <= 17; rank++) {
                    int nRank = totalAt(hand, rank);
                    if (nRank == 2)
                        return TYPE_PAIR | (groups << 24)
                                | (rank << 8);
                }

            } else if (groups >= 3) {
                int i;
                // i is the lowest rank up to 14 holding exactly two, and high is the highest such
                // rank up to 17.
                for (i = 3; i <= 14 && totalAt(hand, i) != 2; i++);
                int high = 17;
                while (high >= 3 && totalAt(hand, high) != 2)
                    high--;
                boolean consecutive = true;
                for (int rank = i; rank <= high; rank++)
                    if (totalAt(hand, rank) != 2) {
                        consecutive = false;
                        break;
                    }

                // Example: pairs of 5, 6 and 7 give i 5, high 7, span 2, so the code is
                // 0x03000502.
                if (consecutive && high - i == groups - 1)
                    return TYPE_PAIR | (groups << 24)
                            | (i << 8);
            }
        }
        // A lone card of any rank 3 to 17, e.g. a 9 gives 0x01000901.
        if (count == 1) {
            for (int rank = 3; rank <= 17; rank++) {
                int nRank = totalAt(hand, rank);
                if (nRank == 1)
                    return TYPE_SINGLE | (count << 24) | (rank << 8);
            }

            return 0;
        }
        // A straight of five or more single cards.
        if (count >= 5) {
            int low;
            for (low = 3; low <= 14 && totalAt(hand, low) != 1; low++);
            // The top is searched from 14 only, so a card above 14 makes the count larger than the
            // span and the test fails.
            int high = 14;
            while (high >= 3 && totalAt(hand, high) != 1)
                high--;
            boolean consecutive = true;
            for (int rank = low; rank <= high; rank++)
                if (totalAt(hand, rank) != 1) {
                    consecutive = false;
                    break;
                }

            // Example: 3, 4, 5, 6, 7 give low 3, high 7, span 4 = count - 1, so the code is
            // 0x05000301; 11 to 14 plus a 15 give span 3 for 5 cards and return 0.
            if (consecutive && high - low == count - 1)
                return TYPE_SINGLE | (count << 24)
                        | (low << 8);
            // Counts of 2, 3 or 4 that match nothing above, e.g. two unequal cards, also end here
            // with 0.
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * True when the hand forms any shape handPattern knows.
     */
    public static boolean hasPattern(byte hand[][]) {
        return handPattern(hand) != 0;
    }

    /**
     * Leading, with no earlier play holding cards, accepts anything; otherwise the hand must beat
     * that play.
     */
    public static boolean beatsLastPlay(UndoHistory list, byte hand[][]) {
        UndoNode entry = list.findLastWithData();
        if (entry == null)
            return true;
        return isBetterPattern(entry.cards, hand);
    }

    /**
     * Whether c2 beats c1. A null c1 is beaten by anything.
     */
    public static boolean isBetterPattern(byte c1[][], byte c2[][]) {
        if (c1 == null)
            return true;
        int p1 = handPattern(c1);
        int p2 = handPattern(c2);
        int t1 = p1 & TYPE_MASK;
        int t2 = p2 & TYPE_MASK;
        int s1 = p1 & LENGTH_MASK;
        int s2 = p2 & LENGTH_MASK;
        int k1 = p1 & KICKER_MASK;
        int k2 = p2 & KICKER_MASK;
        int r1 = p1 & RANK_MASK;
        int r2 = p2 & RANK_MASK;
        // Shapes differ in type, length or variant: only a bomb beats a non-bomb. An unrecognised
        // c2 (code 0) therefore loses to any recognised c1, and a bare triple 0x01000A04 does not
        // beat triple-with-singles 0x01010804.
        if (t1 != t2 || s1 != s2 || k1 != k2) {
            if (!isBomb(p1) && isBomb(p2))
                return true;
            return false;
        }
        // Same shape, higher rank byte wins; ties lose. Example: pair of 12 (0x01000C02) beats
        // pair of 9 (0x01000902).
        if (r1 < r2)
            return true;
        return false;
    }

    /**
     * Rank byte of the hand's code: the start rank of its shape, 255 for the joker pair, 0 when
     * unrecognised.
     */
    public static int patternRank(byte holder[][]) {
        int pattern = handPattern(holder);
        return (pattern & RANK_MASK) >> 8;
    }

    /**
     * Rank byte of a code already computed.
     */
    public static int rankOf(int pattern) {
        return (pattern & RANK_MASK) >> 8;
    }

    /**
     * The hand must form a pattern and beat the last play, if there is one.
     */
    public static boolean canPlay(UndoHistory list, byte hand[][]) {
        return hasPattern(hand) && beatsLastPlay(list, hand);
    }

    /**
     * Orders two slots by their ranks. Example: compareRank(1, 13) compares 14 with 13 and returns
     * 1.
     */
    public static int compareRank(int t1, int t2) {
        if (SLOT_TO_RANK[t1] == SLOT_TO_RANK[t2])
            return 0;
        if (SLOT_TO_RANK[t1] > SLOT_TO_RANK[t2])
            return 1;
        return -1;
    }

    /**
     * True when the latest entry with cards belongs to list.current while the tail entry belongs
     * to another seat. False when no entry holds cards.
     */
    public static boolean isTrickOver(UndoHistory list) {
        if (list.findLastWithData() == null)
            return false;
        if (list.findLastWithData().owner == list.current)
            if (list.tail.owner != list.current)
                return true;
        return false;
    }

    /**
     * True as soon as one pile reports isEmpty.
     */
    public static boolean anyEmpty(Pile tables[]) {
        for (int table = 0; table < tables.length; table++) {
            if (tables[table].isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves curY 6 pixels toward endY and returns the x that lies on the straight line from
     * (targetX, targetY) to (endX, endY) at the new curY.
     */
    public static int animateX() {
        int dir = curY < endY ? 6 : -6;
        curY += dir;
        // The end check comes before the division, so when targetY equals endY the first step
        // overshoots, snaps and returns endX without dividing by zero.
        if ((curY - endY) * dir >= 0) {
            curY = endY;
            return endX;
        }
        // Example: start (0, 100), end (30, 40): curY 94 gives (0 - 0 - 30 * 94 + 30 * 100) / 60 =
        // 3. Integer division truncates toward zero.
        return (targetX * curY - targetX * endY - endX * curY
                + endX * targetY)
                / (targetY - endY);
    }

    /**
     * Position of the flying card, updated each frame by animateX or animateY.
     */
    public static int curX;
    public static int curY;
    /**
     * Start point of the current flight, fixed per card in addBottomCards.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Anchor of the row of shared cards; the row spreads left and right from it by stepX.
     */
    public static int originX;
    public static int originY;
    /**
     * Landing point of every card in the flight, read from the model.
     */
    public static int endX;
    public static int endY;
    /**
     * Spacing between cards of the shared row when drawn in place.
     */
    public static int stepX;
    /**
     * Index in the path of the card now in flight; cards before it have already joined the hand.
     */
    public static int selIndex;
    public static int pageIndex;

    /**
     * Mirror of animateX: steps curX by 6 and returns the matching y on the same line, with the
     * same snap at the end.
     */
    public static int animateY() {
        int dir = curX < endX ? 6 : -6;
        curX += dir;
        if ((curX - endX) * dir >= 0) {
            curX = endX;
            return endY;
        }
        return (targetY * curX - targetY * endX - endY * curX
                + endY * targetX)
                / (targetX - endX);
    }

    /**
     * Flies each card in path, one at a time, from its place in the row to the model's position,
     * then adds it to the hand. The method blocks: serviceRepaints waits for each frame to be
     * painted before the next step.
     */
    public void addBottomCards(int path[]) {
        int list[] = new int[2];
        // Filled by the model with x then y.
        model.getPosition(list); // end pos
        endX = list[0];
        endY = list[1];
        Image buffer = null;
        Graphics buffGfx = null;
        try {
            // Off-screen copy of the table, so each frame can erase the moving card by redrawing
            // this image first.
            buffer = Image.createImage(canvas.width, canvas.height);
            buffGfx = buffer.getGraphics();
        } catch (Exception e) {
        }
        for (int i = 0; i < path.length; i++) {
            // The table base is redrawn into the buffer before every card's flight.
            canvas.paintTableBase(buffGfx);
            // Card i starts at its place in the row (card 1 at originX); paintBottomCardFlight draws
            // the cards after i at their places using stepX.
            targetX = originX + (i - 1) * TILE_STEP;
            targetY = originY;  // start pos
            curX = targetX;
            curY = targetY;
            selIndex = i;
            // The longer axis drives the motion, so each frame moves 6 pixels along it and the
            // other coordinate follows the line.
            if (Math.abs(endX - targetX) > Math.abs(endY - targetY)) {
                while (endX != curX) {
                    curY = animateY();
                    // Frame order: the table snapshot first, then the flying card and the cards
                    // still waiting, then a repaint that serviceRepaints forces to finish.
                    canvas.backGraphics.drawImage(buffer, 0, 0, 20);
                    paintBottomCardFlight(canvas.backGraphics, path);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    try {
                        // Yields for about a millisecond between frames; an interruption is
                        // ignored.
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            } else {
                while (endY != curY) {
                    curX = animateX();
                    canvas.backGraphics.drawImage(buffer, 0, 0, 20);
                    paintBottomCardFlight(canvas.backGraphics, path);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }
            // The card joins the counts only after it lands, so paintHand shows it from the next
            // paint on.
            if (path[i] == BIG_JOKER) {
                addTile(0, 17);
            } else if (path[i] == SMALL_JOKER) {
                addTile(0, 16);
            } else {
                // A card code v other than BIG_JOKER or SMALL_JOKER gives suit v % 4 and slot v / 4
                // + 1, and SLOT_TO_RANK turns the slot into the rank addTile expects. Example: v
                // = 6 gives suit 2, slot 2, rank 15. BIG_JOKER adds rank 17 and SMALL_JOKER rank
                // 16, both in suit 0.
                addTile(path[i] % 4, SLOT_TO_RANK[path[i] / 4 + 1]);
            }
        }
    }

    /**
     * Draws the card at selIndex at curX, curY and the cards after it at their row places.
     */
    public void paintBottomCardFlight(Graphics dst, int path[]) {
        int suit;
        int rank;
        if (path[selIndex] == BIG_JOKER) {
            suit = 0;
            // RANK_TO_SLOT[17] is 15, and the decrement below makes it column 14 of suit 0.
            rank = RANK_TO_SLOT[17];
        } else if (path[selIndex] == SMALL_JOKER) {
            suit = 0;
            rank = RANK_TO_SLOT[16];
        } else {
            suit = path[selIndex] % 4;
            // Same code-to-slot rule as addBottomCards. Here rank holds a slot, and the decrement
            // below turns it into the tileImages column.
            rank = path[selIndex] / 4 + 1;
        }
        rank--;
        paintTile(dst, curX, curY, suit, rank);
        // Card i goes at originX + (i - 1) * stepX, the layout that paintBottomCardFaces also
        // uses.
        for (int i = selIndex + 1; i < path.length; i++) {
            if (path[i] == BIG_JOKER) {
                suit = 0;
                rank = RANK_TO_SLOT[17];
            } else if (path[i] == SMALL_JOKER) {
                suit = 0;
                rank = RANK_TO_SLOT[16];
            } else {
                suit = path[i] % 4;
                rank = path[i] / 4 + 1;
            }
            rank--;

            paintTile(dst, originX + (i - 1) * stepX, originY, suit, rank);
        }

    }

    /**
     * Draws the first three path cards face-up at originX - stepX, originX and originX + stepX;
     * path needs at least three entries.
     */
    public void paintBottomCardFaces(Graphics dst, int path[]) {
        for (int i = -1; i <= 1; i++) {
            int suit;
            int rank;
            if (path[i + 1] == BIG_JOKER) {
                suit = 0;
                rank = RANK_TO_SLOT[17];
            } else if (path[i + 1] == SMALL_JOKER) {
                suit = 0;
                rank = RANK_TO_SLOT[16];
            } else {
                suit = path[i + 1] % 4;
                rank = path[i + 1] / 4 + 1;
            }
            rank--;
            paintTile(dst, originX + i * stepX, originY, suit, rank);
        }

    }

    /**
     * One back at the row anchor and one at the flying position, using the image from face-down
     * hands.
     */
    public void paintDealtCard(Graphics dst) {
        dst.drawImage(tileImages[3][14], originX, originY, 20);
        dst.drawImage(tileImages[3][14], curX, curY, 20);
    }

    /**
     * Three backs at the same three places where paintBottomCardFaces draws the faces.
     */
    public void paintBottomCardBacks(Graphics dst) {
        dst.drawImage(tileImages[3][14], originX, originY, 20);
        dst.drawImage(tileImages[3][14], originX + stepX, originY, 20);
        dst.drawImage(tileImages[3][14], originX - stepX, originY, 20);
    }

}
