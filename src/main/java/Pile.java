/*
 * Models one seat at the card table: its HandView of cards, the bounds for drawing its hand and
 * its played cards, and prev and next links to other seats. tryMove has HandView.choosePlay pick a
 * play from the UndoHistory, commits it if it beats the last play and passes otherwise; both paths
 * append a history node and ask the GameScreen to animate. Layout helpers work out where the card
 * strip and played cards sit. drawButton draws the seat's button, either with a label or with a
 * frame cut from sandboxImage chosen by animTick.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Pile {
    public int height;
    public int width;
    public int playHeight;
    public int playWidth;
    public Image cardImage;
    /**
     * Shared by all seats; the first Pile constructed loads it and later ones reuse it.
     */
    public static Image sandboxImage;
    public String name;
    public int shownAlignment;
    /**
     * Equal to STATUS_COMPUTER for a computer-driven seat; any other value is treated as the
     * player's seat.
     */
    public int state;
    public static final int ALIGN_LEFT = -1;
    public static final int ALIGN_RIGHT = 1;
    public static final int STATUS_COMPUTER = 1;
    
    public static int nextId;
    public static int globalCount;
    
    public static final int MAX_CARDS = 40;
    public int slot;
    
    /**
     * Advanced once per render and wrapped to 0 at 3000; 3000/10 is a multiple of 5, so the frame
     * sequence in drawButton carries on without a jump.
     */
    public int animTick;
    
    public Pile prev;
    public Pile next;
    public int playX;
    public int playY;
    
    public byte scrollDir;
    
    public int idleTicks;
    public int extraValue;

    /* The seat's character: 0 the player, 1..6 the opponents. */
    public int index;
    
    public HandView cards;
    
    public GameScreen game;
    
    public int x;
    public int y;
    
    public Pile(String s,int t,GameScreen p,int n) {
        prev = null;
        next = null;
        name = s;
        state = t;
        cards = new HandView(p,this);
        game = p;
        slot = n;
        if (sandboxImage == null) {
            sandboxImage = game.loadImage("/sandbox.png");
        }
    }
    
    public void setBounds(int x,int y,int w,int h) {
        this.x = x;
        this.y = y;

        width = w;
        height = h;
    }
    
    public void setPlayBounds(int x,int y,int w,int h) {
        playX = x;
        playY = y;

        playWidth = w;
        playHeight = h;
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * Passes when no play is chosen or the choice does not beat the last play. Otherwise plays it.
     */
    public void tryMove(UndoHistory history) {
        byte [][] best = HandView.choosePlay(history,this);
        if (best != null) {
            if (HandView.beatsLastPlay(history, best)) {
                commitMove(history, best);
            } else {
                pass(history);
            }
        } else {
            pass(history);
        }
    }

    /**
     * A null card array in the history marks a pass.
     */
    public void pass(UndoHistory history) {
        history.add(this, null);
        game.animatePass(this);
    }

    public boolean isComputer() {
        return (state == STATUS_COMPUTER);
    }
    
    public boolean isEmpty() {
        return (cards.total() == 0);
    }
    
    /* Spreads each rank's combined count over the suits this hand still holds. */
    public void reduceCounts(byte [][] d) {
        // Ranks run from 17 down to 3, and RANK_TO_SLOT maps each rank to its column in d. Suits
        // are filled in order 0..3, one card each where the hand holds that suit and rank, until
        // the total runs out: a total of 2 with the hand holding suits 1 and 3 gives d[1][k] =
        // d[3][k] = 1. If fewer such suits are held than the total, the remainder is dropped.
        for (int i = 17;i >= 3;i--) {
            int k = HandView.RANK_TO_SLOT[i];
            int tot = d[0][k] + d[1][k] + d[2][k] + d[3][k];
            d[0][k] = d[1][k] = d[2][k] = d[3][k] = 0;
            for (int j = 0;j < 4;j++) {
                if (tot > 0 && cards.countAt(j,i) > 0) {
                    tot--;
                    d[j][k]++;
                }
            }
        }
    }
    
    public void commitMove(UndoHistory history, byte [][] best) {
        // A computer play first has its counts bound to suits the hand holds, so the animation and
        // the history entry show specific cards; the player's play is animated from the hand's
        // flags instead.
        if (isComputer()) {
            reduceCounts(best);
            game.animatePlay(this, best);
        } else {
            game.animatePlayerPlay(this, cards.flags, HandView.total(best));
        }
        // A bomb doubles the bid score before the move is recorded.
        if (HandView.hasBombPattern(best)) {
            game.doubleBidScore();
            game.animateBomb(this);
        }
        cards.clearFlags();
        cards.clampCursor();
        history.add(this, best);
        // nextInt may be negative, so the remainder lies in -9..9; it is 0 about once in ten
        // moves.
        if (((new Random()).nextInt() % 10) == 0) {
            game.showSpeech(this,2);
        }
    }
    
    /* Returns -1, 0 or 1: how the card strip is aligned within the bounds. */
    public int getAlignment() {
        // A scrollDir of -1 or 1 overrides the computed alignment.
        if (scrollDir == Pile.ALIGN_LEFT) {
            return Pile.ALIGN_LEFT;
        } else if (scrollDir == Pile.ALIGN_RIGHT) {
            return Pile.ALIGN_RIGHT;
        }
        
        // The strip is (total - 1) * slotSpacing + 20 wide. If it fits, it is centred; otherwise
        // it follows the cursor. With 20 cards and the cursor at 14, 14 > 20 - 8 selects 1.
        if ((cards.total() - 1) * HandView.slotSpacing + 20 <= width) {
            return 0;
        }
        if (cards.cursor < 8) {
            return -1;
        }
        if (cards.cursor > cards.total() - 8) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Turns an alignment from getAlignment into the strip's left x. For 1 the strip's right end
     * meets x + width: a width of 100 and a strip of 140 give x - 40.
     */
    public int getAnimatedX(int motion) {
        int cardStripWidth = (cards.total() - 1) * HandView.slotSpacing + 20;
        switch (motion) {
        case -1 :
            return x;
        case 0 :
            return x + (width - cardStripWidth) / 2;
        case 1 :
            return x - (cardStripWidth - width);
        default :
            return x;
        }
    }
    
    /* Low 16 bits: y below the character image; high bits: layout mode (2 or 3). */
    public int getPackedPosition() {
        // index must be at least 1. y plus the image height must stay below 32768, or the
        // short cast goes negative and fills the high bits.
        int cardStripHeight = 0;
        // Game state 7 always uses mode 2. Otherwise mode 2 applies when the hand, at 3 pixels per
        // card plus 20, overruns the height left under the image: 10 cards need 9 * 3 + 20 = 47,
        // so a free height of 40 gives mode 2.
        if (game.state == 7) {
            cardStripHeight = 2;
        } else {
             int diff = game.charImages[index - 1].getHeight();
             if ((cards.total() - 1) * 3 + 20 > height - diff) {
                 cardStripHeight = 2;
             } else {
                 cardStripHeight = 3;
             }
        }
        return (short)(y + game.charImages[index - 1].getHeight()) |
            (cardStripHeight << 16);
    }
    
    public void draw(Graphics g) {
        // The three flags are true only for a seat that is not computer-driven.
        cards.paintHand(g,!isComputer(),!isComputer(),!isComputer(),x,y,width,height);
    }

    
    public void drawCards(Graphics g, byte [][] d) {
        // The last argument is true only for seats[0].
        cards.paintStack(g,d,playX,playY,playWidth,playHeight,this == game.seats[0]);
    }

    public void render(Graphics g) {
        drawButton(g,null);
        // drawButton may narrow the clip, so it is reset to the whole screen.
        g.setClip(0,0,game.width,game.height);
        animTick++;
        if (animTick == 3000) {
            animTick = 0;
        }
    }
    
    public void drawButton(Graphics g,String s) {
        g.setColor(0xffffff);
        int buttonX;
        int buttonY;
        // The button position is fixed per seat: one for seats[0], one for seats[1], and one
        // shared by every other seat.
        if (this == game.seats[0]) {
            buttonX = 32;
            buttonY = 62;
        } else if (this == game.seats[1]) {
            buttonX = 86;
            buttonY = 128;
        } else {
            buttonX = 95;
            buttonY = 32;
        }
        g.drawImage(cardImage, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0,0,0);
        if (s != null) {
            g.drawString(s,buttonX + 7,buttonY + 4,Graphics.TOP | Graphics.LEFT);
        } else {
            int sandWidth = 16;
            int sandHeight = 16;
            // Five frames, each lasting ten ticks; frames 0..3 show 11 pixels wide and frame 4
            // shows 16. The clip exposes one frame while the image shifts left by skip * 11: an
            // animTick of 35 gives skip 3 and a 33-pixel shift.
            int skip = animTick / 10 % 5;
            if (skip < 4) {
                sandWidth = 11;
                sandHeight = 16;
            }
            g.setClip(buttonX + (cardImage.getWidth() - sandWidth) / 2,
                      buttonY + (cardImage.getHeight() - sandHeight) / 2,
                      sandWidth,sandHeight);
            g.drawImage(sandboxImage,buttonX + (cardImage.getWidth() - sandWidth) / 2 -
                        skip * 11,buttonY + (cardImage.getHeight() - sandHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public void getPosition(int [] result) {

        int total = cards.total();
        // For a computer seat the point is the centre of a 20-pixel card under the character
        // image, moved down 2 pixels per card held; for the player it is the centre of the bounds,
        // allowing a 25-pixel card height.
        if (isComputer()) {
            result[0] = x + (width - 20) / 2;
            result[1] = (getPackedPosition() & 0xffff) + (total << 1);
        } else {
            result[0] = x + width / 2;
            result[1] = y + (height - 25) / 2;
        }
    }
}
