/*
 * Runs a three-player landlord card game on a MIDP GameCanvas: asset loading, title and menu
 * screens, the deal, bidding for the landlord seat, trick play against two computer seats,
 * scoring, and the animations between them. A single integer `state` selects both what paint()
 * draws and which key handler keyPressed() calls. A background thread in run() performs loading,
 * the deal, computer bidding and computer turns, while key handlers run on the event thread and
 * may run blocking animations themselves. Everything is drawn into backBuffer and paint() only
 * copies it out; animations set state 10 so paint() stops redrawing and shows the frames they
 * render through repaint() and serviceRepaints(). Seats are Pile objects linked in a ring through
 * next, prev becomes the partner link once a landlord is chosen, and each round runs from
 * setupRound through states 6, 7, 4 and 2 to the result in 5.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves as display, key handler and game controller at once: CommandListener turns soft commands
 * into key codes, and Runnable supplies the background loop. Seats, hands, history, images and
 * option flags are public fields read and written by both the run thread and the event thread,
 * with `state` deciding which of them acts.
 */
public class GameScreen extends GameCanvas implements CommandListener, Runnable{


    public static int tickCount;

    /** game states */
    public static final int STATE_PLAYING = 2;

    /**
     * Pause menu: paintPauseMenu draws four entries over the table and handlePauseKey moves
     * subMenuIndex; hideNotify enters it only from state 2.
     */
    public static final int STATE_PAUSED = 3;

    /**
     * Bidding: the run loop bids for computer seats, handleBidKey for seats[1], and paintState
     * shows the hand with paintBidInfo.
     */
    public static final int STATE_BIDDING = 4;

    /**
     * Round over: paintResult lists each seat's gain or loss; the left soft key goes back to
     * the menu and the right soft key starts another round.
     */
    public static final int STATE_RESULT = 5;

    /**
     * Pre-deal animation drawn by paintDealIntro; after ten paints it sets the deal origin and
     * switches to 7.
     */
    public static final int STATE_PRE_DEAL = 6;

    /**
     * Dealing: the run loop builds and deals the deck; paint() skips this state because the loop
     * draws every frame itself.
     */
    public static final int STATE_DEAL = 7;

    /**
     * Set by tryEndBidding for ten repaints so paintBottomCards shows the bottom cards next to the
     * player's hand.
     */
    public static final int STATE_SHOW_BOTTOM = 8;

    /**
     * Set by tryEndBidding only while the bottom cards are added to the landlord's hand; paint()
     * skips it.
     */
    public static final int STATE_TAKE_BOTTOM = 9;

    /**
     * Animation in progress: paint() only copies backBuffer, keyPressed ignores keys, and the
     * animating method restores or replaces the state when it finishes.
     */
    public static final int STATE_BUSY = 10;

    /**
     * Title screen: paintTitle with the bouncing character; any key runs animateTitleOut.
     */
    public static final int STATE_TITLE = 11;

    /**
     * Main menu: paintMainMenu draws six items and handleMenuKey moves menuIndex over them.
     */
    public static final int STATE_MAIN_MENU = 12;

    /**
     * Opponent selection: paintCharSelect and handleCharSelectKey, with choices kept as bits in
     * selectedMask.
     */
    public static final int STATE_CHAR_SELECT = 13;

    /**
     * About screen; only the left soft key leaves.
     */
    public static final int STATE_ABOUT = 14;

    /**
     * Score table: paintScore shows three rows of the sorted scores at a time.
     */
    public static final int STATE_SCORES = 15;

    /**
     * Option screen for the deal animation (dealAnimationEnabled) and music (musicEnabled).
     */
    public static final int STATE_OPTIONS = 16;

    /**
     * Help screen: eight lines of helpLines starting at helpScroll.
     */
    public static final int STATE_HELP = 17;

    /**
     * Asset loading performed by run(); entered from the splash (state 0) by its timer or by any
     * key.
     */
    public static final int STATE_LOADING = 18;

    /** key codes */
    public static final int UP = -1;

    /**
     * Handlers compare raw codes: −6 down, −1 up, −2 left, −5 right, paired with digit keys 8, 2,
     * 4 and 6 (codes 56, 50, 52, 54).
     */
    public static final int DOWN = -6;

    public static final int LEFT = -2;

    public static final int RIGHT = -5;

    /**
     * −20 acts as the select key in menus and in the hand, together with digit 5 (code 53).
     */
    public static final int SELECT = -20;

    /**
     * −21 is handled as back, cancel or pause; commandAction also forwards okCommand as this code.
     */
    public static final int SOFT_LEFT = -21;

    /**
     * −22 is handled as confirm, and as pass while the player bids; commandAction forwards every
     * command other than okCommand as this code.
     */
    public static final int SOFT_RIGHT = -22;
    /**
     * Index 0 is the player's character and 1..6 the opponents chosen by bits 0..5 of
     * selectedMask; Pile.index values index this array and the rows of dialogLines.
     */
    public static String[] characterNames = {"斗技小白", "暴走小弟", "眼镜老板", "顽皮小妹", "阿土他爸", "银狐老太", "巫毒阿姨"};

    /** in-game speech dialogs */
    public static String[][] dialogLines = {
        {"你们就这么弱吗?", "人品爆发的还不够吗?", "人品继续爆发吧，哈哈。", "这就是我人品的真正力量。",
                "难道我的人品真的不够么?", "人品爆发的我是无敌的～～"},
        {"......?", "......!", "......^_^", "......^_^", "......－\"－", "......"},
        {"快点，我一秒钟几十万上下呢。", "不会吧，是不是有人作弊?",
                "嘻嘻，你们可不要哭哦。", "不要小看戴眼镜的成熟男人。",
                "一定是有人作弊了。", "有没有钱赚啊?"},
        {"赶紧呀，我还要去约会呢。", "上天难道妒忌我的美貌?", "上天还是眷顾美少女的。",
                "美少女的魅力看到了吗?", "你们就这样对待一个美女么?", "你们要让我哦。"},
        {"我都快睡着啦...", "人强不需要马壮...", "这就是厚道之人的实力。",
                "厚道的杀伤力是惊人的...", "这世道完了，厚道没前途了吗?",
                "做人...要厚道。"},
        {"想打疲劳战术?", "我记得我拜过神了啊...", "嘿嘿，拜得神多自有神庇佑。",
                "这是实力的鸿沟，明白吗?", "今天拜神没有拜错吧?",
                "两分钟灭了你们，一会买菜去。"},
        {"别想了，投降算你输一半。", "看来不用绝技不行了...", "不要害怕，我会让着你的，呵呵。",
                "这就是修炼的结果啦，小朋友。", "不可能...",
                "你们就这么盼望被打击吗?"}};

    /** help screen lines */
    public static String[] helpLines = {"按键说明", "向上   上/数字键2",
            "向下   下/数字键8", "向左   左/数字键4",
            "向右   右/数字键6", "确定   右软键",
            "取消   左软键", "选人   中间键/数字键5",
            "选牌   中间键/数字键5", "出牌   数字键3",
            "过牌   数字键1", "暂停   左软键", "滚牌   */#",
            "游戏介绍", "地主门这个游戏是一",
            "个采用扑克斗地主方",
            "式进行的游戏，游戏",
            "以轻松幽默的故事手",
            "法描述了一位异想天",
            "开的少年希望通过斗",
            "地主这种扑克游戏方",
            "法扬名天下的故事。",
            "在游戏中各种对手不",
            "再是以往游戏中呆板",
            "的人物，里面的人物",
            "都会根据游戏中发生",
            "的各种情况做出各种",
            "不同的动作和说出不",
            "同的语言，并且进行",
            "不同的对付玩家的策",
            "略，总而言之，地主",
            "门这个游戏搞笑气氛",
            "浓厚，是一个轻松幽", "默的游戏。"};

    /**
     * Matches the 20-pixel width of the card faces built during loading; the layout code uses the
     * literal 20 in the same role.
     */
    public static final int CARD_WIDTH = 20;

    /**
     * Supplies the stored option flags, the score table, result recording and the application
     * lifecycle calls.
     */
    public Midlet midlet;

    /** player, left, and right seats */
    public Pile[] seats;

    /** landlord seat */
    public Pile leadSeat;

    /** seat holding the highest bid */
    public Pile lastSeat;

    /** current bid level */
    public int bidLevel;

    /** seat currently bidding */
    public Pile activeSeat;

    /** stake multiplier of the round */
    public int bidScore;

    /** the three bottom cards */
    public int[] handIndices;

    /** player hand views */
    public HandView[] hands;

    /** current state (one of the STATE_ constants) */
    public int state;

    /** plays of the current round */
    public UndoHistory undoHistory;

    /** off-screen back buffer */
    public Image backBuffer;

    /** off-screen buffer for animation frames */
    public Image frameBuffer;

    /** paints into back buffer */
    public Graphics backGraphics;

    /** paints into frame buffer */
    public Graphics frameGraphics;

    /** music input streams by track id */
    public InputStream[] musicStreams = new InputStream[7];

    /** music players by track id */
    public Player[] players;

    /** index of currently playing music track (-1 = none) */
    public byte currentMusic = -1;

    /** true after quitGame(); stops the run loop */
    public boolean exited;

    /** canvas height/width in pixels */
    public int height, width;

    /** saved scores per character */
    public int[] scores;

    /** draw order indices for score list */
    public byte[] seatOrder;

    /** title and asset images */
    public Image titleImage, characterImage, loadingImage, logoImage, splashBackground, loadingBox, clothImage;

    /**
     * Loaded on the first visit to the about screen and kept afterwards.
     */
    public Image aboutImage;

    /**
     * Loaded lazily by paintPlayers and drawn centred in the margins on either side of the
     * player's strip.
     */
    public Image leftArrow, rightArrow;

    /**
     * cloudImage drifts across the sky in paintBackground; cloudExImage marks the cursor and
     * selectImage the chosen opponents in paintCharSelect.
     */
    public Image cloudImage, cloudExImage, selectImage;

    /** UI asset images */
    public Image moneyImage, coinImage, playImageA, playImageB, playImageC,
            playImageD;

    /** card artwork and effect images */
    public Image valueImage, flowerImage, bianImage, shanImage;

    /**
     * Three banners for animateWin; at most one is held at a time.
     */
    public Image[] winImages = new Image[3];

    /**
     * Full-screen transition images for animateGameIntro and the six bomb frames for animateBomb,
     * each loaded only while shown.
     */
    public Image[] transitionImages = new Image[3], bombImages = new Image[6];

    /**
     * musicEnabled gates playMusic and stopMusic; dealAnimationEnabled gates the card-flight
     * animation of the deal. Both are copied from the midlet's flags and written back only when
     * the option screen is confirmed.
     */
    public boolean musicEnabled, dealAnimationEnabled;

    /**
     * Advanced once per paintOptions; divided by 10 it paces the arrow wobble on that screen.
     */
    public int animTick;

    /** currently selected option (0 = deal animation, 1 = sound) */
    public byte optionIndex;

    /** button/label images for menus */
    public Image[] labelImages = new Image[8];

    /**
     * One row per cloud lane holding {x, activity}; an activity value of 3 or more means the lane
     * is idle, and 0..2 means a cloud is moving.
     */
    public int[][] cloudPos = {{0, 3}, {0, 3}, {0, 3}, {0, 3}};

    /**
     * Two frames of the pre-deal animation; the second one bobs up and down.
     */
    public Image[] flowerFrames = new Image[2];

    /**
     * Opponent sprite strips of three frames side by side; entry k−1 belongs to character k.
     */
    public Image[] charImages = new Image[6];

    /**
     * Drawn under each opponent sprite at a per-character offset.
     */
    public Image[] clothImages = new Image[6];

    /**
     * The six main menu items; item i sits at y = 5 + (h + 5)·i, the row menuIndex selects.
     */
    public Image[] biaoImages = new Image[6];

    /**
     * commandAction forwards this command as the code −21.
     */
    public Command okCommand;

    /**
     * Like any command other than okCommand, forwarded as the code −22.
     */
    public Command cancelCommand;

    public Command menuCommand;

    /** background scroll offset */
    public int scrollY;

    /**
     * resumeY holds the sky scroll of the main menu and is restored whenever the menu is reopened;
     * savedY holds the title position at the end of the game intro, reused by animateResult.
     */
    public int resumeY, savedY;

    /**
     * First row of the score table on screen; kept within 0..4 so three visible rows reach all
     * seven entries.
     */
    public byte pageStart;

    /**
     * cursorIndex is the selection cursor (0..5); selectedMask holds at most two chosen opponents
     * as bits 0..5; subMenuIndex is the pause menu row (0..3).
     */
    public int cursorIndex, selectedMask, pendingSeat, subMenuIndex;

    /**
     * Records where help was opened: false from the main menu, true from the pause menu, and
     * handleHelpKey returns there.
     */
    public boolean newGame;

    /** help scroll position */
    public byte helpScroll;

    /**
     * titleBounce ping-pongs between 0 and 30 by bounceDir; titleBounceY is the character's own
     * lift, held at 0..2.
     */
    public int titleBounce, titleBounceY, bounceDir = -1;

    /**
     * Vertical position of the title image, moved by the title, menu and intro transitions.
     */
    public int titleY;

    /**
     * Counts paints at the bottom of the title bounce; the bounce restarts when it reaches 10.
     */
    public int pauseTicks;

    /**
     * introTicks counts pre-deal paints and is reset by resetRound; splashX is the width of the
     * splash wipe and starts at 50.
     */
    public int introTicks, splashX = 50;

    /**
     * Main menu row, 0..5, wrapped by handleMenuKey.
     */
    public int menuIndex;

    /**
     * Number of selectable opponents, the count the selection loops and bit masks use.
     */
    public static final int CHARACTER_COUNT = 6;

    /** true once all assets are loaded */
    public boolean ready;

    /**
     * initializes the game screen, loads assets, and starts the game loop
     *
     * @param midlet parent MIDlet
     */
    public GameScreen(Midlet midlet) {
        // false keeps keyPressed callbacks for game keys, which all the handlers depend on.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        state = 0;
        // Fixed 176×204 size used for the buffers and all layout arithmetic, rather than the
        // values reported by getWidth()/getHeight().
        width = 176;
        height = 204;
        // Splash images are loaded here because state 0 paints them before the run loop's loading
        // step, which releases them.
        logoImage = loadImage("/101.png");
        splashBackground = loadImage("/100.png");

        try {
            // backBuffer is what paint() shows; frameBuffer holds a static background that
            // animations copy into backBuffer before drawing the one moving card.
            backBuffer = Image.createImage(width, height);
            frameBuffer = Image.createImage(width, height);
            frameGraphics = frameBuffer.getGraphics();
            backGraphics = backBuffer.getGraphics();
            // Small plain system font; all text layout measures this font.
            backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            players = new Player[7];

            // Track i is read from /i.mid; playMusic maps sound names onto the same indices 0..6.
            for (int i = 0; i < 7; i++) {
                musicStreams[i] = getClass().getResourceAsStream("/" + i + ".mid");
                players[i] = Manager.createPlayer(musicStreams[i], "audio/midi");
                players[i].realize();

                // PREFETCHED (300) and STARTED (400) are above REALIZED (200); deallocating until
                // the state is at most 200 leaves no track prefetched after setup.
                while (players[i].getState() > Player.REALIZED) {
                    players[i].deallocate();
                }
            }
        } catch (Exception e) {
        }

        // isMusicEnabled and isDealAnimationEnabled feed the two flags; handleOptionKey writes them
        // back through setMusicEnabled and setDealAnimationEnabled.
        musicEnabled = midlet.isMusicEnabled();
        dealAnimationEnabled = midlet.isDealAnimationEnabled();
        // Starts run(), which drives loading, the deal and computer play until exited is set; the
        // midlet starts its own thread once it holds this screen.
        new Thread(this).start();
    }

    /** doubles the stored bid multiplier */
    public void doubleBidScore() {
        // Called by endRoundIfOver when neither other hand has played, before any score is derived
        // from bidScore; e.g. a stake of 3 becomes 6.
        bidScore <<= 1;
    }

    /**
     * MIDP calls this when the canvas leaves the screen; only a round in play (state 2) is paused,
     * every other screen keeps its state.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /** returns true once quitGame() has been called */
    public boolean isExited() {
        return exited;
    }

    /** moves the game state into pause if currently playing */
    public void pauseGame() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
        }
    }

    /** clears/fills the back buffer and paints the current state */
    public void paint(Graphics graphics) {
        // States 10, 7, 9 and 18 leave backBuffer as it is: their owners draw frames straight into
        // it and call repaint, so clearing here would wipe those frames.
        if (state != 10 && state != 7 && state != 9 && state != 18) {
            // Clears to 0x0000FF in 0xRRGGBB before the state's routine draws over it.
            fillScreen(backGraphics, 0xff);
            paintState(state);
        }

        System.gc();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used for nearly every drawImage in
        // this class.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /** dispatches to a per-state paint routine */
    public void paintState(int stage) {
        // Only states listed here are ever painted by this routine; state 0 is the splash, which
        // has no STATE_ constant.
        switch (stage) {
            case 0:
                paintSplash(backGraphics);
                break;

            case 12:
                paintMainMenu(backGraphics);
                break;

            case 13:
                paintCharSelect(backGraphics);
                break;

            case 2:
                paintTableBase(backGraphics);
                paintTable(backGraphics);
                break;

            case 3:
                // The pause menu is drawn over the table base without played cards, because
                // paintPlayers skips paintTricks in state 3.
                paintTableBase(backGraphics);
                paintPauseMenu(backGraphics);
                break;

            case 14:
                paintAbout(backGraphics);
                break;

            case 4:
                paintTableBase(backGraphics);
                paintBottomCards(backGraphics, false);
                paintBidInfo(backGraphics);
                break;

            case 5:
                paintResult(backGraphics);
                break;

            case 15:
                paintScore(backGraphics);
                break;

            case 16:
                paintOptions(backGraphics);
                break;

            case 17:
                paintHelp(backGraphics);
                break;

            case 6:
                paintTableBase(backGraphics);
                paintDealIntro(backGraphics);
                break;

            // Table plus the player's hand shown together with the bottom cards, during the ten
            // repaints in tryEndBidding.
            case 8:
                paintTableBase(backGraphics);
                paintBottomCards(backGraphics, true);
                break;

            case 9:
                paintTableBase(backGraphics);
                paintBottomCardFlight(backGraphics);
                break;

            case 11:
                paintTitle(backGraphics);
                break;
        }

    }

    /** main game thread loop (scoring/turn processing) */
    public void run() {
        // Runs until quitGame sets exited; each pass performs one step for the current state, and
        // long steps (loading, dealing, animations) finish inside that single pass.
        while (!exited) {
            try {
                // Play: one turn step per pass.
                if (state == 2) {
                    // Clears a finished trick first, so the seat read from undoHistory.current
                    // below is the one that acts now.
                    advanceTurn();
                    Pile seat;
                    // When isComputer reports true for the seat whose turn it is, tryMove lets it
                    // act on the history, endRoundIfOver checks for the round's end, and the idle
                    // counter is reset before rewind.
                    if ((seat = undoHistory.current).isComputer()) {
                        seat.tryMove(undoHistory);
                        endRoundIfOver();
                        seat.idleTicks = 0;
                        undoHistory.rewind();
                    } else {
                        // idleTicks counts passes spent waiting on this seat; for the player's
                        // seat every 500th pass (at least 10 seconds with the 20 ms sleep) may
                        // trigger an opponent's taunt.
                        seat.idleTicks++;
                        if (seat.idleTicks % 500 == 0 && seat == seats[1]) {
                            showTaunt();
                        }
                    }
                } else if (state == 4) {
                    // A bidding step runs only once isComputer reports true for the seat due to
                    // bid.
                    if (activeSeat.isComputer()) {
                        // An earlier bid, such as the player's bid of 3 through handleBidKey, may
                        // already end bidding; in that case play has started and the pass ends
                        // here.
                        if (tryEndBidding()) {
                            continue;
                        }

                        // Works on a copy so the real hand stays untouched; the copy gets the
                        // three bottom cards so the hand is judged as a landlord would hold it.
                        byte[][] counts2 = activeSeat.cards.copyOfCounts();

                        for (int i = 0; i < handIndices.length; i++) {
                            // Bottom cards are raw deck values 0..53, added as the deal adds them:
                            // 53 and 52 as suit 0 in columns 17 and 16, any other value with value
                            // % 4 as suit and SLOT_TO_RANK[value / 4 + 1] as rank.
                            if (handIndices[i] == HandView.BIG_JOKER) {
                                HandView.addTileTo(counts2, 0, 17);
                            } else if (handIndices[i] == HandView.SMALL_JOKER) {
                                HandView.addTileTo(counts2, 0, 16);
                            } else {
                                HandView.addTileTo(counts2, handIndices[i] % 4, HandView.SLOT_TO_RANK[handIndices[i] / 4 + 1]);
                            }
                        }

                        // Columns 17 and 16 are where the deal puts deck values 53 and 52, and
                        // column 15 is counted with them; four or more such cards bid 3 at once,
                        // e.g. both values 52 and 53 plus two cards in column 15.
                        if (HandView.totalAt(counts2, 16)
                                + HandView.totalAt(counts2, 17)
                                + HandView.totalAt(counts2, 15) >= 4) {
                            bidLevel = 3;
                            lastSeat = activeSeat;
                            activeSeat = activeSeat.next;
                        } else if (HandView.totalAt(counts2, 16)
                                + HandView.totalAt(counts2, 17)
                                + HandView.totalAt(counts2, 15) >= 3 && bidLevel < 2) {
                            // Three such cards bid 2, but only when the current bid is lower than
                            // 2.
                            bidLevel = 2;
                            lastSeat = activeSeat;
                            activeSeat = activeSeat.next;
                        } else {
                            // Otherwise a result below 9 from evaluateHand raises the bid by one
                            // while it is under 2; in every case activeSeat moves on to the next
                            // seat.
                            if (HandView.evaluateHand(counts2, new byte[15][4][16], 0) < 9 && bidLevel < 2) {
                                bidLevel++;
                                lastSeat = activeSeat;
                            }
                            activeSeat = activeSeat.next;
                        }

                        // Checks whether this step decided the landlord: a bid of 3, or the turn
                        // back at the highest bidder.
                        tryEndBidding();
                    }
                } else if (state == 18) {
                    // Loading: the sky scroll is set to 196, the value animateGameIntro also
                    // scrolls back to.
                    scrollY = 196;
                    touchState();
                    // Clears round fields; on the first load seats is still null and resetRound
                    // skips the per-seat reset.
                    resetRound();
                    // Splash images are not drawn again once loading starts, so they are dropped
                    // for the collector.
                    logoImage = null;
                    splashBackground = null;
                    loadingImage = loadImage("/logo.png");
                    loadingBox = loadImage("/box.png");
                    // percent1 grows by 100 per loaded item, and percent1 / loadStep is the bar
                    // fill in pixels; loadStep is 103 on the first load and 97 when seats already
                    // exist, e.g. after the three seat steps 300 / 103 gives a 2-pixel fill.
                    int loadStep = 0,
                     percent1 = 0;

                    if (seats == null) {
                        loadStep = 103;
                    } else {
                        loadStep = 97;
                    }

                    showLoading(percent1 / loadStep);
                    int nextState = 0;

                    // The first load creates the three seats and their hands; seats[1] is the
                    // player's seat, whose hand the key handlers move through.
                    if (seats == null) {
                        seats = new Pile[3];
                        hands = new HandView[3];
                        undoHistory = new UndoHistory();
                        seats[0] = new Pile("", 1, this, -1);
                        hands[0] = seats[0].cards;
                        seats[0].cardImage = loadImage("/p0.png");
                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                        seats[1] = new Pile("", 0, this, 0);
                        hands[1] = seats[1].cards;
                        seats[1].cardImage = loadImage("/p1.png");
                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                        seats[2] = new Pile("", 1, this, 1);
                        hands[2] = seats[2].cards;
                        // The right seat reuses the middle seat's cardImage, which paintBidInfo
                        // draws as the bid marker.
                        seats[2].cardImage = seats[1].cardImage;
                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                        // A first load goes on to the title (11); later loads go straight to the
                        // main menu (12).
                        nextState = 11;
                    } else {
                        nextState = 12;
                    }

                    // Links the seats into a ring 0 → 1 → 2 → 0; turn order and bidding follow
                    // next.
                    for (int i = 0; i < seats.length; i++) {
                        seats[i].next = seats[(i + 1) % seats.length];
                    }

                    // tableTop = 204 − 4·25 − 35 = 69, the same figure paintFrame uses, so the
                    // table interior spans y 45..145 and the three 33-pixel play rows start at y
                    // 45 (seats[2]), 79 (seats[0]) and 113 (seats[1]), each 120 wide from x 28.
                    int margin = 20;
                    int rowHeight = 25;
                    int tableTop = height - 4 * rowHeight - 35;
                    // seats[0] takes the left margin column (x 1, width 24), seats[2] the right
                    // one (x 151), and seats[1] a 124×29 strip at the bottom starting at y 150.
                    seats[0].setBounds(1, 40, margin + 4, 80);
                    seats[0].setPlayBounds(margin + 6 + 2, tableTop + 2 + rowHeight + 8 - 25, width - 2 * (6 + margin) - 4, rowHeight + 8);
                    seats[1].setBounds(margin + 6, height - (rowHeight + 4) - 25, width - 2 * (margin + 6), rowHeight + 4);
                    seats[1].setPlayBounds(margin + 6 + 2, tableTop + 3 + 2 * (rowHeight + 8) - 25, width - 2 * (margin + 6) - 4, rowHeight + 8);
                    seats[2].setBounds(width - margin - 5, 20, margin + 4, 80);
                    seats[2].setPlayBounds(margin + 6 + 2, tableTop + 1 - 25, width - 2 * (margin + 6) - 4, rowHeight + 8);
                    valueImage = loadImage("/value.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    flowerImage = loadImage("/flower.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);

                    showLoading(percent1 / loadStep);
                    flowerFrames[0] = loadImage("/xp01.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    flowerFrames[1] = loadImage("/xp02.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    shanImage = loadImage("/shan.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);

                    // Builds the 52 plain card faces (suit 0..3, column 0..12) as 20×25 images
                    // from the glyph and suit strips; faces that already exist are kept, so a
                    // later load skips this work and its progress steps.
                    for (int suit = 0; suit <= 3; suit++) {
                        for (int tab = 0; tab <= 12; tab++) {
                            if (HandView.tileImages[suit][tab] == null) {
                                HandView.tileImages[suit][tab] = Image.createImage(20, 25);
                                final Graphics context = HandView.tileImages[suit][tab].getGraphics();
                                context.drawRect(0, 0, 19, 24);
                                context.setClip(2, 2, 7, 8);

                                // valueImage holds two rows of 7×8 glyphs: shifting x by −7·tab
                                // brings glyph tab under the clip, y −6 shows the second row
                                // (suits 1 and 2) and y 2 the first row (suits 0 and 3).
                                if (suit != 0 && suit != 3) {
                                    context.drawImage(valueImage, 2 - tab * 7, -6, 20);
                                } else {
                                    context.drawImage(valueImage, 2 - tab * 7, 2, 20);
                                }

                                // Columns 10..12 get a second glyph in the lower left from x 91
                                // (suits 0, 1) or 98 (suits 2, 3) of valueImage, in the row
                                // matching the suit, and a 10×20 slice of flowerImage at x offset
                                // 16 or 26 on the right.
                                if (tab >= 10) {
                                    int clipX, clipY;

                                    context.setClip(clipX = 2, clipY = 12, 7, 8);

                                    switch (suit) {
                                        case 0:
                                            context.drawImage(valueImage, clipX - 91, clipY, 20);
                                            context.setClip(9, 2, 10, 20);
                                            context.drawImage(flowerImage, -16, 2, 20);
                                            break;

                                        default:
                                            break;

                                        case 1:
                                            context.drawImage(valueImage, clipX - 91, clipY - 8, 20);
                                            context.setClip(9, 2, 10, 20);
                                            context.drawImage(flowerImage, -26, 2, 20);
                                            break;

                                        case 2:
                                            context.drawImage(valueImage, clipX - 7 - 91, clipY - 8, 20);
                                            context.setClip(9, 2, 10, 20);
                                            context.drawImage(flowerImage, -26, 2, 20);
                                            break;

                                        case 3:
                                            context.drawImage(valueImage, clipX - 7 - 91, clipY, 20);
                                            context.setClip(9, 2, 10, 20);
                                            context.drawImage(flowerImage, -16, 2, 20);
                                            break;
                                    }
                                } else {
                                    // Columns 0..9 show one 12×12 quadrant of flowerImage at (4,
                                    // 10): suit 0 top-left, 1 bottom-left, 2 bottom-right, 3
                                    // top-right.
                                    int clipX, clipY;

                                    context.setClip(clipX = 4, clipY = 10, 12, 12);

                                    switch (suit) {
                                        case 0:
                                            context.drawImage(flowerImage, clipX, clipY, 20);
                                            break;

                                        case 1:
                                            context.drawImage(flowerImage, clipX, clipY - 12, 20);
                                            break;

                                        case 2:
                                            context.drawImage(flowerImage, clipX - 12, clipY - 12, 20);
                                            break;

                                        case 3:
                                            context.drawImage(flowerImage, clipX - 12, clipY, 20);
                                            break;
                                    }
                                }

                                percent1 += 100;
                                showLoading(percent1 / loadStep);
                            }
                        }
                    }

                    // The source strips are released once the faces exist; later loads find every
                    // face present and do not use them.
                    valueImage = null;
                    flowerImage = null;
                    // Three cells beyond the 13 generated columns come from their own image files.
                    HandView.tileImages[0][13] = loadImage("/013.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    HandView.tileImages[0][14] = loadImage("/014.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    HandView.tileImages[3][14] = loadImage("/314.png");
                    percent1 += 100;
                    showLoading(percent1 / loadStep);

                    // Each step here counts toward the bar even when the image is already loaded,
                    // unlike the face loop above.
                    for (int i = 0; i < 6; i++) {
                        if (charImages[i] == null) {
                            charImages[i] = loadImage("/char" + (i + 1) + ".png");
                        }

                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                        if (clothImages[i] == null) {
                            clothImages[i] = loadImage("/cloth" + (i + 1) + ".png");
                        }

                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                        if (biaoImages[i] == null) {
                            biaoImages[i] = loadImage("/biao0" + (i + 1) + ".png");
                        }

                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                    }

                    if (characterImage == null) {
                        characterImage = loadImage("/char0.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (clothImage == null) {
                        clothImage = loadImage("/cloth0.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (cloudImage == null) {
                        cloudImage = loadImage("/cloud.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (cloudExImage == null) {
                        cloudExImage = loadImage("/cloudex.png");
                    }

                    if (selectImage == null) {
                        selectImage = loadImage("/sc.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (titleImage == null) {
                        titleImage = loadImage("/title.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);

                    for (int i = 0; i < 8; i++) {
                        if (labelImages[i] == null) {
                            labelImages[i] = loadImage("/wa0" + (i + 1) + ".png");
                        }

                        percent1 += 100;
                        showLoading(percent1 / loadStep);
                    }

                    if (playImageA == null) {
                        playImageA = loadImage("/a1.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (playImageB == null) {
                        playImageB = loadImage("/a2.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (playImageC == null) {
                        playImageC = loadImage("/a3.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (playImageD == null) {
                        playImageD = loadImage("/a4.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (moneyImage == null) {
                        moneyImage = loadImage("/smoney.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    if (coinImage == null) {
                        coinImage = loadImage("/yb.png");
                    }

                    percent1 += 100;
                    showLoading(percent1 / loadStep);
                    loadingImage = null;
                    loadingBox = null;
                    // Puts the title flush with the bottom edge; paintTitle draws it there and
                    // animateTitleOut later slides it down to y 90.
                    titleY = height - titleImage.getHeight();
                    // Setting the state is what ends loading: the loop leaves this branch on its
                    // next pass and paint() starts drawing the new screen.
                    state = nextState;

                    if (nextState == 11) {
                        playMusic("/SE_THEME.mid", true);
                    }

                    // From now on showLoading draws only the wait message, since the logo and box
                    // images were released above.
                    ready = true;
                } else if (state == 7) {
                    // Deck values 0..53: below 52 a value carries suit value % 4 and rank group
                    // value / 4; 52 and 53 are the two cards placed in columns 16 and 17.
                    int[] deck = new int[52 + 2];

                    for (int i = 0; i < deck.length; i++) {
                        deck[i] = i % 54;
                    }

                    // Cards start packed 2 pixels apart and are spread to 9 after the deal.
                    HandView.slotSpacing = 2;
                    Random rng = new Random();

                    int count = deck.length;

                    int handIdx = 0;

                    int[] handPos = new int[2];

                    // Deals until three cards remain: 51 cards cycle through hands 0, 1, 2, giving
                    // 17 each, and the three left in deck[0..2] become the bottom cards.
                    while (count > 3) {
                        HandView.targetX = HandView.originX;
                        HandView.targetY = HandView.originY;

                        // The card flight runs only when dealAnimationEnabled is set (row 0 of the
                        // option screen); each card flies from the table centre to the position
                        // its hand model reports.
                        if (dealAnimationEnabled) {
                            hands[handIdx].model.getPosition(handPos);
                            HandView.endX = handPos[0];
                            HandView.endY = handPos[1];
                            HandView.curX = HandView.originX;
                            HandView.curY = HandView.originY;
                            // The static table and hand are drawn once into frameBuffer; every
                            // animation frame copies it into backBuffer and adds only the moving
                            // card.
                            paintTableBase(frameGraphics);
                            paintBottomCards(frameGraphics, false);

                            // Steps along the axis with the longer distance; animateY or animateX
                            // supplies the other coordinate, and each loop ends only once the
                            // stepped coordinate equals its end value.
                            if (Math.abs(HandView.endX - HandView.targetX) > Math.abs(HandView.endY - HandView.targetY)) {
                                while (HandView.endX != HandView.curX) {
                                    HandView.curY = HandView.animateY();
                                    backGraphics.drawImage(frameBuffer, 0, 0, 20);
                                    paintDealtCard(backGraphics);
                                    repaint();
                                    serviceRepaints();
                                }
                            } else {
                                while (HandView.endY != HandView.curY) {
                                    HandView.curX = HandView.animateX();
                                    backGraphics.drawImage(frameBuffer, 0, 0, 20);
                                    paintDealtCard(backGraphics);
                                    repaint();
                                    serviceRepaints();
                                }
                            }

                            playMusic("/SE_SEND_CARD.mid", false);
                        }

                        int idx;

                        // nextInt() % count can be negative, so count is added to give 0..count−1;
                        // e.g. −7 with 54 cards left becomes 47.
                        if ((idx = rng.nextInt() % count) < 0) {
                            idx += count;
                        }

                        // Values 53 and 52 go in as suit 0 in columns 17 and 16.
                        if (deck[idx] == HandView.BIG_JOKER) {
                            hands[handIdx].addTile(0, 17);
                        } else if (deck[idx] == HandView.SMALL_JOKER) {
                            hands[handIdx].addTile(0, 16);
                        } else {
                            hands[handIdx].addTile(deck[idx] % 4, HandView.SLOT_TO_RANK[deck[idx] / 4 + 1]);
                        }

                        // Swap-remove: the last live entry fills the dealt slot, so
                        // deck[0..count−1] always holds exactly the undealt cards; e.g. dealing
                        // index 10 of 54 copies deck[53] into slot 10.
                        count--;
                        deck[idx] = deck[count];
                        handIdx++;
                        handIdx %= hands.length;
                    }

                    // Slides the dealt hand in over 35 paints, then widens the card spacing from 2
                    // to 9 pixels.
                    HandView.stepX = 0;
                    paintTableBase(frameGraphics);

                    while (HandView.stepX < 35) {
                        HandView.stepX++;
                        backGraphics.drawImage(frameBuffer, 0, 0, 20);
                        paintBottomCards(backGraphics, false);
                        repaint();
                        serviceRepaints();
                    }

                    while (HandView.slotSpacing < 9) {
                        HandView.slotSpacing++;
                        paintTableBase(backGraphics);
                        paintBottomCards(backGraphics, false);
                        repaint();
                        serviceRepaints();
                    }

                    // Keeps the three undealt values as raw deck values until addBottomCards hands
                    // them to the landlord.
                    handIndices = new int[3];
                    handIndices[0] = deck[0];
                    handIndices[1] = deck[1];
                    handIndices[2] = deck[2];
                    // The player's seat always bids first.
                    activeSeat = seats[1];
                    state = 4;
                }
            } catch (Exception e) {
                // A failing step is printed and the loop carries on with the state unchanged, so
                // the same step runs again on the next pass.
                System.out.println("Exception e:" + e);
            }

            try {
                // Pause between passes; also the unit behind the 500-pass idle count in state 2.
                Thread.sleep(20L);
            } catch (Exception e) {
            }

        }

    }

    /** begins a new round by setting up seats and hands */
    public void startGame() {
        // Shared by the game intro and the restart from the result screen; selectedMask is kept,
        // so the same two opponents return.
        setupRound();
    }

    /** stops music and marks the game loop as exited */
    public void quitGame() {
        // Music stops first; run() completes its current pass and then leaves the loop.
        stopMusic();
        exited = true;
    }

    /**
     * Writes STATE_BUSY and puts the previous value straight back, so on return state is exactly
     * what it was.
     */
    public void touchState() {
        int previous = this.state;
        this.state = STATE_BUSY;
        this.state = previous;
    }

    /** clears transient round state and hand counts */
    public void resetRound() {
        // Drops the current seat and every recorded play.
        if (this.undoHistory != null) {
            this.undoHistory.current = null;
            this.undoHistory.clear();
        }
        // Bid, stake, pre-deal counter and pause row go back to 0, so the next round starts with
        // no bid and the first pause entry.
        bidLevel = 0;
        bidScore = 0;
        introTicks = 0;
        subMenuIndex = 0;
        activeSeat = null;
        lastSeat = null;
        // Per seat: partner link removed, hand emptied, cursor, name and shownAlignment cleared, and
        // slot set back to i − 1 (−1, 0, 1).
        if (this.seats != null) {
            for (int i = 0; i < this.seats.length; i++) {
                this.seats[i].prev = null;
                this.seats[i].cards.clearCounts();
                this.hands[i].cursor = 0;
                this.seats[i].name = "";
                this.seats[i].shownAlignment = 0;
                this.seats[i].slot = i - 1;
            }
        }
        // Bottom cards cleared; the HandView statics for the deal slide, selection and page return
        // to 0.
        this.handIndices = null;
        HandView.stepX = 0;
        HandView.selIndex = 0;
        HandView.pageIndex = 0;
    }

    /** assigns cosmetic characters and enters round setup state */
    public void setupRound() {
        // resetRound runs first so the names and indices set below are not wiped again.
        resetRound();
        touchState();
        int rand = 0;

        // The player always sits in seats[1] as character 0.
        this.seats[1].name = this.characterNames[0];
        this.seats[1].index = 0;

        // Finds the lowest set bit of selectedMask, where bit b means character b + 1; e.g. mask
        // 0b010100 puts character 3 in seats[0] and, from the scan below, character 5 in seats[2].
        // Exactly two bits are set here, which handleCharSelectKey checks before the intro starts.
        for (; rand < 6 && (this.selectedMask & (1 << rand)) == 0; ++rand) {
            ;
        }

        this.seats[0].name = this.characterNames[rand + 1];
        this.seats[0].index = rand + 1;
        for (int i = 0; i < 3; i++) {
            this.hands[i].cursor = 0;
        }
        for (++rand; rand < 6 && (this.selectedMask & (1 << rand)) == 0; ++rand) {
            ;
        }
        this.seats[2].name = this.characterNames[rand + 1];
        this.seats[2].index = rand + 1;
        // State 6 starts the pre-deal animation, whose last paint hands over to the deal in state
        // 7.
        this.state = 6;
    }

    /** renders the current round table from the active seat history */
    public void paintTable(Graphics graphics) {
        // Draws the current seat's view only while anyEmpty, the same test endRoundIfOver uses to
        // end the round, is false.
        if (!HandView.anyEmpty(this.seats)) {
            this.undoHistory.current.render(graphics);
        }
    }

    /** draws the animated gradient background and clouds */
    public void paintBackground(Graphics graphics) {
        if (this.cloudImage == null) {
            this.cloudImage = loadImage("/cloud.png");
        }
        // Fourteen colours; the 28-step cycle runs down the list and back up, so the sky repeats
        // every 420 pixels of scroll with no hard edge.
        int[] gradientColors = {1819082, 2934467, 4115388, 5427636,
            6805676, 8183460, 9561244, 10873492, 12120205, 13235590,
            14285439, 15203962, 15203962, 15203962};
        int stripHeight = 15;
        // Each pass fills one 15-pixel strip, and y moves on to the next multiple of 15.
        for (int y = 0; y < this.height; y = y + stripHeight - (y % stripHeight)) {
            // Strip index k = ((scrollY + y) / 15) % 28: k 0..13 picks colour k and k 14..27 picks
            // 27 − k; e.g. with scrollY 196, y 0 gives k 13 and y 15 gives k 14, colour 13 again.
            if ((((this.scrollY + y) / stripHeight) % 28) > 13) {
                graphics.setColor(gradientColors[27 - ((((this.scrollY + y) / stripHeight) % 28))]);
            } else {
                graphics.setColor(gradientColors[(scrollY + y) / stripHeight % 28]);
            }
            graphics.fillRect(0, y, width, stripHeight - y % stripHeight);
        }
        // A new Random on every call; cloud starts are drawn on each paint.
        Random rng = new Random();
        for (int i = 0; i < this.cloudPos.length; i++) {
            // An idle lane draws a new value every paint and becomes active only when it draws 0,
            // 1 or 2.
            if (this.cloudPos[i][1] >= 3) {
                int tmp;
                // The byte cast keeps the low 8 bits (−128..127); negatives are lifted by 10000
                // and stay idle, so about 3 in 256 paints start a cloud in an idle lane.
                if ((tmp = (byte) (rng.nextInt() % 10000)) < 0) {
                    tmp += 10000;
                }
                this.cloudPos[i][1] = tmp;
                if (cloudPos[i][1] < 3) {
                    // An active cloud starts just off the left edge and moves one pixel right per
                    // paint.
                    cloudPos[i][0] = -cloudImage.getWidth();
                }
            } else {
                cloudPos[i][0]++;
            }
        }
        for (int i = 0; i < this.cloudPos.length; i++) {
            if (this.cloudPos[i][1] < 3) {
                // Lane i is the i-th quarter of the screen height with the cloud centred in it;
                // height 204 gives 51-pixel lanes.
                graphics.drawImage(cloudImage, this.cloudPos[i][0], this.height / this.cloudPos.length * i + (this.height / this.cloudPos.length - this.cloudImage.getHeight()) / 2, 20);
            }
        }
        // Once past the right edge the lane goes idle again.
        for (int i = 0; i < this.cloudPos.length; i++) {
            if (this.cloudPos[i][0] > width) {
                this.cloudPos[i][1] = 3;
            }
        }
    }

    /** draws the title screen and pressing animation */
    public void paintTitle(Graphics graphics) {
        paintBackground(graphics);
        graphics.drawImage(this.titleImage, 0, this.titleY, 20);
        String hint = "按任意键继续";
        // The hint is drawn twice, black one pixel down-right under red, to give it a shadow.
        int textX = (this.width - graphics.getFont().stringWidth(hint)) / 2;
        graphics.setColor(0, 0, 0);
        graphics.drawString(hint, textX + 1, 50 + 1, 20);
        graphics.setColor(255, 0, 0);
        graphics.drawString(hint, textX, 50, 20);
        // The cloth sits 13 pixels above the bottom of the title image; the character stands on
        // it, clipped to one third of its strip (frame 0).
        int spriteX = (this.width - this.clothImage.getWidth()) / 2;
        int spriteY = this.titleY + this.titleImage.getHeight() - 13 - this.clothImage.getHeight();
        graphics.drawImage(this.clothImage, spriteX, spriteY, 20);
        int charX = (this.titleImage.getWidth() - this.characterImage.getWidth() / 3) / 2 + 1;
        int charY = spriteY - this.characterImage.getHeight() + 2;
        // Reverses at 0 and 30, so titleBounce ping-pongs between them.
        if (this.titleBounce == 0) {
            this.bounceDir = 1;
        } else if (this.titleBounce == 30) {
            this.bounceDir = -1;
        }
        // The character lifts only for bounce values 0..2; above that titleBounceY keeps 2 while
        // the label goes on rising.
        if (this.titleBounce < 3) {
            this.titleBounceY = this.titleBounce;
        }
        graphics.setClip(charX, charY - this.titleBounceY, this.characterImage.getWidth() / 3, this.characterImage.getHeight());
        graphics.drawImage(this.characterImage, charX, charY - this.titleBounceY, 20);
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Label image 0 at rest, 1 while rising and 2 while falling; it rides titleBounce pixels
        // above the character.
        if (this.titleBounce == 0) {
            graphics.drawImage(this.labelImages[0], (this.titleImage.getWidth() - this.labelImages[0].getWidth()) / 2, charY - this.titleBounce - 6, 20);
            this.pauseTicks++;
        } else if (this.bounceDir > 0) {
            graphics.drawImage(this.labelImages[1], (this.titleImage.getWidth() - this.labelImages[1].getWidth()) / 2, charY - this.titleBounce - 6, 20);
            this.pauseTicks = 0;
        } else {
            graphics.drawImage(this.labelImages[2], (this.titleImage.getWidth() - this.labelImages[2].getWidth()) / 2, charY - this.titleBounce - 6, 20);
            this.pauseTicks = 0;
        }
        // The bounce advances every paint while moving; at 0 pauseTicks counts up and the bounce
        // resumes only when it reaches 10, holding the rest pose for ten paints.
        if (this.pauseTicks == 0 || this.pauseTicks == 10) {
            this.titleBounce += this.bounceDir;
        }
        if (this.pauseTicks == 10) {
            this.pauseTicks = 0;
        }
    }

    /** draws the main menu */
    public void paintMainMenu(Graphics graphics) {
        // Character positions along the bottom and their cloth offsets, the same tables the menu
        // transitions use.
        short[][] charPositions = {{-2, 155}, {30, 140}, {60, 140}, {90, 140}, {120, 140}, {145, 155}};
        int[][] spriteOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        // Draws to backGraphics directly; paintState passes that same object as graphics.
        paintBackground(backGraphics);
        this.titleY = 90;
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        backGraphics.drawImage(titleImage, 0, this.titleY, 20);
        // Each strip is clipped to a third of its width, so only frame 0 shows.
        for (int i = 0; i < 6; i++) {
            backGraphics.setClip(charPositions[i][0], charPositions[i][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
            backGraphics.drawImage(charImages[i], charPositions[i][0], charPositions[i][1], 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(clothImages[i], charPositions[i][0] + spriteOffsets[i][0], charPositions[i][1] + spriteOffsets[i][1], 20);
        }
        for (int i = 0; i < 6; i++) {
            backGraphics.drawImage(biaoImages[i], (width - biaoImages[i].getWidth()) / 2, 5 + (biaoImages[i].getHeight() + 5) * i, 20);
        }
        // The arrows sit 3 pixels outside both ends of the first item's width, vertically centred
        // on row menuIndex.
        graphics.drawImage(labelImages[3], (width - biaoImages[0].getWidth()) / 2 - labelImages[3].getWidth() - 3, 5 + (5 + biaoImages[0].getHeight()) * this.menuIndex + (biaoImages[0].getHeight() - labelImages[3].getHeight()) / 2, 20);
        graphics.drawImage(labelImages[3], (width + biaoImages[0].getWidth()) / 2 + 3, 5 + (5 + biaoImages[0].getHeight()) * this.menuIndex + (biaoImages[0].getHeight() - labelImages[3].getHeight()) / 2, 20);
    }

    /** paints the three bottom cards, face up or face down */
    public void paintBottomCards(Graphics graphics, boolean faceUp) {
        // The faceUp form needs handIndices, which exist only between the deal and resetRound.
        if (faceUp) {
            this.seats[1].cards.paintBottomCardFaces(graphics, this.handIndices);
        } else {
            this.seats[1].cards.paintBottomCardBacks(graphics);
        }
    }

    /** paints the card being dealt */
    public void paintDealtCard(Graphics graphics) {
        this.seats[1].cards.paintDealtCard(graphics);
    }

    /** draws the playfield without cursor/animation overlays */
    public void paintTableBase(Graphics graphics) {
        paintPlayers(graphics, 0, 0, 0);
    }

    /** draws all seat sprites and names with optional offsets */
    public void paintPlayers(Graphics graphics, int leftOffset, int centerOffset, int rightOffset) {
        // Frame first; the arrows are centred in the 26-pixel margins on either side of seats[1]'s
        // strip.
        paintFrame(graphics);
        if (leftArrow == null) {
            leftArrow = loadImage("/left.png");
        }
        graphics.drawImage(leftArrow, (26 - leftArrow.getWidth()) / 2, this.seats[1].y + (this.seats[1].height - leftArrow.getHeight()) / 2, 20);
        if (rightArrow == null) {
            rightArrow = loadImage("/right.png");
        }
        graphics.drawImage(rightArrow, this.width - (26 - rightArrow.getWidth()) / 2 - rightArrow.getWidth(), this.seats[1].y + (this.seats[1].height - rightArrow.getHeight()) / 2, 20);
        for (int i = 0; i < this.seats.length; i++) {
            this.seats[i].draw(graphics);
        }
        // Played cards are hidden under the pause menu.
        if (this.state != 3) {
            paintTricks(graphics);
        }
        // Opponent sprites are three-frame strips: the offset argument picks a frame by shifting
        // the image left by that many frame widths under a one-frame clip (0 idle, 1 and 2 as
        // showSpeech uses them).
        if (charImages[this.seats[0].index - 1] == null) {
            charImages[this.seats[0].index - 1] = loadImage("/char" + this.seats[0].index + ".png");
        }
        graphics.setClip(this.seats[0].x, this.seats[0].y, charImages[this.seats[0].index - 1].getWidth() / 3, charImages[this.seats[0].index - 1].getHeight());
        graphics.drawImage(charImages[this.seats[0].index - 1], this.seats[0].x - charImages[this.seats[0].index - 1].getWidth() / 3 * leftOffset, this.seats[0].y, 20);
        if (characterImage == null) {
            characterImage = loadImage("/char0.png");
        }
        // The player's sprite has a fixed spot at (133, 125).
        graphics.setClip(133, 125, characterImage.getWidth() / 3, characterImage.getHeight());
        graphics.drawImage(characterImage, 133 - characterImage.getWidth() / 3 * centerOffset, 125, 20);
        if (charImages[this.seats[2].index - 1] == null) {
            charImages[this.seats[2].index - 1] = loadImage("/char" + this.seats[2].index + ".png");
        }
        // The right opponent is aligned to the right screen edge.
        graphics.setClip(this.width - charImages[this.seats[2].index - 1].getWidth() / 3, this.seats[2].y, charImages[this.seats[2].index - 1].getWidth() / 3, charImages[this.seats[2].index - 1].getHeight());
        graphics.drawImage(charImages[this.seats[2].index - 1], this.width - charImages[this.seats[2].index - 1].getWidth() / 3 - charImages[this.seats[2].index - 1].getWidth() / 3 * rightOffset, this.seats[2].y, 20);
        // Restores the full clip so later drawing is not confined to the last sprite.
        graphics.setClip(0, 0, this.width, this.height);
    }

    /** draws the play-area frame for card tables */
    public void paintFrame(Graphics graphics) {
        // 20, 25 and the table top 69 are the margin, row height and tableTop of the seat layout;
        // the inner rectangle starts at y 44 and is 3 × 34 = 102 tall, enclosing the three play
        // rows.
        int margin = 20;
        int rowHeight = 25;
        int tableTop = this.height - 4 * rowHeight - 35;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);

        graphics.setColor(0,153,153);
        graphics.fillRect(1, 1, this.width - 2, this.height - 2);

        graphics.setColor(0, 0, 0);
        graphics.drawRect(margin + 5, tableTop - rowHeight, this.width - 2 * (margin + 6) + 1, 3 * (rowHeight + 9));
        graphics.setColor(0, 204, 204);
        graphics.fillRect(margin + 6, tableTop + 1 - rowHeight, this.width - 2 * (margin + 6), 3 * (rowHeight + 9) - 1);
    }

    /** fills the current back buffer with a solid color */
    public void fillScreen(Graphics graphics, int color) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(color);
        graphics.fillRect(0, 0, this.width, this.height);
    }

    /** paints the cards played in the current round */
    public void paintTricks(Graphics graphics) {
        // Each entry from getEnds that has cards is drawn by its owner's drawCards; null entries
        // or entries without cards draw nothing.
        UndoNode[] plays = this.undoHistory.getEnds();
        for (int i = 0; i < plays.length; i++) {
            if (plays[i] != null && plays[i].cards != null) {
                plays[i].owner.drawCards(graphics, plays[i].cards);
            }
        }
    }

    /** animates the splash sequence and advances to the title state */
    public void paintSplash(Graphics graphics) {
        // Draws on white; the splash background is uncovered left to right as splashX grows by 5
        // per paint from 50.
        fillScreen(this.backGraphics, 0xffffff);
        int logoX = (getWidth() - logoImage.getWidth()) / 2;
        int logoY = (getHeight() - logoImage.getHeight()) / 2 - 10;
        graphics.setClip(logoX, logoY + logoImage.getHeight() + 10, splashX, splashBackground.getHeight());
        graphics.drawImage(splashBackground, logoX, logoY + logoImage.getHeight() + 10, 20);
        // The logo appears from splashX 120; once splashX passes 150, on the 22nd paint, loading
        // starts.
        if (this.splashX >= 120) {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.drawImage(logoImage, logoX, logoY, 20);
        }
        if (this.splashX > 150) {
            this.state = 18;
        }
        this.splashX += 5;
    }

    /** draws the pause menu */
    public void paintPauseMenu(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        // Four lines, each font height plus 5 apart, centred as one block whose top is (height −
        // 4·fh − 15) / 2; handlePlayKey draws the same layout while fading in.
        this.backGraphics.drawString("继续游戏", this.width / 2 - this.backGraphics.getFont().stringWidth("继续游戏") / 2, (this.height - 4 * this.backGraphics.getFont().getHeight() - 15) / 2, 20);
        this.backGraphics.drawString("游戏说明", this.width / 2 - this.backGraphics.getFont().stringWidth("游戏说明") / 2, (this.height - 4 * this.backGraphics.getFont().getHeight() - 15) / 2 + (this.backGraphics.getFont().getHeight() + 5), 20);
        this.backGraphics.drawString("返回菜单", this.width / 2 - this.backGraphics.getFont().stringWidth("返回菜单") / 2, (this.height - 4 * this.backGraphics.getFont().getHeight() - 15) / 2 + (this.backGraphics.getFont().getHeight() + 5 << 1), 20);
        this.backGraphics.drawString("退出游戏", this.width / 2 - this.backGraphics.getFont().stringWidth("退出游戏") / 2, (this.height - 4 * this.backGraphics.getFont().getHeight() - 15) / 2 + (this.backGraphics.getFont().getHeight() + 5) * 3, 20);
        if (this.labelImages[3] == null) {
            this.labelImages[3] = loadImage("/wa04.png");
        }
        // The cursor uses the first entry's width for every row, which fits because all four
        // entries are four characters long.
        graphics.drawImage(this.labelImages[3], this.width / 2 - this.backGraphics.getFont().stringWidth("继续游戏") / 2 - this.labelImages[3].getWidth() - 3, (this.height - 4 * this.backGraphics.getFont().getHeight() - 15) / 2 + (this.backGraphics.getFont().getHeight() + 5) * this.subMenuIndex + (this.backGraphics.getFont().getHeight() - this.labelImages[3].getHeight()) / 2, 20);
    }

    /** draws bidding status overlays for the current bidder */
    public void paintBidInfo(Graphics graphics) {
        if (coinImage == null) {
            coinImage = loadImage("/yb.png");
        }
        graphics.setColor(0, 0, 0);
        // Marker of the current highest bidder at a fixed spot per seat, with bidLevel coins
        // centred over it: coinX = markerX + (markerWidth − coinWidth·bidLevel) / 2.
        if (lastSeat != null) {
            int markerX;
            int markerY;
            if (lastSeat == seats[0]) {
                markerX = 32;
                markerY = 62;
            } else if (lastSeat == seats[1]) {
                markerX = 86;
                markerY = 128;
            } else {
                markerX = 95;
                markerY = 32;
            }
            graphics.drawImage(lastSeat.cardImage, markerX, markerY, 20);
            int coinX = markerX + (lastSeat.cardImage.getWidth() - (coinImage.getWidth() * bidLevel)) / 2;
            int coinY = markerY + (lastSeat.cardImage.getHeight() - coinImage.getHeight()) / 2;
            for (int i = 0; i < bidLevel; i++) {
                graphics.drawImage(coinImage, coinX + (i * coinImage.getWidth()), coinY, 20);
            }
        }
        // Same end test as tryEndBidding, so the decided landlord is announced during the ten
        // repaints it makes before animateLord.
        if (bidLevel == 3 || lastSeat == activeSeat) {
            String bidder = lastSeat.name + "做地主";
            graphics.drawString(bidder, width / 2 - graphics.getFont().stringWidth(bidder) / 2, height / 2 - graphics.getFont().getHeight() / 2, 20);
        } else if (activeSeat == seats[1]) {
            String hint = "1/2/3键叫分";
            graphics.drawString(hint, width / 2 - graphics.getFont().stringWidth(hint) / 2, height / 2 - 10 - graphics.getFont().getHeight() / 2 + 4, 20);
            String cancel = "右软键 放弃";
            graphics.drawString(cancel, width / 2 - graphics.getFont().stringWidth(cancel) / 2, height / 2 + 5 - graphics.getFont().getHeight() / 2 + 6, 20);
        } else {
            String text = activeSeat.name + "  叫分";
            graphics.drawString(text, width / 2 - graphics.getFont().stringWidth(text) / 2, height / 2 - graphics.getFont().getHeight() / 2 + 4, 20);
        }
    }

    /** draws the character selection screen */
    public void paintCharSelect(Graphics graphics) {
        // Each row holds sprite x, sprite y, cloth dx and cloth dy; position i is character i + 1
        // and bit i of selectedMask.
        short[][] charPositions = {{27, 30, 3, 28}, {106, 30, 6, 31}, {134, 86, 12, 31}, {106, 140, 7, 29}, {27, 140, 9, 31}, {0, 86, 5, 29}};
        paintBackground(graphics);
        for (int i = 0; i < 6; i++) {
            // The selected and cursor markers go down first, 40 pixels below each sprite's top, so
            // the sprites are drawn over them.
            if ((selectedMask & (1 << i)) != 0) {
                backGraphics.drawImage(selectImage, charPositions[i][0] + 2, charPositions[i][1] + 40, 20);
            }
            if (cursorIndex == i) {
                backGraphics.drawImage(cloudExImage, charPositions[i][0], charPositions[i][1] + 40, 20);
            }
        }
        for (int i = 0; i < 6; i++) {
            backGraphics.setClip(charPositions[i][0], charPositions[i][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
            backGraphics.drawImage(charImages[i], charPositions[i][0], charPositions[i][1], 20);
        }
        backGraphics.setClip(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            backGraphics.drawImage(clothImages[i], charPositions[i][0] + charPositions[i][2], charPositions[i][1] + charPositions[i][3], 20);
        }
    }

    /** draws the help/instruction screen */
    public void paintHelp(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(0, 0, 0);
        // Eight lines with nine equal gaps: gap = (height − 8·fh) / 9, and line k sits at gap +
        // (gap + fh)·k.
        int lineHeight = (this.height - (graphics.getFont().getHeight() << 3)) / 9;
        // helpScroll is capped at helpLines.length − 8 (26 with 34 lines), so the window never
        // reads past the end.
        for (int i = this.helpScroll; i < this.helpScroll + 8; i++) {
            // Entries 1..12 are key-list rows drawn at x 10; the headings and story text are
            // centred (anchor 17 is TOP | HCENTER).
            if (i < 1 || i > 12) {
                graphics.drawString(helpLines[i], this.width / 2, lineHeight + (lineHeight + graphics.getFont().getHeight()) * (i - this.helpScroll), 17);
            } else {
                graphics.drawString(helpLines[i], 10, lineHeight + (lineHeight + graphics.getFont().getHeight()) * (i - this.helpScroll), 20);
            }
        }
    }

    /** loads an image from the jar, returning null on failure */
    public Image loadImage(String path) {
        Image img = null;
        try {
            // Any failure, a missing resource included, prints the path and returns null; callers
            // draw the result directly.
            img = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path);
        }
        return img;
    }

    /** draws the sound option menu */
    public void paintOptions(Graphics graphics) {
        paintBackground(graphics);
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        backGraphics.drawImage(titleImage, 0, this.titleY, 20);
        backGraphics.setColor(255, 0, 0);
        // The red box marks row 0 (y 60) or row 1 (y 90).
        if (optionIndex == 0) {
            backGraphics.drawRect(0, 60, this.width - 1, 29);
        } else {
            backGraphics.drawRect(0, 90, this.width - 1, 29);
        }
        // Row 0 shows dealAnimationEnabled; while on, the arrow cycles through three spots every
        // 10 paints.
        if (dealAnimationEnabled) {
            switch ((this.animTick / 10) % 3) {
                case 0:
                    backGraphics.drawImage(labelImages[3], 83, 70, 20);
                    break;
                case 1:
                    backGraphics.drawImage(labelImages[3], 85, 68, 20);
                    break;
                case 2:
                    backGraphics.drawImage(labelImages[3], 83, 72, 20);
                    break;
            }
            backGraphics.drawImage(labelImages[7], 139, 70, 20);
            backGraphics.drawImage(playImageB, 108, 70, 20);
            backGraphics.drawImage(playImageC, 121, 70, 20);
        } else {
            backGraphics.drawImage(labelImages[7], 139, 70, 20);
            backGraphics.drawImage(labelImages[3], 83, 70, 20);
            backGraphics.drawImage(playImageA, 108, 70, 20);
            backGraphics.drawImage(playImageD, 121, 70, 20);
        }
        // Row 0's label; this row's flag is dealAnimationEnabled, which the deal in state 7 checks.
        graphics.drawString("发牌动画", 15, 60 + (28 - backGraphics.getFont().getHeight()) / 2, 20);
        // Row 1 shows musicEnabled, with the moving arrow on the side of the current setting.
        if (musicEnabled) {
            if ((this.animTick / 10) % 2 == 0) {
                backGraphics.drawImage(labelImages[3], 83, 100, 20);
            } else {
                backGraphics.drawImage(labelImages[4], 83, 95, 20);
            }
            backGraphics.drawImage(labelImages[5], 139, 100, 20);
            backGraphics.drawImage(playImageB, 108, 100, 20);
            backGraphics.drawImage(playImageC, 121, 100, 20);
        } else {
            backGraphics.drawImage(labelImages[3], 83, 100, 20);
            if ((this.animTick / 10) % 2 == 0) {
                backGraphics.drawImage(labelImages[5], 139, 100, 20);
            } else {
                backGraphics.drawImage(labelImages[6], 139, 95, 20);
            }
            backGraphics.drawImage(playImageA, 108, 100, 20);
            backGraphics.drawImage(playImageD, 121, 100, 20);
        }
        graphics.drawString("声音", 15, 90 + (28 - backGraphics.getFont().getHeight()) / 2, 20);
        this.animTick++;
    }

    /** draws the score table for all seats */
    public void paintScore(Graphics graphics) {
        paintBackground(graphics);
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        if (coinImage == null) {
            coinImage = loadImage("/yb.png");
        }
        backGraphics.drawImage(titleImage, 0, this.titleY, 20);
        backGraphics.setColor(255, 255, 255);
        backGraphics.drawLine(0, 20, this.width, 20);
        backGraphics.drawLine(0, 60, this.width, 60);
        backGraphics.drawLine(0, 100, this.width, 100);
        backGraphics.drawLine(0, 140, this.width, 140);
        // The header reads one coin equal to 10000 money; each score is shown as score / 10000
        // coins and score % 10000 money, e.g. 23456 shows 2 and 3456.
        graphics.drawImage(coinImage, 65, 3, 20);
        graphics.drawString("=", 85, 2, 20);
        graphics.drawImage(moneyImage, 92, 2, 20);
        graphics.drawString("10000", 119, 3, 20);
        graphics.setColor(255, 0, 0);
        // Three rows of 40 pixels from y 20 show entries pageStart..pageStart + 2 of the sorted
        // table.
        for (int i = this.pageStart; i < this.pageStart + 3; i++) {
            // seatOrder holds the character behind each sorted score: 0 is the player's sprite and
            // k the strip charImages[k − 1].
            if (this.seatOrder[i] == 0) {
                graphics.setClip((40 - characterImage.getWidth() / 3) / 2, 21 + (i - this.pageStart) * 40 + (39 - characterImage.getHeight()) / 2, characterImage.getWidth() / 3, characterImage.getHeight());
                graphics.drawImage(characterImage, (40 - characterImage.getWidth() / 3) / 2, 21 + (i - this.pageStart) * 40 + (39 - characterImage.getHeight()) / 2, 20);
            } else {
                graphics.setClip((40 - charImages[this.seatOrder[i] - 1].getWidth() / 3) / 2, 21 + (i - this.pageStart) * 40 + (39 - charImages[this.seatOrder[i] - 1].getHeight()) / 2, charImages[this.seatOrder[i] - 1].getWidth() / 3, charImages[this.seatOrder[i] - 1].getHeight());
                graphics.drawImage(charImages[this.seatOrder[i] - 1], (40 - charImages[this.seatOrder[i] - 1].getWidth() / 3) / 2, 21 + (i - this.pageStart) * 40 + (39 - charImages[this.seatOrder[i] - 1].getHeight()) / 2, 20);
            }
            graphics.setClip(0, 0, this.width, this.height);
            graphics.drawImage(coinImage, 60, 20 + (i - this.pageStart) * 40 + (39 - coinImage.getHeight()) / 2, 20);
            graphics.drawString(String.valueOf(this.scores[i] / 10000), 77, 20 + (i - this.pageStart) * 40 + (39 - graphics.getFont().getHeight()) / 2, 20);
            graphics.drawImage(moneyImage, 100, 20 + (i - this.pageStart) * 40 + (39 - moneyImage.getHeight()) / 2, 20);
            graphics.drawString(String.valueOf(this.scores[i] % 10000), 117, 20 + (i - this.pageStart) * 40 + (39 - graphics.getFont().getHeight()) / 2, 20);
        }
    }

    /** draws the about screen */
    public void paintAbout(Graphics graphics) {
        fillScreen(this.backGraphics, 0xffffff);
        if (this.aboutImage == null) {
            this.aboutImage = loadImage("/about.png");
        }
        // Centred on white; the image is loaded on the first view and kept.
        int cx = (this.width - this.aboutImage.getWidth()) / 2;
        int cy = (this.height - this.aboutImage.getHeight()) / 2;
        graphics.drawImage(this.aboutImage, cx, cy, 20);
    }

    /** draws a speech line into a bubble, wrapping long lines */
    public void drawSpeech(String name, int x, int y) {
        // The text area is 89×32, starting 3 pixels left of the given point.
        x -= 3;
        int boxWidth = 89;
        int boxHeight = 32;
        this.backGraphics.setColor(0, 0, 0);
        // Text narrower than the box is centred on one row.
        if (this.backGraphics.getFont().stringWidth(name) < boxWidth) {
            this.backGraphics.drawString(name, x + (boxWidth - this.backGraphics.getFont().stringWidth(name)) / 2, y + (boxHeight - this.backGraphics.getFont().getHeight()) / 2, 20);
            return;
        }
        // Wider text is split after the seventh character into two rows at one third and two
        // thirds of the box height, e.g. "快点，我一秒钟几十万上下呢。" becomes "快点，我一秒钟" and "几十万上下呢。"; wider
        // text must therefore have at least seven characters.
        String firstLine = name.substring(0, 7);
        String secondLine = name.substring(7);
        this.backGraphics.drawString(firstLine, x, y + (boxHeight - 2 * this.backGraphics.getFont().getHeight()) / 3 - 2, 20);
        this.backGraphics.drawString(secondLine, x, y + ((boxHeight << 1) - this.backGraphics.getFont().getHeight()) / 3, 20);
    }

    /** shows the pre-deal animation, then starts shuffling */
    public void paintDealIntro(Graphics graphics) {
        // Ten paints of the two-frame animation; the second frame bobs 5 pixels every two ticks
        // (introTicks / 2 % 2 · 5).
        if (introTicks < 10) {
            graphics.drawImage(flowerFrames[0], width / 2 - flowerFrames[0].getWidth() / 2, height / 2 - flowerFrames[0].getHeight() / 2, 20);
            graphics.drawImage(flowerFrames[1], width / 2 - flowerFrames[0].getWidth() / 2, height / 2 - flowerFrames[0].getHeight() / 2 + introTicks / 2 % 2 * 5, 20);
            introTicks++;
            return;
        }
        // The deal origin is the screen centre for a 20×25 card: (78, 89).
        HandView.originX = (width - 20) / 2;
        HandView.originY = (height - 25) / 2;
        // State 7 hands control to the run loop, which performs the whole deal.
        state = 7;
    }

    /** paints the landlord's hand together with the bottom cards */
    public void paintBottomCardFlight(Graphics graphics) {
        leadSeat.cards.paintBottomCardFlight(graphics, handIndices);
    }

    /** finishes the round when a seat has played out, scoring and showing the result */
    public void endRoundIfOver() {
        // anyEmpty(seats) is the end-of-round test; the winner is the first seat whose isEmpty
        // reports true.
        if (HandView.anyEmpty(seats)) {
            Pile winner = null;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i].isEmpty()) {
                    winner = seats[i];
                    break;
                }
            }
            // both other hands untouched: stake doubles
            if (winner.next.cards.total() == 17 && winner.next.next.cards.total() == 17) {
                // Compared with 17, the deal size per seat; the doubled stake then feeds every
                // score below.
                doubleBidScore();
            }
            animateWin(winner);
            // Landlord stakes count double both ways: a landlord win gives +2b and each other seat
            // −b, a win by a non-landlord gives both partners +b and the landlord −2b, so the
            // three always sum to 0. E.g. b = 3 with a non-landlord winning gives +3, +3, −6.
            int winnerScore = winner == leadSeat ? this.bidScore << 1 : this.bidScore;
            int nextScore;
            // prev is the partner link set in tryEndBidding, so next == prev means the next seat
            // is the winner's partner; −bidScore << 1 parses as (−b) << 1 = −2b.
            if (winner.next == winner.prev) {
                nextScore = this.bidScore;
            } else {
                nextScore = winner.next == leadSeat ? -this.bidScore << 1 : -this.bidScore;
            }
            int lastScore;
            if (winner.next.next == winner.prev) {
                lastScore = this.bidScore;
            } else {
                lastScore = winner.next.next == leadSeat ? -this.bidScore << 1 : -this.bidScore;
            }
            // Scores go with the character indices of the three seats in ring order from the
            // winner; storing them is left to the midlet.
            midlet.addScores(winner.index, winner.next.index, winner.next.next.index, winnerScore, nextScore, lastScore);
            // The result speeches run before state 5 is set, so the result screen appears only
            // after them.
            animateResult(winner);
            state = 5;
        }
    }

    /** clears the table when a trick is over and hands the turn on */
    public void advanceTurn() {
        // When isTrickOver reports the trick done the table is cleared; if isEmpty reports true for
        // the seat due to lead, the lead passes to its partner through prev.
        if (HandView.isTrickOver(undoHistory)) {
            undoHistory.clear();
            Pile seat;
            if ((seat = undoHistory.current).isEmpty()) {
                undoHistory.current = seat.prev;
            }
        }
    }

    /** draws the round result screen */
    public void paintResult(Graphics graphics) {
        // Reuses the menu title position and the four white row lines of the score table.
        titleY = 90;
        paintBackground(graphics);
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        backGraphics.drawImage(titleImage, 0, titleY, 20);
        backGraphics.setColor(255, 255, 255);
        backGraphics.drawLine(0, 20, width, 20);
        backGraphics.drawLine(0, 60, width, 60);
        backGraphics.drawLine(0, 100, width, 100);
        backGraphics.drawLine(0, 140, width, 140);
        graphics.setColor(255, 0, 0);
        // Per seat: the stake doubles for the landlord, and the seat counts as a winner if it or
        // its partner (prev, null for the landlord) isEmpty; e.g. bid 2 with the landlord losing
        // shows −4 for the landlord and +2 for each other seat.
        for (int i = 0; i < seats.length; i++) {
            int score = leadSeat == seats[i] ? bidScore << 1 : bidScore;
            Pile partner = seats[i].prev;
            String text;
            if (!seats[i].isEmpty() && (partner == null || !partner.isEmpty())) {
                text = "-" + score;
            } else {
                text = "+" + score;
            }
            if (seats[i].index == 0) {
                if (characterImage == null) {
                    characterImage = loadImage("/char0.png");
                }
                graphics.setClip((40 - characterImage.getWidth() / 3) / 2, 20 + i * 40 + (39 - characterImage.getHeight()) / 2, characterImage.getWidth() / 3, characterImage.getHeight());
                // Sprite frame 1 for winners and 2 for losers, chosen by shifting one or two frame
                // widths left.
                graphics.drawImage(characterImage, (40 - characterImage.getWidth() / 3) / 2 - (!seats[i].isEmpty() && (partner == null || !partner.isEmpty()) ? 2 : 1) * characterImage.getWidth() / 3, 20 + i * 40 + (39 - characterImage.getHeight()) / 2, 20);
            } else {
                if (charImages[seats[i].index - 1] == null) {
                    charImages[seats[i].index - 1] = loadImage("/char" + seats[i].index + ".png");
                }
                graphics.setClip((40 - charImages[seats[i].index - 1].getWidth() / 3) / 2, 20 + i * 40 + (39 - charImages[seats[i].index - 1].getHeight()) / 2, charImages[seats[i].index - 1].getWidth() / 3, charImages[seats[i].index - 1].getHeight());
                graphics.drawImage(charImages[seats[i].index - 1], (40 - charImages[seats[i].index - 1].getWidth() / 3) / 2 - (!seats[i].isEmpty() && (partner == null || !partner.isEmpty()) ? 2 : 1) * charImages[seats[i].index - 1].getWidth() / 3, 20 + i * 40 + (39 - charImages[seats[i].index - 1].getHeight()) / 2, 20);
            }
            graphics.setClip(0, 0, width, height);
            graphics.drawString(text, 90, 20 + i * 40 + (39 - graphics.getFont().getHeight()) / 2, 20);
        }
        graphics.setColor(255, 255, 255);
        // Soft-key labels in the bottom corners: anchor 36 is BOTTOM | LEFT and 40 is BOTTOM |
        // RIGHT; handleResultKey maps −21 to the menu and −22 to a new round.
        graphics.drawString("主菜单", 0, height, 36);
        graphics.drawString("重新开始", width, height, 40);
    }

    /** repaints the screen the given number of times */
    public void repaintTimes(int count) {
        // Each repaint is flushed by serviceRepaints, so count is the number of frames painted
        // before returning.
        for (int i = 0; i < count; i++) {
            repaint();
            serviceRepaints();
        }
    }

    /** ends bidding once a landlord is decided and hands out the bottom cards */
    public boolean tryEndBidding() {
        // Ten frames of the bidding screen first, so the latest bid is visible before any
        // decision.
        repaintTimes(10);
        // Bidding ends when 3 was bid or the turn has come back to the highest bidder; e.g. seat A
        // bids 1, the other two pass, and activeSeat returns to A == lastSeat.
        if (lastSeat != activeSeat && bidLevel != 3) {
            return false;
        }
        // The winning bid becomes the stake, and the landlord leads the first trick.
        leadSeat = lastSeat;
        bidScore = bidLevel;
        undoHistory.current = leadSeat;
        // The two other seats become each other's prev (partner) and the landlord's prev is null;
        // endRoundIfOver, advanceTurn and the result screens all read this link.
        leadSeat.next.prev = leadSeat.next.next;
        leadSeat.next.next.prev = leadSeat.next;
        leadSeat.prev = null;
        // Animation, then ten frames of the bottom cards beside the hand in state 8, then the
        // cards join the landlord's hand and play starts in state 2.
        animateLord();
        state = 8;
        repaintTimes(10);
        state = 9;
        leadSeat.cards.addBottomCards(handIndices);
        state = 2;
        return true;
    }

    /**
     * Routes keys by state; states 6 to 10 and 18 have no handler, so keys pressed during the
     * deal, the landlord decision and animations are dropped.
     */
    protected void keyPressed(int key) {
        switch (state) {
            case 0:
                handleSplashKey(key, null);
                return;
            case 2:
                handlePlayKey(key, null);
                return;
            case 3:
                handlePauseKey(key, null);
                return;
            case 4:
                handleBidKey(key, null);
                return;
            case 5:
                handleResultKey(key, null);
                return;
            case 11:
                handleTitleKey(key, null);
                return;
            case 12:
                handleMenuKey(key, null);
                return;
            case 13:
                handleCharSelectKey(key, null);
                return;
            case 14:
                handleAboutKey(key, null);
                return;
            case 15:
                handleScoreKey(key, null);
                break;
            case 16:
                handleOptionKey(key, null);
                return;
            case 17:
                handleHelpKey(key, null);
                return;
            default:
                break;
        }
    }

    /**
     * Commands become soft-key codes so the key handlers serve both: okCommand is forwarded as −21
     * and every other command as −22.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            keyPressed(-21);
            return;
        }
        keyPressed(-22);
    }

    /** animates the landlord being chosen */
    public void animateLord() {
        // State 10 stops paint() from redrawing, so only the frames drawn here show.
        state = 10;
        // Cloth offsets per opponent character, the same table as the main menu; the player's own
        // sprite uses (8, 30).
        int[][] clothOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        bianImage = loadImage("/bian.png");
        Image sprite;
        Image cloth;
        int offsetX;
        int offsetY;
        if (leadSeat.index == 0) {
            if (characterImage == null) {
                characterImage = loadImage("/char0.png");
            }
            sprite = characterImage;
            if (clothImage == null) {
                clothImage = loadImage("/cloth0.png");
            }
            cloth = clothImage;
            offsetX = 8;
            offsetY = 30;
        } else {
            if (charImages[leadSeat.index - 1] == null) {
                charImages[leadSeat.index - 1] = loadImage("/char" + leadSeat.index + ".png");
            }
            sprite = charImages[leadSeat.index - 1];
            if (clothImages[leadSeat.index - 1] == null) {
                clothImages[leadSeat.index - 1] = loadImage("/cloth" + leadSeat.index + ".png");
            }
            cloth = clothImages[leadSeat.index - 1];
            offsetX = clothOffsets[leadSeat.index - 1][0];
            offsetY = clothOffsets[leadSeat.index - 1][1];
        }
        // 20 frames: sprite frame 1 until frame 15, then frame 2 together with the landlord sound;
        // the bian image sits 10 pixels higher before frame 15 and drops to centre from then on.
        for (int frame = 0; frame < 20; frame++) {
            paintFrame(backGraphics);
            paintTableBase(backGraphics);
            backGraphics.setClip((width - sprite.getWidth() / 3) / 2, height / 2, sprite.getWidth() / 3, sprite.getHeight());
            backGraphics.drawImage(sprite, (width - sprite.getWidth() / 3) / 2 - sprite.getWidth() / 3 * (1 + frame / 15), height / 2, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(cloth, (width - sprite.getWidth() / 3) / 2 + offsetX, height / 2 + offsetY, 20);
            if (frame == 15) {
                playMusic("/SE_BE_LORD.mid", false);
            }
            backGraphics.drawImage(bianImage, (width - sprite.getWidth() / 3) / 2 + 7, height / 2 - bianImage.getHeight() / 2 - (frame / 15 - 1) * -10, 20);
            repaint();
            serviceRepaints();
        }
        // Released after use; it is loaded again on the next call.
        bianImage = null;
    }

    /** animates a computer seat's cards flying to its play area */
    public void animatePlay(Pile seat, byte[][] counts) {
        int previous = state;
        state = 10;
        byte[] columns = new byte[seat.cards.flags.length];
        byte[] suits = new byte[seat.cards.flags.length];
        byte placed = 0;
        // Cards leave from just below the seat's sprite; the left seat's row is left-aligned at
        // playX, the other row right-aligned so the last card ends at playX + playWidth, e.g.
        // playX 28, width 120, 3 cards, spacing 9 puts the first at 110 and the last ends at 148.
        int startY = seat.y + charImages[seat.index - 1].getHeight();
        int startX = seat.x + 3;
        int endY = seat.playY + (seat.playHeight - 25) / 2;
        int endX;
        if (seat == seats[0]) {
            endX = seat.playX;
        } else {
            endX = seat.playX + seat.playWidth - (HandView.total(counts) - 1) * HandView.slotSpacing - 20;
        }
        int firstX = endX;
        // Visits ranks 17 down to 3 and suits 0..3, flying one card for each (suit, rank) present
        // in counts, removed from the hand before it flies.
        for (int rank = 17; rank >= 3; rank--) {
            for (int suit = 0; suit < 4; suit++) {
                int column = HandView.RANK_TO_SLOT[rank];
                if (counts[suit][column] > 0) {
                    seat.cards.removeTile(suit, rank);
                    // paintTile gets the column one below RANK_TO_SLOT; the same value is stored
                    // to redraw the card once placed.
                    column--;
                    int x = startX;
                    int y = startY;
                    // Cards already placed are drawn into frameBuffer once per new card, so each
                    // frame only copies it and draws the moving card.
                    paintTableBase(frameGraphics);
                    for (int i = 0; i < placed; i++) {
                        seat.cards.paintTile(frameGraphics, firstX + i * HandView.slotSpacing, endY, suits[i], columns[i]);
                    }
                    // move along the straight line from start to end, stepping on the longer axis
                    if (Math.abs(startX - endX) > Math.abs(startY - endY)) {
                        // Moves 5 pixels per frame along x, with y on the line through start and
                        // end: y = (startY(x − endX) − endY(x − startX)) / (startX − endX), which
                        // gives startY at x = startX and endY at x = endX.
                        while (x != endX) {
                            int step = startX - endX < 0 ? 5 : -5;
                            backGraphics.drawImage(frameBuffer, 0, 0, 20);
                            seat.cards.paintTile(backGraphics, x, (startY * x - startY * endX - x * endY + startX * endY) / (startX - endX), suit, column);
                            repaint();
                            serviceRepaints();
                            // Clamps once a step reaches or passes the end, e.g. from 109 toward
                            // 110 the step lands on 114 and is set to 110; the frame at the exact
                            // end is drawn after the loop.
                            if (((x += step) - endX) * step >= 0) {
                                x = endX;
                            }
                        }
                        backGraphics.drawImage(frameBuffer, 0, 0, 20);
                        seat.cards.paintTile(backGraphics, x, (startY * x - startY * endX - x * endY + startX * endY) / (startX - endX), suit, column);
                        repaint();
                        serviceRepaints();
                    } else {
                        while (y != endY) {
                            int step = startY - endY < 0 ? 5 : -5;
                            backGraphics.drawImage(frameBuffer, 0, 0, 20);
                            seat.cards.paintTile(backGraphics, (startX * y - startX * endY - y * endX + startY * endX) / (startY - endY), y, suit, column);
                            repaint();
                            serviceRepaints();
                            if (((y += step) - endY) * step >= 0) {
                                y = endY;
                            }
                        }
                        backGraphics.drawImage(frameBuffer, 0, 0, 20);
                        seat.cards.paintTile(backGraphics, (startX * y - startX * endY - y * endX + startY * endX) / (startY - endY), y, suit, column);
                        repaint();
                        serviceRepaints();
                    }
                    playMusic("/SE_SEND_CARD.mid", false);
                    suits[placed] = (byte) suit;
                    columns[placed] = (byte) column;
                    placed++;
                    // The next card lands one slot to the right.
                    endX += HandView.slotSpacing;
                }
            }
        }
        // Puts back the state saved before the animation.
        state = previous;
    }

    /** shows a speech bubble for the given seat */
    public void showSpeech(Pile seat, int line) {
        int previous = state;
        state = 10;
        int bubbleX;
        int bubbleY;
        int textOffsetX;
        int textOffsetY;
        Image bubble;
        // Bubble image and text offset depend on the speaking seat; the bubble is loaded on every
        // call.
        if (seat == seats[0]) {
            bubbleX = 22;
            bubbleY = 63;
            textOffsetX = 26;
            textOffsetY = 8;
            bubble = loadImage("/t0.png");
        } else if (seat == seats[1]) {
            bubbleX = 2;
            bubbleY = 109;
            textOffsetX = 12;
            textOffsetY = 8;
            bubble = loadImage("/t1.png");
        } else {
            bubbleX = 20;
            bubbleY = 39;
            textOffsetX = 12;
            textOffsetY = 8;
            bubble = loadImage("/t2.png");
        }
        for (int frame = 0; frame < 20; frame++) {
            if (line == 1) {
                paintPlayers(backGraphics, seats[0] == seat ? 2 : 0, seats[1] == seat ? 2 : 0, seats[2] == seat ? 2 : 0);
            } else {
                paintPlayers(backGraphics, seats[0] == seat ? 1 : 0, seats[1] == seat ? 1 : 0, seats[2] == seat ? 1 : 0);
            }
            backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
            // dialogLines is indexed by the seat's character index, so row 0 belongs to the
            // player.
            drawSpeech(dialogLines[seat.index][line], bubbleX + textOffsetX, bubbleY + textOffsetY);
            repaint();
            serviceRepaints();
        }
        state = previous;
    }

    /** occasionally lets an opponent taunt a slow player */
    public void showTaunt() {
        int previous = state;
        state = 10;
        // Called from the run loop while the player's seat is slow; the speaker is chosen relative
        // to the current seat.
        Pile current = undoHistory.current;
        Random rng;
        // nextInt() % 10 lies in −9..9, so each test passes about one time in ten: the first lets
        // current.next speak, the second, reached only after the first fails, lets
        // current.next.next speak (about 9 in 100).
        if ((rng = new Random()).nextInt() % 10 == 0) {
            Image bubble = loadImage("/t2.png");
            for (int frame = 0; frame < 40; frame++) {
                paintTableBase(backGraphics);
                paintTable(backGraphics);
                if (current.next == seats[0]) {
                    backGraphics.drawImage(bubble, 20, 39, 20);
                    drawSpeech(dialogLines[current.next.index][0], 48, 47);
                } else {
                    backGraphics.drawImage(bubble, 20, 39, 20);
                    drawSpeech(dialogLines[current.next.index][0], 48, 47);
                }
                repaint();
                serviceRepaints();
            }
        } else if (rng.nextInt() % 10 == 0) {
            Image bubble = loadImage("/t0.png");
            for (int frame = 0; frame < 40; frame++) {
                paintTableBase(backGraphics);
                paintTable(backGraphics);
                if (current.next.next == seats[0]) {
                    backGraphics.drawImage(bubble, 22, 63, 20);
                    drawSpeech(dialogLines[current.next.next.index][0], 44, 71);
                } else {
                    backGraphics.drawImage(bubble, 22, 63, 20);
                    drawSpeech(dialogLines[current.next.next.index][0], 44, 71);
                }
                repaint();
                serviceRepaints();
            }
        }
        state = previous;
    }

    /** animates the player's selected cards flying to the play area */
    public void animatePlayerPlay(Pile seat, boolean[] selected, int count) {
        int previous = state;
        state = 10;
        byte[] columns = new byte[selected.length];
        byte[] suits = new byte[selected.length];
        byte placed = 0;
        // index walks the hand in the same high-to-low order that selected follows, counting every
        // copy of a card, so it is the card's position in selected.
        int index = -1;
        int startY = seat.y;
        int endX;
        // The played row is right-aligned as for the right opponent, using count, the number of
        // selected cards.
        int firstX = endX = seat.playX + seat.playWidth - (count - 1) * HandView.slotSpacing - 20;
        int endY = seat.playY + (seat.playHeight - 25) / 2;
        for (int rank = 17; rank >= 3; rank--) {
            for (int suit = 0; suit < 4; suit++) {
                for (int copy = 0; copy < seat.cards.countAt(suit, rank); copy++) {
                    index++;
                    if (selected[index]) {
                        selected[index] = false;
                        // Start x is the card's slot in the hand as laid out for the current card
                        // count.
                        int startX = seat.getAnimatedX(seat.getAlignment()) + index * HandView.slotSpacing;
                        int column = HandView.RANK_TO_SLOT[rank];
                        column--;
                        seat.cards.removeTile(suit, rank);
                        // The card leaves the hand, so later cards move one slot left; shifting
                        // selected and stepping index back keeps the flags aligned. E.g. [F, T, T,
                        // F] at index 1 becomes [F, T, F, F] with index 0, and the next card
                        // visited is again position 1.
                        for (int i = index; i < selected.length - 1; i++) {
                            selected[i] = selected[i + 1];
                        }
                        index--;
                        paintTableBase(frameGraphics);
                        for (int i = 0; i < placed; i++) {
                            seat.cards.paintTile(frameGraphics, firstX + i * HandView.slotSpacing, endY, suits[i], columns[i]);
                        }
                        int x = startX;
                        int y = startY;
                        // Same line-following flight and end clamping as animatePlay.
                        if (Math.abs(startX - endX) > Math.abs(startY - endY)) {
                            while (x != endX) {
                                int step = startX - endX < 0 ? 5 : -5;
                                backGraphics.drawImage(frameBuffer, 0, 0, 20);
                                seat.cards.paintTile(backGraphics, x, (startY * x - startY * endX - x * endY + startX * endY) / (startX - endX), suit, column);
                                repaint();
                                serviceRepaints();
                                if (((x += step) - endX) * step >= 0) {
                                    x = endX;
                                }
                            }
                            backGraphics.drawImage(frameBuffer, 0, 0, 20);
                            seat.cards.paintTile(backGraphics, x, (startY * x - startY * endX - x * endY + startX * endY) / (startX - endX), suit, column);
                            repaint();
                            serviceRepaints();
                        } else {
                            while (y != endY) {
                                int step = startY - endY < 0 ? 5 : -5;
                                backGraphics.drawImage(frameBuffer, 0, 0, 20);
                                seat.cards.paintTile(backGraphics, (startX * y - startX * endY - y * endX + startY * endX) / (startY - endY), y, suit, column);
                                repaint();
                                serviceRepaints();
                                if (((y += step) - endY) * step >= 0) {
                                    y = endY;
                                }
                            }
                            backGraphics.drawImage(frameBuffer, 0, 0, 20);
                            seat.cards.paintTile(backGraphics, (startX * y - startX * endY - y * endX + startY * endX) / (startY - endY), y, suit, column);
                            repaint();
                            serviceRepaints();
                        }
                        playMusic("/SE_SEND_CARD.mid", false);
                        endX += HandView.slotSpacing;
                        columns[placed] = (byte) column;
                        suits[placed] = (byte) suit;
                        placed++;
                    }
                }
            }
        }
        state = previous;
    }

    /** animates the winning character */
    public void animateWin(Pile seat) {
        state = 10;
        int[][] clothOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        Image sprite;
        Image cloth;
        int offsetX;
        int offsetY;
        if (seat.index == 0) {
            if (characterImage == null) {
                characterImage = loadImage("/char0.png");
            }
            sprite = characterImage;
            if (clothImage == null) {
                clothImage = loadImage("/cloth0.png");
            }
            cloth = clothImage;
            offsetX = 8;
            offsetY = 30;
        } else {
            if (charImages[seat.index - 1] == null) {
                charImages[seat.index - 1] = loadImage("/char" + seat.index + ".png");
            }
            sprite = charImages[seat.index - 1];
            if (clothImages[seat.index - 1] == null) {
                clothImages[seat.index - 1] = loadImage("/cloth" + seat.index + ".png");
            }
            cloth = clothImages[seat.index - 1];
            offsetX = clothOffsets[seat.index - 1][0];
            offsetY = clothOffsets[seat.index - 1][1];
        }
        // 30 frames: the winner's sprite frame 1 in the centre with banners win0, win1, win2 for
        // ten frames each; each banner is loaded when its turn comes and the previous one is
        // released, so one is held at a time.
        for (int frame = 0; frame < 30; frame++) {
            paintFrame(backGraphics);
            paintTableBase(backGraphics);
            backGraphics.setClip((width - sprite.getWidth() / 3) / 2, height / 2, sprite.getWidth() / 3, sprite.getHeight());
            backGraphics.drawImage(sprite, (width - sprite.getWidth() / 3) / 2 - sprite.getWidth() / 3, height / 2, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(cloth, (width - sprite.getWidth() / 3) / 2 + offsetX, height / 2 + offsetY, 20);
            if (frame / 10 > 0) {
                winImages[frame / 10 - 1] = null;
            }
            if (winImages[frame / 10] == null) {
                winImages[frame / 10] = loadImage("/win" + frame / 10 + ".png");
            }
            backGraphics.drawImage(winImages[frame / 10], (width - winImages[frame / 10].getWidth()) / 2, height / 2 - 70, 20);
            repaint();
            serviceRepaints();
        }
        // Releases the last banner.
        winImages[2] = null;
    }

    /** slides the title away and brings in the main menu */
    public void animateTitleOut() {
        // State 10 for the whole transition; it ends in state 12.
        state = 10;
        titleBounce = 0;
        // The title slides down 2 pixels per frame to y 90, the menu's title position, while the
        // sky scrolls up and the label rises 4 pixels per frame.
        while (titleY < 90) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            int clothX = (titleImage.getWidth() - clothImage.getWidth()) / 2;
            int clothY = titleImage.getHeight() - 13 - clothImage.getHeight();
            backGraphics.drawImage(clothImage, clothX, clothY + titleY, 20);
            int charX = (titleImage.getWidth() - characterImage.getWidth() / 3) / 2 + 1;
            int charY = clothY - characterImage.getHeight() + 2;
            backGraphics.setClip(charX, charY + titleY, characterImage.getWidth() / 3, characterImage.getHeight());
            backGraphics.drawImage(characterImage, charX, charY + titleY, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(labelImages[1], (titleImage.getWidth() - labelImages[1].getWidth()) / 2, charY - titleBounce - 6, 20);
            titleBounce += 4;
            titleY += 2;
            scrollY -= 2;
            repaint();
            serviceRepaints();
        }
        // resumeY keeps this scroll so returning to the menu from other screens restores it.
        resumeY = scrollY;
        int centerX = (width - biaoImages[0].getWidth()) / 2;
        // Menu items start just off-screen, alternately left and right; each moves up to 8 pixels
        // per frame toward centerX, and the next one starts once the previous is within 50 pixels
        // of it.
        short[] labelX = {(short) (-biaoImages[0].getWidth() - 1), (short) width, (short) (-biaoImages[0].getWidth() - 1), (short) width,
                (short) (-biaoImages[0].getWidth() - 1), (short) width};
        short[][] charPositions = {{-2, 155}, {30, 140}, {60, 140}, {90, 140}, {120, 140}, {145, 155}};
        int[][] clothOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        boolean[] moving = {true, false, false, false, false, false};
        // Ends when the last two items, approaching from opposite sides, share the same x.
        while (labelX[4] != labelX[5]) {
            for (int i = 0; i < 6; i++) {
                if (moving[i] && labelX[i] != centerX) {
                    if (labelX[i] < centerX) {
                        labelX[i] += 4;
                        if (labelX[i] < centerX) {
                            labelX[i] += 4;
                        }
                    } else {
                        labelX[i] -= 4;
                        if (labelX[i] > centerX) {
                            labelX[i] -= 4;
                        }
                    }
                }
                if (Math.abs(labelX[i] - centerX) < 50 && i < 5) {
                    moving[i + 1] = true;
                }
            }
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            // While item 1 is still right of x 80 the characters show as shanImage flashes,
            // afterwards as their sprites.
            if (labelX[1] > 80) {
                for (int i = 0; i < 6; i++) {
                    backGraphics.setClip(0, 0, width, height);
                    backGraphics.drawImage(shanImage, charPositions[i][0], charPositions[i][1], 20);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    backGraphics.setClip(charPositions[i][0], charPositions[i][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                    backGraphics.drawImage(charImages[i], charPositions[i][0], charPositions[i][1], 20);
                    backGraphics.setClip(0, 0, width, height);
                    backGraphics.drawImage(clothImages[i], charPositions[i][0] + clothOffsets[i][0], charPositions[i][1] + clothOffsets[i][1], 20);
                }
            }
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(biaoImages[i], labelX[i], 5 + (biaoImages[i].getHeight() + 5) * i, 20);
            }
            repaint();
            serviceRepaints();
        }
        state = 12;
    }

    /** draws the loading screen with the given progress */
    public void showLoading(int progress) {
        // Once ready, only a centred wait message is drawn.
        if (ready) {
            backGraphics.setClip(0, 0, width, height);
            backGraphics.setColor(255, 255, 255);
            backGraphics.fillRect(0, 0, width, height);
            backGraphics.drawString("\u8bf7\u7a0d\u4faf...", (width - backGraphics.getFont().stringWidth("\u8bf7\u7a0d\u4faf...")) / 2,
                    (height - backGraphics.getFont().getHeight()) / 2, 20);
        } else {
            backGraphics.setClip(0, 0, width, height);
            backGraphics.setColor(255, 255, 255);
            backGraphics.fillRect(0, 0, width, height);
            backGraphics.drawImage(loadingBox, 10, 20, 20);
            backGraphics.drawImage(loadingImage, (width - loadingImage.getWidth()) / 2, (height - loadingImage.getHeight()) / 2, 20);
            backGraphics.setColor(0, 0, 0);
            // A 102×8 outline under the logo; the fill starts one pixel in and is progress pixels
            // wide, so 100 fills the interior.
            backGraphics.drawRect((width - 102) / 2, (height - loadingImage.getHeight()) / 2 + loadingImage.getHeight() + 20, 101, 7);
            backGraphics.setColor(0, 0, 255);
            backGraphics.fillRect((width - 102) / 2 + 1, (height - loadingImage.getHeight()) / 2 + loadingImage.getHeight() + 21, progress, 6);
        }
        repaint();
        serviceRepaints();
    }

    /** leaves the main menu for the score table and sorts the scores */
    public void animateScoreIn() {
        state = 10;
        int centerX = (width - biaoImages[0].getWidth()) / 2;
        // All six items start centred; even items leave to the left and odd ones to the right, 10
        // pixels a frame, each starting once the previous is more than 20 pixels from centre,
        // until the last passes the right edge.
        int[] labelX = {centerX, centerX, centerX, centerX, centerX, centerX};
        short[][] charPositions = {{-2, 155}, {30, 140}, {60, 140}, {90, 140}, {120, 140}, {145, 155}};
        int[][] clothOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        boolean[] moving = {true, false, false, false, false, false};
        while (labelX[5] < width) {
            for (int i = 0; i < 6; i++) {
                if (moving[i] && i % 2 == 0 && labelX[i] > -biaoImages[i].getWidth() - 2) {
                    labelX[i] -= 10;
                } else if (i % 2 == 1 && moving[i] && labelX[i] < width) {
                    labelX[i] += 10;
                }
                if (Math.abs(labelX[i] - centerX) > 20 && i < 5) {
                    moving[i + 1] = true;
                }
            }
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            for (int i = 0; i < 6; i++) {
                backGraphics.setClip(charPositions[i][0], charPositions[i][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                backGraphics.drawImage(charImages[i], charPositions[i][0], charPositions[i][1], 20);
                backGraphics.setClip(0, 0, width, height);
                backGraphics.drawImage(clothImages[i], charPositions[i][0] + clothOffsets[i][0], charPositions[i][1] + clothOffsets[i][1], 20);
            }
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(biaoImages[i], labelX[i], 5 + (5 + biaoImages[i].getHeight()) * i, 20);
            }
            repaint();
            serviceRepaints();
        }
        backGraphics.setClip(0, 0, width, height);
        // Ten frames of shanImage over the characters.
        for (int frame = 0; frame < 10; frame++) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(shanImage, charPositions[i][0], charPositions[i][1], 20);
            }
            repaint();
            serviceRepaints();
        }
        // The four row lines grow 2 pixels a frame, alternately from the right and left edges,
        // until they span the width.
        for (int step = 0; step <= width; step += 2) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            backGraphics.setColor(255, 255, 255);
            backGraphics.drawLine(width - step, 20, width, 20);
            backGraphics.drawLine(0, 60, step, 60);
            backGraphics.drawLine(width - step, 100, width, 100);
            backGraphics.drawLine(0, 140, step, 140);
            repaint();
            serviceRepaints();
        }
        // seatOrder starts as 0..6, one entry per character, and is permuted together with scores.
        seatOrder = new byte[7];
        for (int i = 0; i < 7; i++) {
            seatOrder[i] = (byte) i;
        }
        // sort scores descending, keeping seatOrder in step
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 7; j++) {
                // Swaps by addition and subtraction without a temporary; int wraparound still
                // restores both values if the sum overflows. E.g. 5 and 9 go through 14, then 5,
                // ending as 9 and 5.
                if (scores[i] < scores[j]) {
                    scores[i] = scores[i] + scores[j];
                    scores[j] = scores[i] - scores[j];
                    scores[i] = scores[i] - scores[j];
                    seatOrder[i] = (byte) (seatOrder[i] + seatOrder[j]);
                    seatOrder[j] = (byte) (seatOrder[i] - seatOrder[j]);
                    seatOrder[i] = (byte) (seatOrder[i] - seatOrder[j]);
                }
            }
        }
    }

    /** leaves the main menu for the character selection screen */
    public void animateCharSelectIn() {
        state = 10;
        int centerX = (width - biaoImages[0].getWidth()) / 2;
        int[] labelX = {centerX, centerX, centerX, centerX, centerX, centerX};
        short[][] charPositions = {{-2, 155}, {30, 140}, {60, 140}, {90, 140}, {120, 140}, {145, 155}};
        byte[][] clothOffsets = {{3, 28}, {6, 31}, {12, 31}, {7, 29}, {9, 31}, {5, 29}};
        boolean[] moving = {true, false, false, false, false, false};
        // The same staged slide-out as animateScoreIn, at 4 pixels a frame.
        while (labelX[5] < width) {
            for (int i = 0; i < 6; i++) {
                if (moving[i] && i % 2 == 0 && labelX[i] > -biaoImages[i].getWidth() - 2) {
                    labelX[i] -= 4;
                } else if (i % 2 == 1 && moving[i] && labelX[i] < width) {
                    labelX[i] += 4;
                }
                if (Math.abs(labelX[i] - centerX) > 20 && i < 5) {
                    moving[i + 1] = true;
                }
            }
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            for (int i = 0; i < 6; i++) {
                backGraphics.setClip(charPositions[i][0], charPositions[i][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                backGraphics.drawImage(charImages[i], charPositions[i][0], charPositions[i][1], 20);
                backGraphics.setClip(0, 0, width, height);
                backGraphics.drawImage(clothImages[i], charPositions[i][0] + clothOffsets[i][0], charPositions[i][1] + clothOffsets[i][1], 20);
            }
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(biaoImages[i], labelX[i], 5 + (5 + biaoImages[i].getHeight()) * i, 20);
            }
            repaint();
            serviceRepaints();
        }
        backGraphics.setClip(0, 0, width, height);
        for (int frame = 0; frame < 10; frame++) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(shanImage, charPositions[i][0], charPositions[i][1], 20);
            }
            repaint();
            serviceRepaints();
        }
        // The sky scrolls up 3 pixels a frame until scrollY is 10 or less while the title moves
        // down.
        while (scrollY > 10) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            scrollY -= 3;
            titleY += 3;
            repaint();
            serviceRepaints();
        }
        // Flash at the selection screen positions used by paintCharSelect; handleMenuKey sets
        // state 13 afterwards.
        short[][] selectPositions = {{27, 30, 3, 28}, {106, 30, 6, 31}, {134, 86, 12, 31}, {106, 140, 7, 29}, {27, 140, 9, 31},
                {0, 86, 5, 29}};
        for (int frame = 0; frame < 10; frame++) {
            paintBackground(backGraphics);
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(shanImage, selectPositions[i][0], selectPositions[i][1], 20);
            }
            repaint();
            serviceRepaints();
        }
    }

    /** shows every character's reaction to the round result */
    public void animateResult(Pile winner) {
        int previous = state;
        state = 10;
        // Restores the title position saved by animateGameIntro so the scene matches the intro.
        titleY = savedY;
        short[][] charPositions = {{27, 30, 3, 28}, {106, 30, 6, 31}, {134, 86, 12, 31}, {106, 140, 7, 29}, {27, 140, 9, 31},
                {0, 86, 5, 29}};
        int[][] seatPositions = {{0, 57}, {118, 40}};
        Image bubble = null;
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        for (int frame = 0; frame < 60; frame++) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            boolean first = true;
            // Opponents follow selectedMask bit order: the first set bit on the left, as
            // setupRound puts it in seats[0], the second on the right (seats[2]).
            for (int i = 0; i < 6; i++) {
                if ((selectedMask & (1 << i)) != 0) {
                    if (first) {
                        backGraphics.setClip(seatPositions[0][0], seatPositions[0][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        // Frame 1 if this side won (the seat itself or its partner via prev),
                        // otherwise frame 2.
                        backGraphics.drawImage(charImages[i], seatPositions[0][0] - (winner != seats[0] && winner != seats[0].prev ? 2 : 1) * charImages[i].getWidth() / 3,
                                seatPositions[0][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        if (clothImages[i] == null) {
                            clothImages[i] = loadImage("/cloth" + (i + 1) + ".png");
                        }
                        backGraphics.drawImage(clothImages[i], seatPositions[0][0] + charPositions[i][2], seatPositions[0][1] + charPositions[i][3], 20);
                        first = false;
                    } else {
                        backGraphics.setClip(seatPositions[1][0], seatPositions[1][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        backGraphics.drawImage(charImages[i], seatPositions[1][0] - (winner != seats[2] && winner != seats[2].prev ? 2 : 1) * charImages[i].getWidth() / 3,
                                seatPositions[1][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        if (clothImages[i] == null) {
                            clothImages[i] = loadImage("/cloth" + (i + 1) + ".png");
                        }
                        backGraphics.drawImage(clothImages[i], seatPositions[1][0] + charPositions[i][2], seatPositions[1][1] + charPositions[i][3], 20);
                    }
                }
            }
            // The player's character stands at (140, titleY + 155) with its cloth 8 pixels right
            // and 30 down.
            backGraphics.setClip(140, titleY + 155, characterImage.getWidth() / 3, characterImage.getHeight());
            backGraphics.drawImage(characterImage, 140 - (winner != seats[1] && winner != seats[1].prev ? 2 : 1) * characterImage.getWidth() / 3, titleY + 155, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(clothImage, 148, titleY + 155 + 30, 20);
            int bubbleX;
            int bubbleY;
            int textOffsetX;
            int textOffsetY;
            // Twenty frames per speaker: seats[0], then seats[1], then seats[2], each with its own
            // bubble loaded at the start of its turn.
            if (frame / 20 == 0) {
                bubbleX = 20;
                bubbleY = 77;
                textOffsetX = 26;
                textOffsetY = 8;
                if (frame == 0) {
                    bubble = loadImage("/t0.png");
                }
            } else if (frame / 20 == 1) {
                bubbleX = 15;
                bubbleY = 138;
                textOffsetX = 12;
                textOffsetY = 8;
                if (frame == 20) {
                    bubble = loadImage("/t1.png");
                }
            } else {
                bubbleX = 0;
                bubbleY = 58;
                textOffsetX = 12;
                textOffsetY = 8;
                if (frame == 40) {
                    bubble = loadImage("/t2.png");
                }
            }
            switch (frame / 20) {
                case 0:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                case 1:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                case 2:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                default:
                    break;
            }
            drawSpeech(dialogLines[seats[frame / 20].index][winner != seats[frame / 20] && seats[frame / 20].prev != winner ? 4 : 3],
                    bubbleX + textOffsetX, bubbleY + textOffsetY);
            repaint();
            serviceRepaints();
        }
        state = previous;
    }

    /** shows the pass message for a seat */
    public void animatePass(Pile seat) {
        int previous = state;
        state = 10;
        for (int frame = 0; frame < 5; frame++) {
            paintFrame(backGraphics);
            paintTableBase(backGraphics);
            seat.drawButton(backGraphics, "过牌");
            repaint();
            serviceRepaints();
        }
        state = previous;
        if (new Random().nextInt() % 10 == 0) {
            showSpeech(seat, 1);
        }
    }

    /** plays the introduction scene of the chosen opponents, then starts a round */
    public void animateGameIntro() {
        short[][] charPositions = {{27, 30, 3, 28}, {106, 30, 6, 31}, {134, 86, 12, 31}, {106, 140, 7, 29}, {27, 140, 9, 31},
                {0, 86, 5, 29}};
        // Slots for the two opponents: left at (0, 72) and right at (118, 55).
        int[][] seatPositions = {{0, 72}, {118, 55}};
        state = 10;
        for (int frame = 0; frame < 10; frame++) {
            paintBackground(backGraphics);
            for (int i = 0; i < 6; i++) {
                backGraphics.drawImage(shanImage, charPositions[i][0], charPositions[i][1], 20);
            }
            repaint();
            serviceRepaints();
        }
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        if (characterImage == null) {
            characterImage = loadImage("/char0.png");
        }
        if (clothImage == null) {
            clothImage = loadImage("/cloth0.png");
        }
        // The sky scrolls down 4 pixels a frame to 196 (clamped) while the title and player rise;
        // the title is drawn only while it is still on screen.
        while (scrollY < 196) {
            paintBackground(backGraphics);
            if (titleY < height) {
                backGraphics.drawImage(titleImage, 0, titleY, 20);
                backGraphics.setClip(140, titleY + 155, characterImage.getWidth() / 3, characterImage.getHeight());
                backGraphics.drawImage(characterImage, 140, titleY + 155, 20);
                backGraphics.setClip(0, 0, width, height);
                backGraphics.drawImage(clothImage, 148, titleY + 155 + 30, 20);
            }
            backGraphics.drawImage(labelImages[1], 150, 20, 20);
            repaint();
            serviceRepaints();
            scrollY += 4;
            if (scrollY > 196) {
                scrollY = 196;
            }
            titleY -= 4;
        }
        // animateResult reuses this title position.
        savedY = titleY;
        int labelY = 20;
        // Label image 1 slides from y 20 to 140; the opponents show as flashes until it passes y
        // 70, then as sprites.
        while (labelY < 140) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            if (labelY > 70) {
                boolean first = true;
                for (int i = 0; i < 6; i++) {
                    if ((selectedMask & (1 << i)) != 0) {
                        if (first) {
                            backGraphics.setClip(seatPositions[0][0], seatPositions[0][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                            backGraphics.drawImage(charImages[i], seatPositions[0][0], seatPositions[0][1], 20);
                            backGraphics.setClip(0, 0, width, height);
                            backGraphics.drawImage(clothImages[i], seatPositions[0][0] + charPositions[i][2], seatPositions[0][1] + charPositions[i][3], 20);
                            first = false;
                        } else {
                            backGraphics.setClip(seatPositions[1][0], seatPositions[1][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                            backGraphics.drawImage(charImages[i], seatPositions[1][0], seatPositions[1][1], 20);
                            backGraphics.setClip(0, 0, width, height);
                            backGraphics.drawImage(clothImages[i], seatPositions[1][0] + charPositions[i][2], seatPositions[1][1] + charPositions[i][3], 20);
                        }
                    }
                }
            } else {
                boolean first = true;
                for (int i = 0; i < 6; i++) {
                    if ((selectedMask & (1 << i)) != 0) {
                        if (first) {
                            backGraphics.drawImage(shanImage, seatPositions[0][0], seatPositions[0][1], 20);
                            first = false;
                        } else {
                            backGraphics.drawImage(shanImage, seatPositions[1][0], seatPositions[1][1], 20);
                        }
                    }
                }
            }
            backGraphics.setClip(140, titleY + 155, characterImage.getWidth() / 3, characterImage.getHeight());
            backGraphics.drawImage(characterImage, 140, titleY + 155, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(clothImage, 148, titleY + 155 + 30, 20);
            backGraphics.drawImage(labelImages[1], 150, labelY, 20);
            repaint();
            serviceRepaints();
            labelY += 4;
            if (labelY > 140) {
                labelY = 140;
            }
        }
        for (int frame = 0; frame < 10; frame++) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            boolean first = true;
            for (int i = 0; i < 6; i++) {
                if ((selectedMask & (1 << i)) != 0) {
                    if (first) {
                        backGraphics.setClip(seatPositions[0][0], seatPositions[0][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        backGraphics.drawImage(charImages[i], seatPositions[0][0], seatPositions[0][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        backGraphics.drawImage(clothImages[i], seatPositions[0][0] + charPositions[i][2], seatPositions[0][1] + charPositions[i][3], 20);
                        first = false;
                    } else {
                        backGraphics.setClip(seatPositions[1][0], seatPositions[1][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        backGraphics.drawImage(charImages[i], seatPositions[1][0], seatPositions[1][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        backGraphics.drawImage(clothImages[i], seatPositions[1][0] + charPositions[i][2], seatPositions[1][1] + charPositions[i][3], 20);
                    }
                }
            }
            backGraphics.setClip(140, titleY + 155, characterImage.getWidth() / 3, characterImage.getHeight());
            backGraphics.drawImage(characterImage, 140, titleY + 155, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(clothImage, 148, titleY + 155 + 30, 20);
            backGraphics.drawImage(labelImages[0], 150, labelY, 20);
            repaint();
            serviceRepaints();
        }
        Image bubble = null;
        // character index of each speaker: left opponent, player, right opponent
        byte[] speakers = {0, 0, 0};
        for (int frame = 0; frame < 60; frame++) {
            paintBackground(backGraphics);
            backGraphics.drawImage(titleImage, 0, titleY, 20);
            boolean first = true;
            for (int i = 0; i < 6; i++) {
                if ((selectedMask & (1 << i)) != 0) {
                    if (first) {
                        backGraphics.setClip(seatPositions[0][0], seatPositions[0][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        backGraphics.drawImage(charImages[i], seatPositions[0][0], seatPositions[0][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        backGraphics.drawImage(clothImages[i], seatPositions[0][0] + charPositions[i][2], seatPositions[0][1] + charPositions[i][3], 20);
                        first = false;
                        speakers[0] = (byte) (i + 1);
                    } else {
                        backGraphics.setClip(seatPositions[1][0], seatPositions[1][1], charImages[i].getWidth() / 3, charImages[i].getHeight());
                        backGraphics.drawImage(charImages[i], seatPositions[1][0], seatPositions[1][1], 20);
                        backGraphics.setClip(0, 0, width, height);
                        backGraphics.drawImage(clothImages[i], seatPositions[1][0] + charPositions[i][2], seatPositions[1][1] + charPositions[i][3], 20);
                        speakers[2] = (byte) (i + 1);
                    }
                }
            }
            backGraphics.setClip(140, titleY + 155, characterImage.getWidth() / 3, characterImage.getHeight());
            backGraphics.drawImage(characterImage, 140, titleY + 155, 20);
            backGraphics.setClip(0, 0, width, height);
            backGraphics.drawImage(clothImage, 148, titleY + 155 + 30, 20);
            int bubbleX;
            int bubbleY;
            int textOffsetX;
            int textOffsetY;
            if (frame / 20 == 0) {
                bubbleX = 20;
                bubbleY = 77;
                textOffsetX = 26;
                textOffsetY = 8;
                if (frame == 0) {
                    bubble = loadImage("/t0.png");
                }
            } else if (frame / 20 == 1) {
                bubbleX = 15;
                bubbleY = 138;
                textOffsetX = 12;
                textOffsetY = 8;
                if (frame == 20) {
                    bubble = loadImage("/t1.png");
                }
            } else {
                bubbleX = 0;
                bubbleY = 58;
                textOffsetX = 12;
                textOffsetY = 8;
                if (frame == 40) {
                    bubble = loadImage("/t2.png");
                }
            }
            switch (frame / 20) {
                case 0:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                case 1:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                case 2:
                    backGraphics.drawImage(bubble, bubbleX, bubbleY, 20);
                    break;
                default:
                    break;
            }
            backGraphics.setColor(0, 0, 0);
            drawSpeech(dialogLines[speakers[frame / 20]][5], bubbleX + textOffsetX, bubbleY + textOffsetY);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // The title image is released before the transition; routines that need it later reload it
        // lazily.
        titleImage = null;
        System.gc();
        // Three full-screen transition images, two frames each; each is loaded just before use and
        // released right after, with a collection request in between.
        transitionImages[0] = loadImage("/b0.png");
        for (int frame = 0; frame < 2; frame++) {
            paintFrame(backGraphics);
            backGraphics.drawImage(transitionImages[0], 0, 0, 20);
            repaint();
            serviceRepaints();
        }
        transitionImages[0] = null;
        System.gc();
        transitionImages[1] = loadImage("/b1.png");
        for (int frame = 0; frame < 2; frame++) {
            paintFrame(backGraphics);
            backGraphics.drawImage(transitionImages[1], 0, 0, 20);
            repaint();
            serviceRepaints();
        }
        transitionImages[1] = null;
        System.gc();
        transitionImages[2] = loadImage("/b2.png");
        for (int frame = 0; frame < 2; frame++) {
            paintFrame(backGraphics);
            backGraphics.drawImage(transitionImages[2], 0, 0, 20);
            repaint();
            serviceRepaints();
        }
        transitionImages[2] = null;
        System.gc();
        // setupRound leaves the game in state 6, which starts the pre-deal animation.
        startGame();
    }

    /** plays the bomb animation */
    public void animateBomb(Pile seat) {
        int previous = state;
        state = 10;
        playMusic("/SE_BOMB.mid", false);
        // Six frames of bomb0..bomb5 at 100 ms, one image held at a time; the sound is stopped
        // afterwards.
        for (int frame = 0; frame < 6; frame++) {
            paintFrame(backGraphics);
            paintTableBase(backGraphics);
            if (frame > 0) {
                bombImages[frame - 1] = null;
            }
            if (bombImages[frame] == null) {
                bombImages[frame] = loadImage("/bomb" + frame + ".png");
            }
            backGraphics.drawImage(bombImages[frame], width / 2 - bombImages[frame].getWidth() / 2, height / 2 - bombImages[frame].getHeight() / 3, 20);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        bombImages[5] = null;
        stopMusic();
        state = previous;
    }

    /**
     * Any key skips the rest of the splash and starts loading.
     */
    public void handleSplashKey(int key, Command command) {
        state = 18;
    }

    /**
     * Any key stops the theme and runs the title-to-menu transition, which ends in state 12.
     */
    public void handleTitleKey(int key, Command command) {
        stopMusic();
        animateTitleOut();
    }

    /**
     * Only −21 leaves the about screen.
     */
    public void handleAboutKey(int key, Command command) {
        if (key == -21) {
            state = 12;
        }
    }

    public void handleCharSelectKey(int key, Command command) {
        switch (key) {
            // Confirm starts the game intro only with exactly two opponents chosen; otherwise
            // nothing happens.
            case -22: {
                int count = 0;
                for (int i = 0; i < 6; i++) {
                    if ((selectedMask & (1 << i)) != 0) {
                        count++;
                    }
                }
                if (count == 2) {
                    stopMusic();
                    animateGameIntro();
                }
                break;
            }
            case -21:
                // Back restores the menu's sky scroll from resumeY.
                stopMusic();
                state = 12;
                scrollY = resumeY;
                break;
            case -20:
            case 53:
                // Choosing a new opponent is allowed only while fewer than two are chosen, but
                // removing one always works; e.g. with bits 1 and 3 set, pressing on position 4
                // does nothing.
                if ((selectedMask & (1 << cursorIndex)) == 0) {
                    int count = 0;
                    for (int i = 0; i < 6; i++) {
                        if ((selectedMask & (1 << i)) != 0) {
                            count++;
                        }
                    }
                    if (count < 2) {
                        selectedMask ^= 1 << cursorIndex;
                    }
                    break;
                }
                selectedMask ^= 1 << cursorIndex;
                break;
            case -5:
            case 54:
                // The cursor wraps over the six positions in both directions.
                cursorIndex++;
                if (cursorIndex == 6) {
                    cursorIndex = 0;
                }
                break;
            case -2:
            case 52:
                cursorIndex--;
                if (cursorIndex == -1) {
                    cursorIndex = 5;
                }
                break;
            default:
                break;
        }
    }

    public void handleOptionKey(int key, Command command) {
        switch (key) {
            case -22:
                // Confirm stores both flags in the midlet; back discards changes by reading them
                // again.
                midlet.setMusicEnabled(musicEnabled);
                midlet.setDealAnimationEnabled(dealAnimationEnabled);
                state = 12;
                return;
            case -21:
                musicEnabled = midlet.isMusicEnabled();
                dealAnimationEnabled = midlet.isDealAnimationEnabled();
                state = 12;
                return;
            case -6:
            case -1:
            case 50:
            case 56:
                // Up and down both just toggle between the two rows.
                optionIndex = (byte) (++optionIndex % 2);
                break;
            case -5:
            case 54:
                // Right turns the option off and left turns it on; row 0 is dealAnimationEnabled
                // and row 1 musicEnabled.
                if (optionIndex == 0) {
                    dealAnimationEnabled = false;
                    return;
                }
                musicEnabled = false;
                return;
            case -2:
            case 52:
                if (optionIndex == 0) {
                    dealAnimationEnabled = true;
                    return;
                }
                musicEnabled = true;
                return;
            default:
                break;
        }
    }

    public void handleHelpKey(int key, Command command) {
        switch (key) {
            case -21:
                // newGame tells where help was opened: false returns to the main menu, true to the
                // pause menu.
                if (!newGame) {
                    state = 12;
                    return;
                }
                state = 3;
                break;
            case -6:
            case 56:
                // Scrolling stops at helpLines.length − 8, so the last page stays full.
                if (helpScroll < helpLines.length - 8) {
                    helpScroll++;
                }
                break;
            case -1:
            case 50:
                if (helpScroll > 0) {
                    helpScroll--;
                }
                break;
            default:
                break;
        }
    }

    public void handleScoreKey(int key, Command command) {
        switch (key) {
            case -21:
                // Leaving releases the sorted table; the next visit loads and sorts it again.
                stopMusic();
                state = 12;
                scores = null;
                seatOrder = null;
                break;
            case -6:
            case 56:
                // Seven entries with three visible give first rows 0..4.
                if (pageStart < 4) {
                    pageStart++;
                }
                break;
            case -1:
            case 50:
                if (pageStart > 0) {
                    pageStart--;
                }
                break;
            default:
                break;
        }
    }

    public void handleMenuKey(int key, Command command) {
        switch (key) {
            case -22:
            case -20:
            case 53:
                // menuIndex rows: 0 opponent selection, 1 scores, 2 options, 3 help, 4 about, 5
                // exit.
                switch (menuIndex) {
                    case 0:
                        playMusic("/SE_OPTION.mid", false);
                        animateCharSelectIn();
                        pendingSeat = 0;
                        playMusic("/SE_CHARACTER_SELECT.mid", true);
                        state = 13;
                        return;
                    case 1:
                        playMusic("/SE_OPTION.mid", false);
                        // Scores must be loaded before animateScoreIn, which sorts them.
                        scores = midlet.loadScores();
                        animateScoreIn();
                        playMusic("/SE_CHARACTER_SELECT.mid", true);
                        state = 15;
                        return;
                    case 2:
                        playMusic("/SE_OPTION.mid", false);
                        musicEnabled = midlet.isMusicEnabled();
                        dealAnimationEnabled = midlet.isDealAnimationEnabled();
                        state = 16;
                        return;
                    case 3:
                        playMusic("/SE_OPTION.mid", false);
                        // Help opened from here returns to the main menu.
                        newGame = false;
                        state = 17;
                        return;
                    case 4:
                        playMusic("/SE_OPTION.mid", false);
                        state = 14;
                        return;
                    case 5:
                        playMusic("/SE_OPTION.mid", false);
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                        return;
                    default:
                        return;
                }
            case -6:
            case 56:
                playMusic("/SE_OPTION.mid", false);
                menuIndex++;
                menuIndex %= 6;
                return;
            case -1:
            case 50:
                playMusic("/SE_OPTION.mid", false);
                menuIndex--;
                // Java's % keeps the sign, so 0 − 1 gives −1, which is lifted to 5.
                menuIndex %= 6;
                if (menuIndex < 0) {
                    menuIndex += 6;
                }
                break;
            default:
                break;
        }
    }

    public void handlePlayKey(int key, Command command) {
        // The player's seat; these keys act only on its hand.
        Pile player = seats[1];
        switch (key) {
            case -21:
                // fade the table into the pause menu
                for (int fade = 100; fade > 0; fade -= 10) {
                    state = 10;
                    paintTableBase(backGraphics);
                    // Text colour runs from the table colour (0, 204, 204) toward black over ten
                    // frames, e.g. fade 50 gives (0, 102, 102).
                    backGraphics.setColor(0, 204 * fade / 100, 204 * fade / 100);
                    backGraphics.drawString("继续游戏", width / 2 - backGraphics.getFont().stringWidth("继续游戏") / 2, (height - 4 * backGraphics.getFont().getHeight() - 15) / 2, 20);
                    backGraphics.drawString("游戏说明", width / 2 - backGraphics.getFont().stringWidth("游戏说明") / 2, (height - 4 * backGraphics.getFont().getHeight() - 15) / 2 + (backGraphics.getFont().getHeight() + 5), 20);
                    backGraphics.drawString("返回菜单", width / 2 - backGraphics.getFont().stringWidth("返回菜单") / 2, (height - 4 * backGraphics.getFont().getHeight() - 15) / 2 + (backGraphics.getFont().getHeight() + 5 << 1), 20);
                    backGraphics.drawString("退出游戏", width / 2 - backGraphics.getFont().stringWidth("退出游戏") / 2, (height - 4 * backGraphics.getFont().getHeight() - 15) / 2 + (backGraphics.getFont().getHeight() + 5) * 3, 20);
                    repaint();
                    serviceRepaints();
                }
                // From here paintPauseMenu draws the pause menu.
                state = 3;
                return;
            case -20:
            case 53:
                player.cards.toggleFlag();
                return;
            case -5:
            case 54:
                // Moving with left or right cancels the scroll direction set by * or #.
                player.scrollDir = 0;
                player.cards.nextCursor();
                return;
            case -2:
            case 52:
                player.scrollDir = 0;
                player.cards.previousCursor();
                return;
            case 35:
                player.scrollDir = 1;
                return;
            case 42:
                player.scrollDir = -1;
                return;
            case 49:
                // Passing is allowed only on the player's turn and only when findLastWithData reports a
                // play to answer.
                if (player == undoHistory.current && undoHistory.findLastWithData() != null) {
                    player.pass(undoHistory);
                    undoHistory.rewind();
                }
                break;
            case 51: {
                byte[][] counts = player.cards.selectedCounts();
                // A play needs the player's turn, at least one selected card and canPlay approving
                // the selection against the history; it is then followed by the same end-of-round
                // check and resets as a computer move in the run loop.
                if (player == undoHistory.current && HandView.total(counts) != 0 && HandView.canPlay(undoHistory, counts)) {
                    player.commitMove(undoHistory, counts);
                    endRoundIfOver();
                    player.idleTicks = 0;
                    undoHistory.rewind();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public void handlePauseKey(int key, Command command) {
        switch (key) {
            case -22:
            case -20:
            case 53:
                // Rows: 0 resume, 1 help (which returns here), 2 main menu with the opponent
                // choice cleared, 3 exit.
                switch (subMenuIndex) {
                    case 0:
                        state = 2;
                        return;
                    case 1:
                        newGame = true;
                        state = 17;
                        return;
                    case 2:
                        touchState();
                        selectedMask = 0;
                        scrollY = resumeY;
                        state = 12;
                        return;
                    case 3:
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                        break;
                    default:
                        break;
                }
                return;
            case -21:
                // Back resumes play directly.
                state = 2;
                break;
            case -6:
            case 56:
                subMenuIndex++;
                subMenuIndex %= 4;
                return;
            case -1:
            case 50:
                // Wraps 0 up to row 3.
                subMenuIndex--;
                if (subMenuIndex < 0) {
                    subMenuIndex += 4;
                }
                break;
            default:
                break;
        }
    }

    public void handleResultKey(int key, Command command) {
        if (key == -21) {
            // Back to the menu clears the opponent choice; −22 restarts with the same two
            // opponents.
            selectedMask = 0;
            scrollY = resumeY;
            state = 12;
            return;
        }
        if (key == -22) {
            startGame();
            state = 6;
        }
    }

    public void handleBidKey(int key, Command command) {
        Pile player = seats[1];
        // Keys count only on the player's turn; the run loop bids for the other seats.
        if (activeSeat == player) {
            int bid = 0;
            switch (key) {
                case -22:
                    // −22 passes without changing the bid.
                    activeSeat = activeSeat.next;
                    break;
                case -5:
                case 54:
                    player.scrollDir = 0;
                    player.cards.nextCursor();
                    break;
                case -2:
                case 52:
                    player.scrollDir = 0;
                    player.cards.previousCursor();
                    break;
                case 35:
                    player.scrollDir = 1;
                    break;
                case 42:
                    player.scrollDir = -1;
                    break;
                case 49:
                    bid = 1;
                    break;
                case 50:
                    bid = 2;
                    break;
                case 51:
                    bid = 3;
                    break;
                default:
                    break;
            }
            // A bid must beat the current level; e.g. at level 2, key 1 is ignored while key 3
            // makes the player landlord at the run loop's next tryEndBidding.
            if (bid > bidLevel) {
                bidLevel = bid;
                lastSeat = player;
                activeSeat = activeSeat.next;
            }
        }
    }

    /** stops the currently playing track */
    public void stopMusic() {
        // Does nothing while music is off; currentMusic keeps its last value, so a later call
        // stops the same player again.
        if (musicEnabled) {
            try {
                if (currentMusic != -1) {
                    players[currentMusic].stop();
                    // Deallocates until the player is at REALIZED (200) or below.
                    while (players[currentMusic].getState() > Player.REALIZED) {
                        players[currentMusic].deallocate();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /** plays the track registered for the given resource name */
    public void playMusic(String path, boolean loop) {
        // Every request first stops the current track, so one plays at a time; names map to the
        // players built from /0.mid to /6.mid in the constructor, and an unknown name only stops
        // playback.
        if (musicEnabled) {
            int track = -1;
            try {
                stopMusic();
                if (path.equals("/SE_THEME.mid")) {
                    track = 0;
                } else if (path.equals("/SE_BE_LORD.mid")) {
                    track = 1;
                } else if (path.equals("/SE_BOMB.mid")) {
                    track = 2;
                } else if (path.equals("/SE_WIN_SET.mid")) {
                    track = 3;
                } else if (path.equals("/SE_SEND_CARD.mid")) {
                    track = 4;
                } else if (path.equals("/SE_OPTION.mid")) {
                    track = 5;
                } else if (path.equals("/SE_CHARACTER_SELECT.mid")) {
                    track = 6;
                }
                if (track != -1) {
                    // prefetch before start, looping without end when asked; currentMusic records
                    // the track for stopMusic.
                    players[track].prefetch();
                    players[track].setLoopCount(loop ? -1 : 1);
                    currentMusic = (byte) track;
                    players[track].start();
                }
            } catch (Exception e) {
            }
        }
    }

}
