/*
 * Runs the game's front end as a state machine over m_state: resource loading, splash screens, an
 * animated intro, main, settings and language menus, a level map with a walking marker, text
 * pages, a store product page, result and ending screens, and yes/no dialogs. Until loading is
 * done, onLoadingTick and paintLoading run. After that, onTick applies any state queued by
 * setNextState, syncs music and advances per-state timers, onInput routes keys by state, and
 * onPaint draws by state. fadeToState stores a target that onInput applies once the fade to black
 * ends. Menus are plain short arrays, and the static layout helpers leave the last panel's
 * geometry in the MENU_* fields for the drawing that follows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends BaseView and uses its game, tick, ready and startState fields; tick serves as loading
 * progress from 0 to 100 until ready is set.
 */
final class MenuScreen extends BaseView {
    /**
     * Shown centred on white in state 4; applyNextState drops the reference when state 6 is
     * entered, so state 4 is meant to come before 6.
     */
    public Image m_logo_image;

    /**
     * Painted centred on white in state 5 and cleared together with m_logo_image when state 6 is
     * entered.
     */
    public static Image m_logo;
    /**
     * Loaded at most once, by loadIntroAssets. drawWallpaper draws it, and the intro draws it
     * wherever a track uses id 64.
     */
    private static Image titleImage; // 标题图片
    /**
     * Cleared whenever state 9 paints. In state 22 a non-null value paints only the soft-key
     * labels instead of the full bottom strip.
     */
    public static Image backgroundImage;

    /** 启动画面状态中累计的时间 */
    private int m_splashTime = 0;
    /**
     * Current screen state. It is static because the static layoutPanel reads it. 1 is idle, 2
     * starts a scene, 3 exits, 4 to 7 are splash screens, 8 is a dialog, 9 the main menu, 10
     * settings, 11 languages, 12 and 13 paged text, 14 the level map, 15 the product page, 16
     * opens an address, 17 a store notice, 18 the intro, and 19 to 23 result, ending, completion
     * and extra pages.
     */
    public static int m_state = 0;
    /** 淡出结束后要进入的状态，0 表示无 */
    private int m_stateAfterFade = 0;
    /** 进入状态 2 时要启动的场景 */
    private int m_sceneToStart = 0;
    /**
     * The menu array currently on screen, laid out as described at createMenu. It is rebuilt by
     * buildMainMenu, buildSettingsMenu or buildLevelMenu, and both input and paint code read it.
     */
    private short[] m_menuData;

    /**
     * Identifiers accepted from the MG_PRODUCTS property. A product's position here selects its
     * text and icon ids in the three lookup methods below.
     */
    private static final String[] PRODUCT_NAMES = {"TETRIS","TSIMS2","HPOOTP"};
    /**
     * Parallel per-product arrays, filled by loadStoreConfig in the order the property lists the
     * products. They stay null when no known product is configured, and the store code indexes
     * them by m_selectedProduct.
     */
    private short[] m_productIcons = null;
    private short[] m_productTitles = null;
    private short[] m_productPrices = null;
    /**
     * Addresses read from the MG_BUYURI_ and MG_CATURI_ properties for each product; a null entry
     * marks that button as unavailable.
     */
    private String[] m_buyURLs = null;
    private String[] m_catalogURLs = null;
    /**
     * Mode 1 hides the buy button and sends the catalogue button to the notice page. Mode 2 also
     * requires a catalogue address before that button is offered.
     */
    public byte m_mgImplement = 0;//接入的按钮类型:0:无接入；1:static；2:wap；3:wap static
    /**
     * Static flags recording whether each product's catalogue or buy address was present; indexed
     * by product position.
     */
    public static boolean[] m_catalogAvailable = null;
    public static boolean[] m_buyAvailable = null;
    /**
     * Index of the product shown in state 15; it wraps at both ends in handleProductKey.
     */
    private int m_selectedProduct = 0;
    /**
     * Which product-page button has focus: 0 for catalogue, 1 for buy. State 16 uses it to pick
     * which address to open.
     */
    private int m_focalOption;
    /**
     * Product index whose title was last loaded. A value of -1 forces updateSelectedProduct to
     * reload text, buttons and soft keys.
     */
    private int m_prevIndex = -1;
    /**
     * Whether the catalogue and buy buttons are drawn and selectable for the current product;
     * recomputed whenever the selection changes.
     */
    private boolean m_catalogAvailableFlag = false;
    private boolean m_buyAvailableFlag = false;
    /**
     * Arrow animations for the product page. They are created in the final loading step and ticked
     * on every active tick, whatever the state.
     */
    private Cursor m_cursorLeft = null;
    private Cursor m_cursorRight = null;
    private boolean g_HaveProduct = false;
    /** 进入菜单时是否刚刚完成整个游戏 */
    private boolean m_gameJustFinished = false;
    /**
     * Language labels for the language list; entry i is highlighted when
     * TextRenderer.getLanguage() returns i.
     */
    private TextBuffer[] m_languageNames;

    /**
     * Maps a level index to the frame of animation 423 and the fire point that represent it on the
     * map; level 0 uses node 9 and level 9 uses node 2.
     */
    private static final byte[] LEVEL_NODES = new byte[]{9,8,6,7,5,3,4,0,1,2};

    /**
     * For each level, the level reached by each direction mask in handleBoardKey, in the order
     * 0x2004, 0x10040, 0x4100, 0x8010; -1 means no move. For level 2, {3, -1, 1, -1} sends the
     * first mask to level 3 and the third to level 1, each only once that level is unlocked.
     */
    public static final int[][] m_gotoTable = {{1, 1, -1, -1}, {2, 2, 0, 0}, {3, -1, 1, -1}, {-1, 2, 2, 4}, {3, 3, -1, 5}, {6, 4, 4, -1}, {-1, -1, 5, 7}, {-1, 6, 8, -1}, {7, -1, 9, 7}, {8, 8, -1, -1}};
    /**
     * Row i gives the two levels joined by path i of animation 424, lower level first. A path is
     * drawn once both ends are unlocked; the {999, 999} rows can never pass that byte comparison
     * or match in startMove, so those edges stay hidden.
     */
    public static final int[][] m_pathEnds = {{0, 1}, {1, 2}, {2, 3}, {999, 999}, {6, 7}, {7, 8}, {8, 9}, {999, 999}, {4, 5}, {999, 999}, {3, 4}, {5, 6}};
    /**
     * 小人出发的关卡
     */
    private int m_fromIndex = -1;
    /**
     * 记录运动到的位置
     */
    private int m_moveStep = 0;
    /**
     * 关卡图标上下浮动的计时
     */
    private int m_moveTick = 0;
    /**
     * 运动总位置的个数
     */
    private static int m_movePointCount = 0;
    /**
     * 是否沿路径反向运动
     */
    private static boolean m_moveReverse = false;
    /**
     * 运动的边
     */
    private static int m_moveEdge = -1;
    /**
     * 上限
     */
    private static int m_moveLimit = -1;
    /**
     * 打开关卡地图时是否从上一关走过来
     */
    private static boolean m_moveFromPrevious = false;
    /**
     * Milliseconds left before the next loading step: 64 between steps, then Integer.MAX_VALUE
     * once loading ends, so no further step runs.
     */
    private int m_loadDelay;
    /**
     * Next entry of GameCanvas.imageGroupTable to process. It advances only after the entry's
     * image is acquired, or at once when the entry needs no image.
     */
    private int m_loadIndex;
    /**
     * State queued by setNextState and switched to at the start of the next active tick; -1 when
     * nothing is queued.
     */
    private int m_nextState = -1;
    /**
     * Fade step that was in effect before the intro; restored when state 18 is left.
     */
    int m_savedFadeStep;
    /**
     * Fade step used only while the intro runs.
     */
    final int m_introFadeStep;
    /** 面板的位置和尺寸 */
    public static int m_panelY = 0;
    /**
     * Outputs of layoutPanel, shared by every static painter. MENU_LEFT and MENU_WIDTH give the
     * panel's horizontal extent and MENU_CENTER_X its middle. Each layout call overwrites them, so
     * they describe only the most recent panel.
     */
    public static int MENU_LEFT = 0;
    public static int m_panelHeight = 0;
    public static int MENU_WIDTH = 0;
    public static int MENU_CENTER_X = 0;
    /**
     * Content area below the title bar when a title is drawn; otherwise the whole panel.
     */
    public static int MENU_TOP = 0;
    public static int MENU_HEIGHT = 0;
    /**
     * Top-left position used by paintMenuAt and paintMenuAtSlide. State 9 paints the main menu
     * here after the intro ends or is skipped, both of which copy m_menuStartX and m_menuStartY
     * into it.
     */
    private static int m_menuX;
    private static int m_menuY;

    /**
     * Type passed to the last showDialog call, 1 to 5. applyQueryResult and menuIdForState branch
     * on it, and type 1 skips the wallpaper behind the dialog.
     */
    private int m_dialogTitleId;


    /**
     * Text id drawn as the dialog panel's title. It is static because the static paintDialog reads
     * it.
     */
    private static int m_bodyTextId;

    /**
     * Set by handleChoiceKey when the player answers. showDialog clears it, so an answer from an
     * earlier dialog is never applied to a new one.
     */
    private boolean m_queryResultSet;
    /**
     * 1 for the confirm soft key or confirm keys, 0 for the other soft key.
     */
    private byte m_queryResult;
    /**
     * Track that syncMusic should keep playing; -1 means silence. applyNextState sets 0 for splash
     * and main menu, and 1 for the map, results and ending.
     */
    private int m_musicId;
    /**
     * Track that syncMusic started last, kept so it can be stopped when m_musicId changes.
     */
    private int m_prevPlayingSound;
    /**
     * Intro clock in milliseconds, stored as a short. The intro's time constants all lie below
     * 12000, well within the short range.
     */
    public static short animTime;
    /**
     * Intro motion tracks, four shorts per track, in the format noted in loadIntroAssets.
     * updateIntroScene rewrites their positions and keyframe indices.
     */
    private short[] m_motionData;
    /**
     * One row of keyframes per motion track; row k belongs to the k-th group in m_motionData.
     */
    private short[][] m_frameAnimData;
    /**
     * Blinking overlays for the intro, seven shorts each.
     */
    private short[] m_flashTracks;
    /**
     * Width of intro text 20, cached for the wipe clip.
     */
    private short m_introTextWidth;
    /**
     * Where the main menu rests after the intro: X centres a 130-pixel panel, and Y comes from
     * fire point 0 of animation 64.
     */
    private short m_menuStartX;
    private short m_menuStartY;
    
    /**
     * Scratch pair that receives getFirePoint results during intro setup.
     */
    private int[] tmp;

    /**
     * Sets the intro fade step and the music bookkeeping, then loads the splash images. Any
     * exception during image loading is swallowed, which leaves the image fields as they were.
     */
    public MenuScreen(GameCanvas canvas, int startState) {
        super(canvas, startState);
        m_introFadeStep = 131586;
        m_dialogTitleId = 0;
        m_queryResultSet = false;
        m_musicId = -1;
        m_prevPlayingSound = -1;
        tmp = new int[2];
        
        try {
        	m_logo_image = Image.createImage("/logo_0.png");
            if(MonkeyApp.fullVersion)
            	m_logo = Image.createImage("/logo_1.png");
            else if(MonkeyApp.altChannel)
            	m_logo = Image.createImage("/panda.png");
            else
            	m_logo = Image.createImage("/logo_1_xjoys.png");
            
            m_logo = Image.createImage("/g+Logo.png");
        } catch (Exception e) {

        }
    }

    /**
     * Rewinds tick, which doubles as loading progress, and queues idle state 1. It then records
     * whether tryFinishGame reported the whole game done; progress is saved here only when it did
     * not. Finally it sets a fade step and starts a fade from black.
     */
    public void onEnter() {
        tick = 0;
        GameCanvas gc = game;
        setNextState(1);
        if (gc.tryFinishGame()) {
            m_gameJustFinished = true;
        } else {
            gc.saveData();
            m_gameJustFinished = false;
        }
        gc.setFadeStep(263172);
        gc.startFadeFromBlack();
    }

    /**
     * 建立主菜单，有存档进度时加入"继续"
     */
    private void buildMainMenu() {
        // Room for every combination of the optional entries below: without continue at most seven
        // items are appended, and with it at most eight. menu[0] counts only the items actually
        // appended.
        int itemCount = 7;
        // A non-zero getSelected() means saved progress exists, so continue (22) is offered first.
        // For getSelected() = 3 without the alternate channel, the menu ends with seven items: 22,
        // 23, 188, 25, 26, 24, 15.
        byte hasContinue = (byte) (game.getSelected() > 0 ? 1 : 0);
        if (hasContinue != 0) {
            itemCount++;
        }
        short[] menu = createMenu(itemCount);
        setupMenu(menu, 21);
        if (hasContinue != 0) {
            appendMenuItem(menu, 22);
        }
        appendMenuItem(menu, 23);
        if(MonkeyApp.altChannel)
        	appendMenuItem(menu, 188);
        appendMenuItem(menu, 188);
        appendMenuItem(menu, 25);
        appendMenuItem(menu, 26);
        appendMenuItem(menu, 24);
        appendMenuItem(menu, 15);
        m_menuData = menu;
    }

    /**
     * 建立设置菜单
     */
    private void buildSettingsMenu() {
        // Four slots hold every item. Item 50 appears only once isFinished() is true, so the menu
        // has three or four rows.
        short[] menu = createMenu(4);
        setupMenu(menu, 25);
        // Flagged rows show an on/off value beside the label in paintCheckMenu; the reset item 54
        // is a plain action row.
        appendMenuItemWithFlag(menu, 47, true);
        appendMenuItemWithFlag(menu, 49, true);
        if (game.isFinished()) {
            appendMenuItemWithFlag(menu, 50, true);
        }
        appendMenuItemWithFlag(menu, 54, false);
        m_menuData = menu;
    }

    /**
     * 建立关卡选择菜单，只包含已解锁的关卡
     */
    private void buildLevelMenu() {
        // Lists only reachable levels: getSelected() + 1, capped at the level count. With
        // getSelected() = 4 and ten levels, the menu has five rows, for levels 1 to 5.
        int levelCount = GameScreen.getLevelCount();
        int unlocked = game.getSelected() + 1;
        int count = unlocked <= levelCount ? unlocked : levelCount;
        short[] menu = createMenu(count);
        setupMenu(menu, 14);
        // Row idx shows text 80 + 2 * idx. Indices from 10 up match no case and append nothing.
        for (int idx = 0; idx < count; ++idx) {
            switch (idx) {
                case 0:
                    appendMenuItem(menu, 80);
                    break;
                case 1:
                    appendMenuItem(menu, 82);
                    break;
                case 2:
                    appendMenuItem(menu, 84);
                    break;
                case 3:
                    appendMenuItem(menu, 86);
                    break;
                case 4:
                    appendMenuItem(menu, 88);
                    break;
                case 5:
                    appendMenuItem(menu, 90);
                    break;
                case 6:
                    appendMenuItem(menu, 92);
                    break;
                case 7:
                    appendMenuItem(menu, 94);
                    break;
                case 8:
                    appendMenuItem(menu, 96);
                    break;
                case 9:
                    appendMenuItem(menu, 98);
                    break;
                default:
                    break;
            }
        }
        m_menuData = menu;
        // Restores the level chosen last time. The walk below changes the selection only when
        // arriving from a just-finished level.
        setSelectedIndex(menu, (short) game.getSelectedLevel());
        // The results and completion screens set this flag, so the marker walks from the previous
        // level to the selected one. The flag is then cleared so the walk plays only once; for
        // level 0, startMove ignores the origin of -1.
        if (m_moveFromPrevious) {
            startMove(game.getSelectedLevel(), game.getSelectedLevel() - 1);
        }
        m_moveFromPrevious = false;
    }

    /** 如果接入 MG 的话，根据 MG_PRODUCT 来决定按钮的个数 */
    private void loadStoreConfig() {
        // The MG_Impl application property picks the store mode. A missing value, "off" or an
        // unrecognised value leaves m_mgImplement unchanged, and no product arrays are created.
        String impl = game.getAppProperty("MG_Impl");
        if (impl == null || impl.equals("off")) {
            return;
        }
        if (impl.toLowerCase().equals("static")) {
            m_mgImplement = 1;
        } else if (impl.toLowerCase().equals("wap")) {
            m_mgImplement = 2;
        } else if (impl.toLowerCase().equals("wapstatic")) {
            m_mgImplement = 3;
        } else {
            return;
        }
        // Only names found in PRODUCT_NAMES survive filtering. indexOfGame below therefore never
        // returns -1 here, and every lookup yields a real text or icon id.
        String rawProductList = game.getAppProperty("MG_PRODUCTS");
        String[] productNames = filterKnownGames(rawProductList);
        if (productNames != null && productNames.length > 0) {
            int productCount = productNames.length;
            g_HaveProduct = true;
            m_productTitles = new short[productCount];
            m_productIcons = new short[productCount];
            m_productPrices = new short[productCount];
            m_buyURLs = new String[productCount];
            m_catalogURLs = new String[productCount];
            m_catalogAvailable = new boolean[productCount];
            m_buyAvailable = new boolean[productCount];
            for (int i = 0; i < productNames.length; i++) {
                byte productIndex = indexOfGame(productNames[i]);
                m_productTitles[i] = getDescriptionTextId(productIndex);
                m_productIcons[i] = getLabelIcon(productIndex);
                m_productPrices[i] = getPriceTextId(productIndex);
                m_buyURLs[i] = game.getAppProperty("MG_BUYURI_"
                        + productNames[i]);
                m_catalogURLs[i] = game.getAppProperty("MG_CATURI_"
                        + productNames[i]);
                // A button's availability is simply whether its property exists.
                m_buyAvailable[i] = m_buyURLs[i] != null;
                m_catalogAvailable[i] = m_catalogURLs[i] != null;
            }
        }
    }

    /** 拆分逗号分隔的列表，只保留已知的游戏名 */
    private String[] filterKnownGames(String list) {
        // Returns null for a null or empty list. Otherwise items are split on commas, trimmed, and
        // kept only on an exact, case-sensitive match, with input order and duplicates preserved.
        if (list != null && !list.equals("")) {
            Vector names = new Vector();
            do {
                String item;
                // Each pass takes the text before the first comma. A trailing comma leaves an
                // empty remainder that runs one more pass with an empty item, and that item
                // matches nothing.
                if (list.indexOf(',') != -1) {
                    item = list.substring(0, list.indexOf(','));
                    list = list.substring(list.indexOf(',') + 1);
                } else {
                    item = list;
                    list = null;
                }
                String name = item.trim();
                // Scans the known names backwards and stops at the first match, so each occurrence
                // in the list is added once.
                for (int i = PRODUCT_NAMES.length - 1; i != -1; i--) {
                    if (PRODUCT_NAMES[i].equals(name)) {
                        names.addElement(name);
                        break;
                    }
                }
            } while (list != null);
            String[] result = new String[names.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) names.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * Linear, case-sensitive search that returns the position in PRODUCT_NAMES, or -1 when the
     * name is absent.
     */
    public byte indexOfGame(String name) {
        for (byte i = (byte) (PRODUCT_NAMES.length - 1); i >= 0; i--) {
            if (name.equals(PRODUCT_NAMES[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions 0, 1 and 2 map to description texts 161, 162 and 163; any other value gives -1.
     * The two lookups below follow the same pattern for prices and icons.
     */
    public short getDescriptionTextId(byte product) {
        switch (product) {
            case 0:
                return 161;
            case 1:
                return 162;
            case 2:
                return 163;
            default:
                return -1;
        }
    }

    public short getPriceTextId(byte product) {
        switch (product) {
            case 0:
                return 164;
            case 1:
                return 165;
            case 2:
                return 166;
            default:
                return -1;
        }
    }

    private short getLabelIcon(byte product) {
        switch (product) {
            case 0:
                return 93;
            case 1:
                return 94;
            case 2:
                return 92;
            default:
                return -1;
        }
    }

    /**
     * 绘制产品详情页：图标、说明、目录和购买按钮以及左右箭头
     */
    private void paintProductDetail(Graphics g) {
        GameCanvas gc = game;
        int centerX = gc.getWidth() >> 1;
        AnimationResource cache = gc.getCache();
        // Fixed margins, a filled body and title 27. This call sets the MENU_* fields that the
        // rest of the method reads.
        layoutPanel(g, 27, 90, 26, 25, 26, true);
        short icon = m_productIcons[m_selectedProduct];
        int iconY = MENU_TOP + 5;
        int iconHeight = cache.getFrameHeight(icon, 0);
        cache.drawAnimation(g, icon, 0, centerX, iconY);
        int textY = MENU_TOP + 5 + iconHeight + 1;
        // The description area is at least three 11-pixel lines tall, so the buttons keep their
        // position under short texts; a five-line text grows it to 55 pixels.
        int textHeight = (gc.getTextLineCount() < 3 ? 3 : gc.getTextLineCount()) * 11;
        gc.drawStringRange(g, 11, centerX, textY + (textHeight >> 1), 3);
        int buttonWidth = MENU_WIDTH - 40;
        int catalogY = textY + textHeight + 2;
        // Both buttons are 16 pixels tall with 2 pixels between them, span MENU_WIDTH - 40, and
        // are centred.
        int buyY = catalogY + 16 + 2;
        int buttonX = centerX - (buttonWidth >> 1);
        // The focused button gets the framed style and the other a plain fill: with focus 0 the
        // catalogue box is framed and the buy box is plain.
        if (m_catalogAvailableFlag) {
            if (m_focalOption == 0) {
                paintFramedBox(g, buttonX, catalogY, buttonWidth, 16);
            } else {
                cache.applyPaletteColor(g, 7);
                g.fillRect(buttonX, catalogY, buttonWidth, 16);
            }
        }
        if (m_buyAvailableFlag) {
            if (m_focalOption == 0) {
                cache.applyPaletteColor(g, 7);
                g.fillRect(buttonX, buyY, buttonWidth, 16);
            } else {
                paintFramedBox(g, buttonX, buyY, buttonWidth, 16);
            }
        }
        short price = m_productPrices[m_selectedProduct];
        int labelWidth = gc.getStringWidth(19);
        int priceWidth = gc.getStringWidth(price);
        // Label 19 and the price form one group, centred on screen with 5 pixels between them. A
        // 40-pixel label and a 20-pixel price make a 65-pixel group that starts 32 pixels left of
        // centre.
        int labelX = centerX - (labelWidth + 5 + priceWidth >> 1);
        int labelY = catalogY + 8;
        // The price line sits on the catalogue button and is drawn only when that button is.
        if (m_catalogAvailableFlag) {
            gc.drawTextById(g, 19, labelX, labelY, 6);
            gc.drawTextById(g, price, labelX + 5 + labelWidth, labelY, 6);
        }
        if (m_buyAvailableFlag) {
            gc.drawTextById(g, 167, centerX, buyY + 8, 3);
        }
        int arrowY = MENU_TOP + MENU_HEIGHT + 1;
        // Arrows appear only when there is more than one product. While a Cursor animation plays,
        // it replaces the static arrow frame (389 on the left, 391 on the right).
        if (m_productIcons.length > 1) {
            int arrowWidth = cache.getFrameWidth(389, 0);
            int leftX = MENU_LEFT + arrowWidth;
            int rightX = MENU_LEFT + MENU_WIDTH - arrowWidth;
            if (m_cursorLeft.isPlaying()) {
                m_cursorLeft.draw(g, leftX, arrowY);
            } else {
                cache.drawAnimation(g, 389, 0, leftX, arrowY);
            }
            if (m_cursorRight.isPlaying()) {
                m_cursorRight.draw(g, rightX, arrowY);
            } else {
                cache.drawAnimation(g, 391, 0, rightX, arrowY);
            }
        }
    }

    /**
     * Draws an unfilled panel and the text loaded by applyNextState for states 16 and 17, centred
     * vertically.
     */
    private void paintStoreNotice(Graphics g) {

        layoutPanel(g, 27, 90, 26, 25, 26, false);

        game.drawStringRange(g, 12, MENU_CENTER_X,
                MENU_TOP + (MENU_HEIGHT >> 1), 3);
    }

    /**
     * 画一个带边框的按钮
     */
    private void paintFramedBox(Graphics g, int x, int y, int width,
                                    int height) {
        // Draws a fill, an outer border, an inner dark border and a two-line highlight along the
        // top and left, each inset one pixel further. drawRect spans width + 1 pixels, which is
        // why the sizes are width - 1 and width - 3.
        AnimationResource cache = game.getCache();
        cache.applyPaletteColor(g, 7);
        g.fillRect(x, y, width, height);

        cache.applyPaletteColor(g, 12);
        g.drawRect(x, y, width - 1, height - 1);
        cache.applyPaletteColor(g, 0);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        cache.applyPaletteColor(g, 8);
        g.drawLine(x + 2, y + 2, x - 2 + width - 1, y + 2);
        g.drawLine(x + 2, y + 2, x + 2, y - 2 + height - 1);
    }

    /**
     * 选中的产品变化时，更新产品名称和按钮状态
     */
    private void updateSelectedProduct(int elapsed) {
        // Called on every tick in state 15, but does work only when the selection has changed
        // since the last call.
        if (m_prevIndex != m_selectedProduct) {
            // Loads the product title into the shared text buffer, wrapped to the screen width
            // minus 54; paintProductDetail draws those lines.
            game.loadString(m_productTitles[m_selectedProduct], game.getWidth() - 54);
            m_prevIndex = m_selectedProduct;
            m_catalogAvailableFlag = true;
            // The catalogue button is available by default; only mode 2 requires a catalogue
            // address.
            if (m_mgImplement == 2) {
                if (!m_catalogAvailable[m_selectedProduct]) {
                    m_catalogAvailableFlag = false;
                }
            }
            m_buyAvailableFlag = false;
            // Buy is offered only when an address exists and the mode is not 1.
            if (m_mgImplement != 1 && m_buyAvailable[m_selectedProduct]) {
                m_buyAvailableFlag = true;
            }
            // Focus starts on the catalogue button unless that button is unavailable.
            m_focalOption = 0;
            if (!m_catalogAvailableFlag) {
                m_focalOption = 1;
            }
            // The select soft key is enabled only if at least one button can be used.
            int selectKey = 0;
            if (m_catalogAvailableFlag || m_buyAvailableFlag) {
                selectKey = 1 | 4;
            }
            game.setSoftKeys(1 | 2, selectKey);
        }
    }

    /**
     * The back soft keys (6 or 3) return to the main menu. Otherwise, confirm input acts on the
     * focused button, and the direction masks change the product or the focus.
     */
    private void handleProductKey(int keys, int softKey) {
        if (softKey != 6 && softKey != 3) {
            if (softKey != 5 && (keys & 0x1020) == 0) {
                if ((keys & 0x8010) != 0) {
                    game.clearKeys(0x8010);
                    // Stepping before the first product wraps to the last: with three products, 0
                    // becomes 2. The left arrow animation 390 plays as feedback.
                    m_selectedProduct--;
                    if (m_selectedProduct < 0) {
                        m_selectedProduct = m_productTitles.length - 1;
                    }
                    m_cursorLeft.select(390, true, false);
                } else if ((keys & 0x10040) != 0) {
                    game.clearKeys(0x10040);
                    m_selectedProduct++;
                    if (m_selectedProduct == m_productTitles.length) {
                        m_selectedProduct = 0;
                    }
                    m_cursorRight.select(392, true, false);
                } else if ((keys & 0x2004) != 0) {
                    game.clearKeys(0x2004);
                    // Focus moves only onto a button that exists, so a missing button can never be
                    // selected.
                    if (m_catalogAvailableFlag) {
                        m_focalOption = 0;
                    }
                } else if ((keys & 0x4100) != 0) {
                    game.clearKeys(0x4100);
                    if (m_buyAvailableFlag) {
                        m_focalOption = 1;
                    }
                }
            } else {
                game.clearKeys(0x1020);
                // Catalogue: when an address exists and the mode is not 1, dialog 4 asks for
                // confirmation before leaving; otherwise the notice page, state 17, is shown.
                if (m_focalOption == 0) {
                    if (m_mgImplement != 1 && m_catalogAvailable[m_selectedProduct]) {
                        showDialog(4);
                    } else {
                        setNextState(17);
                    }
                } else if (m_focalOption == 1 && m_buyAvailable[m_selectedProduct]) {
                    showDialog(4);
                }
            }
        } else {
            game.clearAuxKey();
            setNextState(9);
        }
    }

    /**
     * Releases every loaded sound while the app is paused.
     */
    public void onPause() {
        game.getSoundPlayer().unloadAll();
    }

    public void onExit() {
        game.unloadImages(2);
    }

    /**
     * 负责建立一个黑色的背景
     */
    private void paintBackground(Graphics graphics) {
        game.getCache().applyPaletteColor(graphics, 0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
    }

    /**
     * 绘制菜单页面
     */
    public void onPaint(Graphics g) {

        // Until loading finishes, only the progress screen is drawn.
        if (!isActive()) {
            paintLoading(g);
            return;
        }
        System.out.println("m_state=="+m_state);
        GameCanvas gc = game;

        // Each state paints its whole frame. Most menu-like states layer a black fill, the
        // wallpaper, their content and finally the bottom strip with the soft-key labels.
        switch (m_state) {
            case 4:
                // The splash screens reset the clip first, because earlier drawing may have
                // narrowed it.
                g.setClip(0, 0, game.getWidth(), game.getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                g.drawImage(m_logo_image,
                        (game.getWidth() - m_logo_image.getWidth()) / 2,
                        (game.getHeight() - m_logo_image.getHeight()) / 2, 0);
                break;
            case 5:
                g.setClip(0, 0, game.getWidth(), game.getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                g.drawImage(m_logo,
                        (game.getWidth() - m_logo.getWidth()) / 2,
                        (game.getHeight() - m_logo.getHeight()) / 2, 0);
                break;
            case 6:
                // States 6 and 7 fill with palette colour 6 and centre animations 57 and 56. The
                // images acquired in the second and third loading stages are released when these
                // states are left.
                AnimationResource a8 = gc.getCache();
                a8.applyPaletteColor(g, 6);
                g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
                a8.drawAnimation(g, 57, 0, gc.getCenterX(), gc.getCenterY());
                break;
            case 7:
                AnimationResource a9 = gc.getCache();
                a9.applyPaletteColor(g, 6);
                g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
                a9.drawAnimation(g, 56, 0, gc.getCenterX(), gc.getCenterY());
                break;
            case 8:
                // The selected item is 15 either for the exit entry itself or after goBack writes
                // 15 into the selected slot. In that case a plain centred prompt replaces the
                // dialog panel.
                if (getSelectedCommand(m_menuData) == 15) {
                    paintBackground(g);
                    TextRenderer.drawLine("确认退出？", game.getWidth() / 2,
                            game.getHeight() / 2,
                            1 | 2);
                    paintSoftKeyLabels(g);
                    break;
                }

                paintBackground(g);
                // Dialog type 1 is drawn over the black fill alone, without the wallpaper.
                if (m_dialogTitleId != 1) {
                    drawWallpaper(g, true);
                }
                paintDialog(g);
                paintScrollBackground(g);
                break;
            case 9:
                // State 9 drops backgroundImage; after that, state 22 paints the full bottom
                // strip.
                if (backgroundImage != null) {
                    backgroundImage = null;
                }
                paintBackground(g);
                drawWallpaper(g, true);
                // The main menu is drawn at the stored position rather than centred, matching
                // where the intro slid it in.
                paintMenuAt(g, m_menuData, m_menuX, m_menuY,
                        false);
                paintScrollBackground(g);
                break;
            case 10:
                paintBackground(g);
                drawWallpaper(g, true);
                // Settings use the on/off layout, centred on screen.
                paintCheckMenu(g, m_menuData, false);
                paintScrollBackground(g);
                break;
            case 11:
                paintLanguageMenu(g);
                break;
            case 12:
                paintBackground(g);
                drawWallpaper(g, false);
                gc.drawTextPages(g, 26);
                paintScrollBackground(g);
                break;
            case 13:
                paintBackground(g);
                drawWallpaper(g, false);
                gc.drawTextPages(g, 24);
                paintScrollBackground(g);
                break;
            case 14:
                paintBackground(g);
                // The level map paints its own backdrop, so no wallpaper is drawn.
                paintBoard(g, 14);
                paintScrollBackground(g);
                break;
            case 15:
                paintBackground(g);
                drawWallpaper(g, false);
                paintProductDetail(g);
                paintScrollBackground(g);
                break;
            case 17:
                paintBackground(g);
                drawWallpaper(g, false);
                paintStoreNotice(g);
                paintScrollBackground(g);
                break;
            case 18:
                // The intro draws everything itself, including the menu and the soft-key labels.
                paintIntroScene(g);
                break;
            case 19:
                paintBackground(g);
                drawWallpaper(g, false);
                paintResults(g);
                paintScrollBackground(g);
                break;
            case 20:
                paintBackground(g);
                drawWallpaper(g, false);
                paintEnding(g);
                paintScrollBackground(g);
                break;
            case 21:
                paintBackground(g);
                drawWallpaper(g, false);
                paintCompleteMessage(g);
                paintScrollBackground(g);
                break;
            case 22:
                paintBackground(g);
                drawWallpaper(g, false);
                gc.drawTextPages(g, 188);
                // With backgroundImage set, only the soft-key labels are drawn. Otherwise the full
                // bottom strip is drawn, and it includes those labels.
                if (backgroundImage != null) {
                    paintSoftKeyLabels(g);
                    break;
                }
                paintScrollBackground(g);
                break;
            case 23:
                paintBackground(g);
                drawWallpaper(g, false);
                gc.drawTextPages(g, 15);
                paintSoftKeyLabels(g);
                break;
            default:
                break;
        }

    }

    /** 资源加载中的画面 */
    private void paintLoading(Graphics gfx) {
        // Draws a black screen with text 9 centred and a progress bar driven by tick, which
        // onLoadingTick moves from 0 to 100.
        GameCanvas canvas = game;
        AnimationResource resources = canvas.getCache();
        resources.applyPaletteColor(gfx, 0);
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawTextById(gfx, 9, canvas.getCenterX(), canvas.getCenterY(), 1);
        canvas.drawProgress(gfx, tick);
    }

    private void paintLanguageMenu(Graphics g) {
        GameCanvas ct = game;


        paintBackground(g);
        drawWallpaper(g, true);
        TextBuffer[] textBuffers = m_languageNames;
        int textBufferLength = textBuffers.length;
        int maxTextSize = 0;
        for (int i = textBufferLength - 1; i >= 0; i--) {
            int textSize = TextRenderer.textWidth(textBuffers[i]);
            if (textSize > maxTextSize) {
                maxTextSize = textSize;
            }
        }
        // The panel is 60 pixels wider than the longest name, but never narrower than 130: a
        // 50-pixel name gives 110, which is raised to 130.
        maxTextSize += 60;
        int panelWidth = maxTextSize < 130 ? 130 : maxTextSize;


        // Five pixels of padding above and below, plus 18 pixels per language.
        int panelHeight = 10 + 18 * textBufferLength;


        layoutCenteredPanel(g, 51, panelHeight, panelWidth, false);


        int barX = MENU_LEFT + 18;
        int itemWidth = MENU_WIDTH - 36;
        int textY = MENU_TOP + 5;
        int centerX = MENU_CENTER_X;
        int textAnchor = 3;
        int language = TextRenderer.getLanguage();

        for (int i = 0; i < textBufferLength; i++) {
            // The highlighted row is the active language, not a separate cursor. A progress of 500
            // draws the bar at full height.
            if (language == i) {
                drawSelectionBar(g, barX, textY, itemWidth, 500);
            }
            ct.drawText(g, textBuffers[i], centerX, textY + 18 / 2, textAnchor);
            textY += 18;
        }
        int selectState = -1;
        // The HUD gets selection state 4 only while state 11 is current.
        if (m_state == 11) {
            selectState = 4;
        }
        ct.drawHud(g, selectState, 3);
    }

    /** 关卡节点 7 在该设置开启时不能直接进入 */
    private boolean isNodeSkipped(int node) {
        return node == 7 && game.isHiddenCharacter();
    }

    /**
     * 关卡地图：节点、路径、当前标记以及顶部的关卡名称栏
     */
    private void paintBoard(Graphics g, int state) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int height = game.getHeight();
        int centerX = width >> 1;
        int centerY = height >> 1;
        g.setColor(0);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        short selected = getSelectedIndex(m_menuData);
        // The selected index is clamped to the last map node, so a longer level list still maps to
        // a valid node.
        int level = selected >= LEVEL_NODES.length ? LEVEL_NODES.length - 1 : selected;
        int frameCount = cache.getFrameCount(423);
        for (int frame = 0; frame < frameCount; frame++) {
            int y = centerY;
            // Only the current level's tile is offset vertically, by a sine of m_moveTick; this
            // produces the bobbing motion.
            if (frame == LEVEL_NODES[level]) {
                // 当前关卡的图块上下浮动
                y += FixedMath.mul(131072, FixedMath.sin(m_moveTick << 9)) >> 16;
            }
            cache.drawAnimation(g, 423, frame, centerX, y);
        }
        int markerId;
        // The marker art depends on the level's player type: -2 uses 421, -1 uses 420, and
        // anything else 422. With the hidden character on, the forced -5 always gives 422.
        switch (game.isHiddenCharacter() ? -5 : GameScreen.getLevelPlayerType(level)) {
            case -2:
                markerId = 421;
                break;
            case -1:
                markerId = 420;
                break;
            default:
                markerId = 422;
                break;
        }
        byte node = LEVEL_NODES[level];
        int[] point = new int[2];
        cache.getFirePoint(point, 423, node, 0);
        int markerX = centerX + point[0];
        int markerY = centerY + point[1];
        // Levels up to getSelected() inclusive are drawn. A level for which isNodeSkipped returns
        // true uses art 419 instead of 418.
        byte unlocked = game.getSelected();
        for (int i = 0; i < LEVEL_NODES.length; i++) {
            if (unlocked >= i) {
                cache.getFirePoint(point, 423, LEVEL_NODES[i], 0);
                cache.drawAnimation(g, isNodeSkipped(i) ? 419 : 418, 0, centerX + point[0], centerY + point[1]);
            }
        }
        // An edge is drawn only when both of its end levels are unlocked.
        for (int i = 0; i < m_pathEnds.length; i++) {
            if (unlocked >= m_pathEnds[i][0] && unlocked >= m_pathEnds[i][1]) {
                paintPath(g, i);
            }
        }
        // While a walk is in progress, the marker is interpolated along the edge; otherwise it
        // sits on the selected node's fire point.
        if (m_fromIndex >= 0 && m_fromIndex != level && m_moveStep < m_moveLimit) {
            paintMovingPiece(g, markerId);
        } else {
            cache.drawAnimation(g, markerId, 0, markerX, markerY);
        }
        // The top bar holds a 23-pixel strip with the level number and, below it, an 18-pixel
        // strip with the level's name. Both are inset 15 pixels from each side.
        int barWidth = width - 30;
        int barX = centerX - (barWidth >> 1);
        cache.applyPaletteColor(g, 9);
        g.fillRect(barX, 5, barWidth, 23);
        cache.applyPaletteColor(g, 14);
        g.drawRect(barX, 5, barWidth - 1, 22);
        cache.applyPaletteColor(g, 27);
        g.fillRect(barX, 29, barWidth, 18);
        cache.applyPaletteColor(g, 28);
        g.drawLine(barX, 29, barX + barWidth - 1, 29);
        cache.applyPaletteColor(g, 14);
        g.drawRect(barX, 27, barWidth - 1, 19);
        short command = getSelectedCommand(m_menuData);
        GameCanvas canvas = game;
        // The title is text 79 followed by the one-based level number, so index 0 shows as 1.
        TextBuffer title = TextRenderer.getText(79, GameCanvas.tempText).appendText(String.valueOf(level + 1));
        canvas.drawText(g, title, barX + 5, 18, 6);
        canvas.drawTextById(g, command, barX + (barWidth >> 1), 40, 3);
        // The best-score row and its icon appear only when buildBestScoreText returns text for
        // this level.
        TextBuffer text = canvas.buildBestScoreText(level);
        if (text != null) {
            int iconX = barX + (cache.getFrameWidth(51, 0) >> 1);
            int textX = iconX + 10;
            cache.drawAnimation(g, 51, 0, iconX, 51);
            TextRenderer.drawText(text, textX, 51, 20);
        }
    }

    /** 开始沿路径从 from 关移动到 target 关 */
    private void startMove(int target, int from) {
        // A negative origin leaves nothing to walk from, so the method returns without touching
        // the selection or the walk state.
        if (from < 0) {
            return;
        }
        AnimationResource cache = game.getCache();
        m_fromIndex = from;
        // The selection jumps to the target at once. The walk is only visual, and input waits for
        // it through m_moveLimit.
        setSelectedIndex(m_menuData, (short) target);
        m_moveStep = 0;
        m_moveEdge = -1;
        // Walking to a lower level reads the edge's points backwards; m_pathEnds lists each edge's
        // lower level first.
        m_moveReverse = target < m_fromIndex;
        // Finds the edge joining the two levels in either order; m_moveEdge stays -1 if no edge
        // joins them.
        for (int i = 0; i < m_pathEnds.length; i++) {
            if (m_pathEnds[i][0] == target && m_pathEnds[i][1] == m_fromIndex
                    || m_pathEnds[i][1] == target && m_pathEnds[i][0] == m_fromIndex) {
                m_moveEdge = i;
                break;
            }
        }
        m_movePointCount = cache.countFirePoints(424, m_moveEdge);
        // Each segment between consecutive points takes 100 units of m_moveStep, which onTick
        // advances by the elapsed milliseconds. An edge with five points gives a limit of 400.
        m_moveLimit = (m_movePointCount - 1) * 100;
        m_moveTick = 0;
    }

    /** 在路径上两个点之间插值画出移动中的标记 */
    private void paintMovingPiece(Graphics g, int markerId) {
        AnimationResource cache = game.getCache();
        int centerX = game.getWidth() >> 1;
        int centerY = game.getHeight() >> 1;
        int[] from = new int[2];
        int[] to = new int[2];
        // m_moveStep splits into a segment index (step / 100) and the progress within it (step %
        // 100). At step 250 walking forwards, the marker is halfway from point 2 to point 3.
        int progress = m_moveStep % 100;
        int fromPoint;
        int toPoint;
        if (!m_moveReverse) {
            fromPoint = m_moveStep / 100;
            toPoint = fromPoint + 1;
        } else {
            // Backwards, the same step counts from the far end: with five points, step 250 goes
            // from point 2 to point 1.
            fromPoint = m_movePointCount - m_moveStep / 100 - 1;
            toPoint = fromPoint - 1;
        }
        // ratio is the progress as a FixedMath fraction. The position is from minus ratio times
        // (from - to), shifted by the screen centre like the other fire points.
        int ratio = FixedMath.div(progress, 100);
        cache.getFirePoint(from, 424, m_moveEdge, fromPoint);
        int fromX = from[0];
        int fromY = from[1];
        cache.getFirePoint(to, 424, m_moveEdge, toPoint);
        int toX = to[0];
        int toY = to[1];
        cache.drawAnimation(g, markerId, 0, fromX - FixedMath.mul(ratio, fromX - toX) + centerX,
                fromY - FixedMath.mul(ratio, fromY - toY) + centerY);
    }

    /**
     * Draws a dot on every interior point of the edge; the first and last points are skipped.
     */
    private void paintPath(Graphics g, int edge) {
        AnimationResource cache = game.getCache();
        int centerX = game.getWidth() >> 1;
        int centerY = game.getHeight() >> 1;
        int pointCount = cache.countFirePoints(424, edge);
        int[] point = new int[2];
        for (int i = 1; i < pointCount - 1; i++) {
            cache.getFirePoint(point, 424, edge, i);
            cache.drawAnimation(g, 419, 0, point[0] + centerX, point[1] + centerY);
        }
    }

    private void paintResults(Graphics gfx) {
        GameCanvas ct = game;
        // Result map 53 adds two extra score rows.
        boolean displayScore = (ct.getResultMapId() == 53);
        int labelCount = 2;
        int lineSpacing = TextRenderer.getFontHeight() + 2;
        int scoreBlockHeight = displayScore ? lineSpacing * labelCount : 0;
        // This value is passed as the bottom margin, so showing the extra rows makes the panel
        // taller. With a 10-pixel font the rows need 24 pixels, and the margin drops from 60 to
        // 36.
        int panelHeight = 60 - scoreBlockHeight;

        layoutPanel(gfx, 72, 114, 20, panelHeight,
                20, true);
        final int paddingX = 5;
        int labelX = MENU_LEFT + paddingX;
        int valueX = MENU_LEFT + MENU_WIDTH - paddingX;
        int rowTop = MENU_TOP + 2;
        // The rows are time, best score and total score, with an extra 5-pixel gap after the
        // second row.
        short[] rowLabels = {73, 75, 76};
        final int spacing = 5;
        for (int i = 0; i < rowLabels.length; i++) {
            ct.drawTextById(gfx, rowLabels[i], labelX, rowTop, 20);
            TextBuffer value;
            if (i == 0) {
                value = ct.getTimeText();
            } else if (i == 1) {
                value = ct.getBestScoreText();
            } else {
                value = ct.getTotalScoreText();
            }
            // Values are placed at the right padding edge, and labels at the left one.
            TextRenderer.drawText(value, valueX, rowTop, 24);
            if (i == 1) {
                rowTop += lineSpacing + spacing;
            } else {
                rowTop += lineSpacing;
            }
        }
        if (displayScore) {
            rowLabels = new short[]{77, 78};
            for (int i = 0; i < rowLabels.length; i++) {
                ct.drawTextById(gfx, rowLabels[i], labelX, rowTop, 20);
                TextBuffer rowText = (i == 0) ? ct.getKitchenScoreText() : ct.getKitchenBestText();
                TextRenderer.drawText(rowText, valueX, rowTop, 24);
                rowTop += lineSpacing;
            }
        }
    }

    /**
     * The ending and completion screens both reuse the dialog layout, with the text loaded when
     * their state was entered (ids 39 and 52).
     */
    private void paintEnding(Graphics gfx) {
        paintDialog(gfx);
    }

    private void paintCompleteMessage(Graphics gfx) {
        paintDialog(gfx);
    }

    public void onInput(int keys, int softKey) {
        if (!isActive()) {
            return;
        }
        GameCanvas gc = game;
        // Completes a fade to black started by fadeToState: the stored target is queued, a fade
        // back in begins, and this input is consumed. This is the only place where
        // m_stateAfterFade takes effect.
        if (!gc.isFading() && gc.isFadeDone() && m_stateAfterFade != 0) {
            setNextState(m_stateAfterFade);
            gc.startFadeFromBlack();
            m_stateAfterFade = 0;
            return;
        }
        // Input is ignored during any fade.
        if (gc.isFading()) {
            return;
        }
        switch (m_state) {
            case 8:
                // The answer is applied in the same call that records it.
                handleChoiceKey(keys, softKey);
                applyQueryResult();
                break;
            case 9:
                handleMenuKey(keys, softKey);
                break;
            case 10:
                handleMenuKey(keys, softKey);
                break;
            case 12:
            case 13:
                handleMessageKey(keys, softKey);
                break;
            case 14:
                handleBoardKey(keys, softKey);
                break;
            case 15:
                handleProductKey(keys, softKey);
                break;
            case 17:
                // Only the back soft keys leave the notice page, returning to the product page.
                if (softKey != 6 && softKey != 3) {
                    break;
                }
                game.clearAuxKey();
                setNextState(15);
                break;
            case 18:
                handleIntroInput(keys, softKey);
                break;
            case 19:
                handleStatsKey(keys, softKey);
                break;
            case 20:
                handleEndingKey(keys, softKey);
                break;
            case 21:
                handleCompleteKey(keys, softKey);
                break;
            case 22:
                // Pending keys are cleared before the soft keys are checked, so a held confirm key
                // has no effect on these pages.
                gc.clearAuxKey();
                gc.clearKeys(0x1020);
                if (softKey == 3) {
                    setNextState(9);
                    break;
                }
                // Soft key 4 opens a fixed web address chosen by MonkeyApp.altChannel.
                if (softKey == 4) {
                    if (MonkeyApp.altChannel) {
                        game.openUrl("http://wap.games.example");
                        break;
                    }
                    game.openUrl("http://go.carrier.example/gcomm1/portal/spchannel.do?url=http://games.carrier.example/wap/s.do?j=3channel");
                }
                break;
            case 23:
                gc.clearAuxKey();
                gc.clearKeys(0x1020);
                // On the exit page, soft key 6 quits the application.
                if (softKey == 6) {
                    game.exitApp();
                    break;
                }
                if (softKey == 4) {
                    if (MonkeyApp.altChannel) {
                        game.openUrl("http://wap.games.example");
                        break;
                    }
                    game.openUrl("http://go.carrier.example/gcomm1/portal/spchannel.do?url=http://games.carrier.example/wap/s.do?j=3channel");
                }
                break;
            default:
                break;
        }
    }

    private void handleMenuKey(int keys, int softKey) {
        GameCanvas gc = game;
        // Back does not return from this method: goBack may queue a new state, and the key checks
        // below still run in the same call.
        if (softKey == 6 || softKey == 3) {
            gc.clearAuxKey();
            goBack();
        }
        // Anything other than soft key 5 or the confirm mask only moves the selection, wrapping at
        // both ends.
        if (softKey != 5 && (keys & 0x1020) == 0) {
            if ((keys & 0x2004) != 0) {
                gc.clearKeys(0x2004);
                selectPrevious(m_menuData);
            } else if ((keys & 0x4100) != 0) {
                gc.clearKeys(0x4100);
                selectNext(m_menuData);
            }
        } else {
            // Both key stores are cleared before acting, so the next state does not see the same
            // confirm again.
            gc.clearAuxKey();
            gc.clearKeys(0x1020);
            onMenuSelect(getSelectedCommand(m_menuData));
        }
    }

    private void handleBoardKey(int keys, int softKey) {
        // Back returns to the main menu and stores the highlighted level, so reopening the map
        // starts there.
        if (softKey == 3) {
            game.clearAuxKey();
            setNextState(9);
            m_fromIndex = -1;
            game.setSelectedLevel(getSelectedIndex(m_menuData));
        }
        // No other input is accepted until the current walk reaches its end.
        if (m_moveStep < m_moveLimit) {
            return;
        }
        byte unlocked = game.getSelected();
        short level = getSelectedIndex(m_menuData);
        // Confirm starts scene 2 for the selected level, unless that node is skipped.
        if ((softKey == 5 || (keys & 0x1020) != 0) && !isNodeSkipped(level)) {
            game.setSelectedLevel(getSelectedIndex(m_menuData));
            m_sceneToStart = 2;
            setNextState(2);
        }
        // Each direction follows m_gotoTable only to a level no higher than getSelected(). From
        // level 3, with {-1, 2, 2, 4}, the second and third masks walk to level 2, and the fourth
        // walks to level 4 if it is unlocked.
        if ((keys & 0x2004) != 0 && m_gotoTable[level][0] >= 0 && m_gotoTable[level][0] <= unlocked) {
            game.clearKeys(0x2004);
            startMove(m_gotoTable[level][0], level);
        }
        if ((keys & 0x10040) != 0 && m_gotoTable[level][1] >= 0 && m_gotoTable[level][1] <= unlocked) {
            game.clearKeys(0x10040);
            startMove(m_gotoTable[level][1], level);
        }
        if ((keys & 0x4100) != 0 && m_gotoTable[level][2] >= 0 && m_gotoTable[level][2] <= unlocked) {
            game.clearKeys(0x4100);
            startMove(m_gotoTable[level][2], level);
        }
        if ((keys & 0x8010) != 0 && m_gotoTable[level][3] >= 0 && m_gotoTable[level][3] <= unlocked) {
            game.clearKeys(0x8010);
            startMove(m_gotoTable[level][3], level);
        }
    }

    private void handleStatsKey(int keys, int softKey) {
        if (softKey == 4 || (keys & 0x1020) != 0) {
            game.clearAuxKey();
            game.clearAllKeys();
            // The order matters. A fresh completion of the final level goes to state 20 first.
            // Otherwise a finished game goes to state 21 and the last level returns to the menu.
            // Missing activation with billing on shows the purchase screen. Only then does the map
            // open with the walk from the previous level.
            if (game.isSelectionChanged() && game.getSelected() == GameScreen.getLevelCount()) {
                game.clearSelectionChanged();
                setNextState(20);
            } else if (m_gameJustFinished) {
                setNextState(21);
            } else if (game.isLastLevel()) {
                setNextState(9);
            } else if (!game.purchase.status.isActivated() && MonkeyApp.billingEnabled) {
                game.purchase.showPurchase();
                setNextState(9);
            } else {
                setNextState(14);
                m_moveFromPrevious = true;
            }
        }
    }

    /**
     * Confirm leaves the ending text for the completion message if the game was just finished;
     * otherwise it goes to the main menu.
     */
    private void handleEndingKey(int keys, int softKey) {
        if (softKey == 4 || (keys & 0x1020) != 0) {
            game.clearAuxKey();
            game.clearAllKeys();
            if (m_gameJustFinished) {
                setNextState(21);
            } else {
                setNextState(9);
            }
        }
    }

    /**
     * From the completion message, the last level leads to the main menu and any other level to
     * the map with the walk animation.
     */
    private void handleCompleteKey(int keys, int softKey) {
        if (softKey == 4 || (keys & 0x1020) != 0) {
            game.clearAuxKey();
            game.clearAllKeys();
            if (game.isLastLevel()) {
                setNextState(9);
            } else {
                setNextState(14);
                m_moveFromPrevious = true;
            }
        }
    }

    private void goBack() {
        // Back from the main menu or the intro asks to quit; settings return to the main menu, and
        // the language list returns to settings. The overwritten menu entry does not persist,
        // because returning to state 9 from the dialog rebuilds the menu.
        switch (m_state) {
            case 9:
            case 18:
                // 把当前项换成"退出"，确认框据此显示退出提示
                m_menuData[4 + m_menuData[3]] = 15;
                showDialog(3);
                break;
            case 10:
                setNextState(9);
                break;
            case 11:
                setNextState(10);
                break;
            default:
                break;
        }
    }

    /**
     * The intro uses the main menu handler, because once its clock passes 6400 the intro behaves
     * as the main menu.
     */
    private void onMenuSelect(int command) {
        switch (m_state) {
            case 9:
            case 18:
                onMainMenuSelect(command);
                break;
            case 10:
                onSettingsSelect(command);
                break;
            default:
                break;
        }
    }

    private void onMainMenuSelect(int command) {
        switch (command) {
            case 15:
                showDialog(3);
                break;
            case 22:
                // Continue is gated on activation when billing is enabled; otherwise it opens the
                // map.
                if (!game.purchase.status.isActivated() && MonkeyApp.billingEnabled) {
                    game.purchase.showPurchase();
                    break;
                }
                setNextState(14);
                break;
            case 23:
                // New game: with no progress it is gated on activation, like continue. With
                // progress it first asks, through dialog 5, whether to reset.
                if (!game.purchase.status.isActivated() && game.getSelected() == 0 && MonkeyApp.billingEnabled) {
                    game.purchase.showPurchase();
                    break;
                }
                if (game.getSelected() > 0) {
                    showDialog(5);
                    break;
                }
                setNextState(14);
                break;
            case 24:
                setNextState(13);
                break;
            case 25:
                setNextState(10);
                break;
            case 26:
                setNextState(12);
                break;
            // Opens the store product page.
            case 27:
                setNextState(15);
                break;
            case 188:
                setNextState(22);
                break;
            default:
                break;
        }
    }

    private void onSettingsSelect(int command) {
        switch (command) {
            case 47:
                // Each toggle flips the stored setting, and paintCheckMenu shows the new value on
                // the next frame.
                game.getSoundPlayer().setSoundEnabled(!game.getSoundPlayer().isSoundEnabled());
                break;
            case 48:
                game.setVibrateOn(!game.isVibrateOn());
                // Toggling either way also triggers a 400 ms vibration call.
                game.vibrate(400);
                break;
            case 49:
                game.setHintsOn(!game.isHintsOn());
                break;
            case 50:
                game.setHiddenCharacter(!game.isHiddenCharacter());
                break;
            case 51:
                setNextState(11);
                break;
            case 54:
                showDialog(2);
                break;
            default:
                break;
        }
    }

    /** 处理确认框的结果 */
    private void applyQueryResult() {
        GameCanvas gc = game;
        // Nothing happens until handleChoiceKey has recorded an answer.
        if (!m_queryResultSet) {
            return;
        }
        // Dialog 1 turns sound on or off, then continues to splash state 6. Dialog 2 resets scores
        // on yes and returns to settings. Dialogs 3, 4 and 5 fade on yes to the exit page, to
        // address-opening state 16 or to the map, and go back on no.
        switch (m_dialogTitleId) {
            case 1:
                if (m_queryResult == 1) {
                    gc.getSoundPlayer().setSoundEnabled(true);
                } else if (m_queryResult == 0) {
                    gc.getSoundPlayer().setSoundEnabled(false);
                }
                setNextState(6);
                break;
            case 2:
                if (m_queryResult == 1) {
                    gc.resetScores();
                    gc.saveData();
                }
                setNextState(10);
                break;
            case 3:
                if (m_queryResult == 1) {
                    fadeToState(23);
                    break;
                }
                if (m_queryResult == 0) {
                    setNextState(9);
                }
                break;
            case 4:
                if (m_queryResult == 1) {
                    fadeToState(16);
                    break;
                }
                if (m_queryResult == 0) {
                    setNextState(15);
                }
                break;
            case 5:
                if (m_queryResult == 1) {
                    // Starting a new game wipes and saves the scores before the fade to the map.
                    gc.resetScores();
                    gc.saveData();
                    fadeToState(14);
                    break;
                }
                if (m_queryResult == 0) {
                    setNextState(9);
                }
                break;
            default:
                break;
        }
    }

    public void onTick(int delta) {
        if (!isActive()) {
            onLoadingTick(delta);
            return;
        }
        // The queued state is applied before anything else, so the rest of this tick already runs
        // in the new state.
        if (m_nextState != -1) {
            applyNextState();
        }
        GameCanvas gc = game;
        // Music follows m_musicId, which applyNextState may just have changed.
        syncMusic();
        gc.getCache().tickPlayers(delta);
        // Cursor animations advance in every state.
        m_cursorLeft.tick(delta);
        m_cursorRight.tick(delta);
        switch (m_state) {
            case 4:
                // Each splash state lasts just over 3000 ms, because applyNextState zeroes
                // m_splashTime on entering states 4 to 7. The last splash state fades into the
                // intro.
                m_splashTime += delta;
                if (m_splashTime > 3000) {
                    setNextState(5);
                }
                break;
            case 5:
                m_splashTime += delta;
                if (m_splashTime > 3000) {
                    setNextState(6);
                }
                break;
            case 6:
                m_splashTime += delta;
                if (m_splashTime > 3000) {
                    setNextState(7);
                }
                break;
            case 7:
                m_splashTime += delta;
                if (m_splashTime > 3000) {
                    fadeToState(18);
                }
                break;
            case 12:
            case 13:
                game.updatePager(delta);
                break;
            case 14:
                // m_moveStep grows by the frame time and may overshoot m_moveLimit by up to one
                // delta. paintBoard and handleBoardKey treat any value at or past the limit as
                // arrived.
                if (m_moveStep < m_moveLimit) {
                    m_moveStep += delta;
                } else {
                    short level = getSelectedIndex(m_menuData);
                    // Arriving on a skipped node continues one level further in the same
                    // direction: a walk from 6 to 7 that lands on a skipped 7 restarts as a walk
                    // from 7 to 8.
                    if (isNodeSkipped(level)) {
                        startMove(level + (m_fromIndex < level ? 1 : -1), level);
                    }
                }
                m_moveTick += delta;
                break;
            case 15:
                updateSelectedProduct(delta);
                break;
            case 18:
                updateIntroScene(delta);
                break;
            default:
                break;
        }
    }

    /** 分步加载资源，tick 为 0..100 的进度 */
    public void onLoadingTick(int delta) {
        GameCanvas gc = game;
        // Takes one step per 64 ms of accumulated time until tick reaches 100; between steps the
        // delay only counts down.
        if (m_loadDelay <= 0 && tick < 100) {
            // The first stages are fixed. Moving from 5 to 10 and from 10 to 15 acquires images 16
            // and 15, but only when a splash is pending, and retries on the next step if
            // acquisition returns false.
            if (tick < 5) {
                tick = 5;
            } else if (tick < 10) {
                if (gc.splashPending) {
                    if (gc.getCache().acquireImage(gc.getResourceLoader(), 16)) {
                        tick = 10;
                    }
                } else {
                    tick = 10;
                }
            } else if (tick < 15) {
                if (gc.splashPending) {
                    if (gc.getCache().acquireImage(gc.getResourceLoader(), 15)) {
                        tick = 15;
                    }
                } else {
                    tick = 15;
                }
            } else if (tick < 95) {
                int loadedCount = 0;
                // Loads at most one image per step. Table entries whose flags lack bit 2 are
                // skipped in the same step without being counted.
                while (loadedCount < 1 && m_loadIndex < GameCanvas.imageGroupCount) {
                    int entry = m_loadIndex << 1;
                    int resourceId = GameCanvas.imageGroupTable[entry + 0];
                    int resourceFlags = GameCanvas.imageGroupTable[entry + 1];
                    boolean pending = false;
                    if ((resourceFlags & 2) != 0) {
                        if (gc.getCache().acquireImage(gc.getResourceLoader(), resourceId)) {
                            pending = false;
                            loadedCount++;
                        } else {
                            pending = true;
                        }
                    }
                    if (!pending) {
                        m_loadIndex++;
                    }
                    // Maps the table position onto the range from 15 upward. With 40 entries,
                    // index 11 after the increment and one image just loaded, tick is 15 + 80 * 12
                    // / 40 = 39. Once every entry is done, tick is 95 or more and the final stage
                    // runs next.
                    tick = 15 + 80 * (loadedCount + m_loadIndex) / GameCanvas.imageGroupCount;
                }
            } else {
                // A startState of -1 goes to the main menu; any other value is used as the first
                // state.
                if (startState == -1) {
                    if (gc.splashPending) {
                        fadeToState(9);
                    } else {
                        fadeToState(9);
                    }
                } else {
                    fadeToState(startState);
                }
                // The store configuration and the product-page cursors are set up before ready is
                // set, so active ticks can use them.
                loadStoreConfig();
                m_cursorLeft = new Cursor(game.getCache());
                m_cursorRight = new Cursor(game.getCache());
                tick = 100;
                ready = true;
                gc.startFadeFromBlack();
            }
            // Further steps wait 64 ms; after the final stage the delay becomes effectively
            // endless.
            if (tick < 100) {
                m_loadDelay = 64;
            } else {
                m_loadDelay = Integer.MAX_VALUE;
            }
        } else {
            m_loadDelay -= delta;
        }
    }

    /** 记录下一个状态，在下一次 tick 时切换 */
    private void setNextState(int state) {
        // Requests for the current state are ignored. The soft keys switch at once for the queued
        // state, although the state itself changes on the next tick; a later request in the same
        // tick replaces this one.
        if (m_state == state) {
            return;
        }
        m_nextState = state;
        updateSoftKeys();
    }

    private void applyNextState() {
        if (m_state == m_nextState) {
            return;
        }
        GameCanvas gc = game;
        int previous = m_state;
        m_state = m_nextState;
        m_nextState = -1;
        // Clearing keys here keeps the press that caused the switch from acting again in the new
        // state.
        gc.clearAllKeys();
        gc.clearAuxKey();
        // Leaving the intro parks the main menu where it slid in and restores the normal fade.
        // Leaving splash states 6 and 7 releases their images.
        if (previous == 18) {
            m_menuX = m_menuStartX;
            m_menuY = m_menuStartY;
            game.setFadeStep(m_savedFadeStep);
        } else if (previous == 6) {
            gc.getCache().releaseImage(16);
        } else if (previous == 7) {
            gc.getCache().releaseImage(15);
        }
        switch (m_state) {
            // Idle state: no soft keys and no music.
            case 1:
                gc.setSoftKeys(0, 0);
                m_musicId = -1;
                break;
            case 2:
                gc.startScene(m_sceneToStart);
                break;
            case 3:
                gc.exitApp();
                break;
            case 4:
                m_splashTime = 0;
                break;
            case 5:
                m_splashTime = 0;
                break;
            case 6:
                m_splashTime = 0;
                // The splash logos are no longer needed after this point.
                m_logo_image = null;
                m_logo = null;
                m_musicId = 0;
                break;
            case 7:
                m_splashTime = 0;
                break;
            case 9:
                gc.setSoftKeys(6, 5);
                // Coming from the intro keeps the menu that loadIntroAssets built, along with its
                // selection. From any other state the menu is rebuilt, and the item that led to
                // the previous screen is selected again.
                if (previous != 18) {
                    buildMainMenu();
                    selectCommand(m_menuData, menuIdForState(previous));
                }
                m_musicId = 0;
                break;
            case 10:
                {
                    buildSettingsMenu();
                    selectCommand(m_menuData, menuIdForState(previous));
                    break;
                }
            case 12:
                gc.showHelpPage();
                break;
            case 13:
                gc.showAboutPage();
                break;
            case 14:
                buildLevelMenu();
                m_moveStep = 0;
                m_moveTick = 0;
                m_musicId = 1;
                break;
            case 15:
                // -1 forces updateSelectedProduct to refresh the text, buttons and soft keys for
                // the current product.
                m_prevIndex = -1;
                updateSelectedProduct(0);
                break;
            case 16:
                {
                    // Opens the focused button's address, then falls through to load notice text
                    // 169, as state 17 does.
                    String url;
                    if (m_focalOption == 0) {
                        url = m_catalogURLs[m_selectedProduct];
                    } else {
                        url = m_buyURLs[m_selectedProduct];
                    }
                    game.openProductUrl(url);
                }
                // falls through
            case 17:
                {
                    gc.loadString(169, game.getWidth() - 54);
                    break;
                }
            case 18:
                // The current fade step is saved before the intro's own step is applied.
                m_savedFadeStep = game.getFadeStep();
                game.setFadeStep(m_introFadeStep);
                loadIntroAssets();
                break;
            case 19:
                m_musicId = 1;
                break;
            case 20:
                {
                    m_musicId = 1;
                    // The ending uses text 39, plus a separator and text 117 while isFinished() is
                    // still false.
                    int textWidth = getDialogTextWidth();
                    m_bodyTextId = 40;
                    gc.loadString(39, textWidth);
                    if (!gc.isFinished()) {
                        gc.appendStringText("||", textWidth);
                        gc.appendString(117, textWidth);
                    }
                    break;
                }
            case 21:
                {
                    int textWidth = getDialogTextWidth();
                    m_bodyTextId = 53;
                    gc.loadString(52, textWidth);
                    break;
                }
            case 22:
                gc.showMoreGamesPage();
                break;
            case 23:
                gc.showExitPage();
                break;
            default:
                break;
        }
    }

    /** 返回菜单时要选中的菜单项 */
    private short menuIdForState(int state) {
        // Picks the item to highlight when returning to a menu from the given state, such as 25
        // when coming back from settings. Returning from the map highlights continue when progress
        // exists and new game otherwise. A result of 0 matches no item, so selectCommand falls
        // back to the first row.
        switch (state) {
            case 8:
                switch (m_dialogTitleId) {
                    case 2:
                        return 54;
                    case 3:
                        return 15;
                    case 5:
                        return 23;
                    default:
                        return 0;
                }
            case 10:
                return 25;
            case 11:
                return 51;
            case 12:
                return 26;
            case 13:
                return 24;
            case 14:
                if (game.getSelected() > 0) {
                    return 22;
                }
                return 23;
            case 15:
                return 27;
            case 22:
                return 188;
            default:
                break;
        }
        return 0;
    }

    private void updateSoftKeys() {
        GameCanvas gc = game;
        int left = 0;
        int right = 0;
        switch (m_nextState) {
            case 8:
                left = 7;
                right = 8;
                break;
            case 9:
                left = 5;
                right = 6;
                break;
            case 10:
                left = 5;
                right = 3;
                break;
            case 12:
                left = 0;
                right = 3;
                break;
            case 13:
                left = 0;
                right = 3;
                break;
            case 14:
                left = 5;
                right = 3;
                break;
            case 15:
                // Uses the button flags of the product shown last; updateSelectedProduct sets the
                // soft keys again when the page refreshes.
                if (!m_catalogAvailableFlag && !m_buyAvailableFlag) {
                    left = 0;
                } else {
                    left = 5;
                }
                right = 3;
                break;
            case 17:
                left = 0;
                right = 3;
                break;
            case 18:
                left = 5;
                right = 6;
                break;
            case 19:
                left = 4;
                right = 0;
                break;
            case 20:
                left = 4;
                right = 0;
                break;
            case 21:
                left = 4;
                right = 0;
                break;
            case 22:
                left = 4;
                right = 3;
                break;
            case 23:
                left = 4;
                right = 6;
                break;
            default:
                break;
        }
        // Soft keys follow the queued state, not the current one; setSoftKeys receives the right
        // value first.
        gc.setSoftKeys(right, left);
    }

    /** 开始淡出，结束后进入指定状态 */
    public void fadeToState(int state) {
        this.m_stateAfterFade = state;
        if (!game.isFadingToBlack()) {
            game.startFadeToBlack();
        }
    }

    /**
     * Static, so any screen can draw the same backdrop: layered animations anchored at the origin,
     * frame 66 repeated at the right edge using its own width, then the title image at the top
     * left.
     */
    public static void drawWallpaper(Graphics g, boolean drawMenu) {
        GameCanvas canvas = GameCanvas.getInstance();
        AnimationResource cache = canvas.getCache();
        int width = canvas.getWidth();
        short edgeWidth = (short) cache.getFrameWidth(66, 0);
        cache.drawAnimation(g, 58, 0, 0, 0);
        cache.drawAnimation(g, 54, 0, 0, 0);
        cache.drawAnimation(g, 54, 0, 0, 0);
        cache.drawAnimation(g, 66, 0, 0, 0);
        cache.drawAnimation(g, 67, 0, 0, 0);
        cache.drawAnimation(g, 66, 0, (short) (width - edgeWidth), 0);
        g.drawImage(titleImage, 0, 0, 20);
    }

    /** 用边框图块围出一个框 */
    public static void drawFrame(Graphics g, int y, int x, int width, int height) {
        // Note that y comes before x in the parameter list.
        AnimationResource cache = GameCanvas.getInstance().getCache();
        int topWidth = cache.getFrameWidth(415, 0);
        int topHeight = cache.getFrameHeight(415, 0);
        int bottomWidth = cache.getFrameWidth(408, 0);
        int bottomHeight = cache.getFrameHeight(408, 0);
        int leftWidth = cache.getFrameWidth(412, 0);
        int leftHeight = cache.getFrameHeight(412, 0);
        int rightWidth = cache.getFrameWidth(413, 0);
        int rightHeight = cache.getFrameHeight(413, 0);
        // The frame sits 4 pixels outside the content rectangle on every side.
        int border = 4;
        int frameY = y - border;
        int frameX = x - border;
        int frameHeight = height + border * 2;
        int frameWidth = width + border * 2;
        int halfWidth = frameWidth >> 1;
        int halfHeight = frameHeight >> 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clipping to the frame plus its edge tiles keeps the repeated tiles from spilling past
        // the ends. The caller's clip is restored at the end.
        g.setClip(frameX - leftWidth, frameY - topHeight, frameWidth + leftWidth + rightWidth,
                frameHeight + topHeight + bottomHeight);
        // Edges are tiled from the middle outwards in both directions, so the two halves are
        // symmetric; the corner pieces drawn afterwards sit over the ends.
        for (int i = 0; i < halfHeight; i += leftHeight) {
            cache.drawAnimation(g, 412, 0, frameX, frameY + halfHeight - leftHeight - i);
        }
        for (int i = 0; i < halfHeight; i += leftHeight) {
            cache.drawAnimation(g, 412, 0, frameX, frameY + halfHeight + i);
        }
        for (int i = 0; i < halfHeight; i += rightHeight) {
            cache.drawAnimation(g, 413, 0, frameX + frameWidth, frameY + halfHeight - rightHeight - i);
        }
        for (int i = 0; i < halfHeight; i += rightHeight) {
            cache.drawAnimation(g, 413, 0, frameX + frameWidth, frameY + halfHeight + i);
        }
        for (int i = 0; i < halfWidth; i += topWidth) {
            cache.drawAnimation(g, 415, 0, frameX + halfWidth - topWidth - i, frameY);
        }
        for (int i = 0; i < halfWidth; i += topWidth) {
            cache.drawAnimation(g, 415, 0, frameX + halfWidth + i, frameY);
        }
        for (int i = 0; i < halfWidth; i += bottomWidth) {
            cache.drawAnimation(g, 408, 0, frameX + halfWidth - bottomWidth - i, frameY + frameHeight);
        }
        for (int i = 0; i < halfWidth; i += bottomWidth) {
            cache.drawAnimation(g, 408, 0, frameX + halfWidth + i, frameY + frameHeight);
        }
        cache.drawAnimation(g, 416, 0, frameX, frameY);
        cache.drawAnimation(g, 417, 0, frameX + frameWidth, frameY);
        cache.drawAnimation(g, 409, 0, frameX, frameY + frameHeight);
        cache.drawAnimation(g, 410, 0, frameX + frameWidth, frameY + frameHeight);
        // Two inner lines in palette colour 12 finish the border.
        cache.applyPaletteColor(g, 12);
        g.drawRect(frameX + 1, frameY + 1, frameWidth - 3, frameHeight - 3);
        g.drawRect(frameX + 2, frameY + 2, frameWidth - 5, frameHeight - 5);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** 计算并绘制面板，结果保存在 MENU_* 中 */
    public static void layoutPanel(Graphics g, int titleId, int top, int rightMargin, int bottomMargin, int left,
            boolean filled) {
        GameCanvas canvas = GameCanvas.getInstance();
        AnimationResource cache = canvas.getCache();
        // The paged-text states 12 and 13 start the panel 10 pixels above top and extend it by 20;
        // every other state uses 30 and 50. With a 320-pixel screen, top 90 and bottom margin 25,
        // a menu panel starts at y 60 and is 320 - 20 - 90 - 25 + 50 = 235 pixels tall.
        if (m_state != 12 && m_state != 13) {
            m_panelY = top - 30;
        } else {
            m_panelY = top - 10;
        }
        MENU_LEFT = left;
        if (m_state != 12 && m_state != 13) {
            m_panelHeight = canvas.getHeight() - 20 - top - bottomMargin + 50;
        } else {
            m_panelHeight = canvas.getHeight() - 20 - top - bottomMargin + 20;
        }
        // The width leaves left pixels on the left side and rightMargin on the right.
        MENU_WIDTH = canvas.getWidth() - rightMargin - left;
        MENU_CENTER_X = (MENU_WIDTH >> 1) + MENU_LEFT;
        if (filled) {
            cache.applyPaletteColor(g, 28);
            g.fillRect(MENU_LEFT, m_panelY, MENU_WIDTH, m_panelHeight);
        }
        // A titled panel has an 18-pixel title bar, a body, and a 17-pixel footer with a 1-pixel
        // line. The content area excludes the bar and the footer, so the example above gives
        // MENU_TOP 79 and MENU_HEIGHT 199.
        if (titleId != 0) {
            cache.applyPaletteColor(g, 9);
            g.fillRect(MENU_LEFT, m_panelY, MENU_WIDTH, 18);
            cache.applyPaletteColor(g, 13);
            g.fillRect(MENU_LEFT, m_panelY + 18 + 1, MENU_WIDTH, m_panelHeight - 18 - 18);
            cache.applyPaletteColor(g, 7);
            g.fillRect(MENU_LEFT, m_panelY + m_panelHeight - 18 + 1, MENU_WIDTH, 17);
            cache.applyPaletteColor(g, 8);
            g.fillRect(MENU_LEFT, m_panelY + m_panelHeight - 18 + 1, MENU_WIDTH, 1);
            canvas.drawTextById(g, titleId, MENU_CENTER_X, m_panelY + 9 + 3, 3);
            cache.applyPaletteColor(g, 14);
            g.drawLine(MENU_LEFT, m_panelY + 18, MENU_LEFT + MENU_WIDTH - 1, m_panelY + 18);
            cache.applyPaletteColor(g, 14);
            g.drawRect(MENU_LEFT - 1, m_panelY - 1, MENU_WIDTH + 1, m_panelHeight + 1);
            MENU_TOP = m_panelY + 18 + 1;
            MENU_HEIGHT = m_panelHeight - 18 - 18;
        } else {
            MENU_TOP = m_panelY;
            MENU_HEIGHT = m_panelHeight;
        }
    }

    public static void layoutCenteredPanel(Graphics g, int titleId, int contentHeight, int panelWidth,
            boolean filled) {
        GameCanvas canvas = GameCanvas.getInstance();
        // A top bar reserves 16 pixels, and 20 more are held back at the bottom.
        int topBar = canvas.hasTopBar() ? 16 : 0;
        int available = canvas.getHeight() - topBar - 20;
        int totalHeight = contentHeight + 18 + 18;
        // Adds the 36 pixels of title bar and footer to the content height and splits the leftover
        // evenly. A 320-pixel screen without a top bar and content of 100 gives available 300,
        // total 136, and top and bottom margins of 82.
        int top = topBar + (available - totalHeight >> 1);
        int bottom = (available - totalHeight >> 1) - topBar;
        // The side margins centre the panel horizontally. The resulting width is the screen width
        // minus twice the margin, which is one pixel less than panelWidth when the difference is
        // odd.
        int side = canvas.getWidth() - panelWidth >> 1;
        layoutPanel(g, titleId, top, side, bottom, side, filled);
    }

    /**
     * Derives the margins so that the panel's left edge is x and its width is panelWidth; the
     * bottom margin is whatever space is left below y plus the content.
     */
    public static void layoutPanelAt(Graphics g, int titleId, int x, int y, int contentHeight, int panelWidth,
            boolean filled) {
        GameCanvas canvas = GameCanvas.getInstance();
        int topBar = canvas.hasTopBar() ? 16 : 0;
        int available = canvas.getHeight() - topBar - 20;
        int totalHeight = contentHeight + 18 + 18;
        layoutPanel(g, titleId, y, canvas.getWidth() - (x + panelWidth), available - y - totalHeight, x, filled);
    }

    /*
     * 菜单数组格式：[0] 项数，[1] 标题，[2] 各项标志位，[3] 选中项，[4..] 菜单项
     */
    public static short[] createMenu(int itemCount) {
        // Four header slots precede the items, and no item is counted until it is appended.
        return new short[4 + itemCount];
    }

    /**
     * Resets the count, flags and selection, so a reused array starts empty.
     */
    public static void setupMenu(short[] menu, int titleId) {
        menu[1] = (short) titleId;
        menu[0] = 0;
        menu[3] = 0;
        menu[2] = 0;
    }

    /**
     * Writes at the current count before incrementing it, and clears that row's flag bit. The
     * flags live in a short, so only rows 0 to 15 have a flag bit.
     */
    public static void appendMenuItem(short[] menu, int itemId) {
        short count = menu[0];
        menu[4 + count] = (short) itemId;
        menu[0]++;
        menu[2] &= 0xffff ^ 1 << count;
    }

    /**
     * Like appendMenuItem, but sets the row's flag bit when flag is true.
     */
    public static void appendMenuItemWithFlag(short[] menu, int itemId, boolean flag) {
        short count = menu[0];
        menu[4 + count] = (short) itemId;
        if (flag) {
            menu[2] |= 1 << count;
        } else {
            menu[2] &= 0xffff ^ 1 << count;
        }
        menu[0]++;
    }

    public static short getMenuTitle(short[] menu) {
        return menu[1];
    }

    public static short getMenuItemCount(short[] menu) {
        return menu[0];
    }

    /**
     * Width in pixels of the widest item text; 0 for an empty menu.
     */
    public static int getMaxItemWidth(short[] menu) {
        GameCanvas canvas = GameCanvas.getInstance();
        int maxWidth = 0;
        for (int i = menu[0] - 1; i >= 0; i--) {
            int width = canvas.getStringWidth(menu[4 + i]);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    public static short getSelectedIndex(short[] menu) {
        return menu[3];
    }

    /**
     * Item id at the selected position; the menu must hold at least one item.
     */
    public static short getSelectedCommand(short[] menu) {
        return menu[4 + menu[3]];
    }

    public static void setSelectedIndex(short[] menu, short index) {
        menu[3] = index;
    }

    /**
     * Highlights the last row that holds the given item id; if no row holds it, the first row is
     * highlighted.
     */
    public static void selectCommand(short[] menu, short command) {
        for (int i = getMenuItemCount(menu) - 1; i >= 0; i--) {
            if (menu[4 + i] == command) {
                setSelectedIndex(menu, (short) i);
                return;
            }
        }
        setSelectedIndex(menu, (short) 0);
    }

    /**
     * Both methods wrap around: with 7 items, next from 6 gives 0 and previous from 0 gives 6. The
     * item count is the divisor, so the menu must not be empty.
     */
    public static void selectNext(short[] menu) {
        menu[3] = (short) ((menu[3] + 1) % menu[0]);
    }

    public static void selectPrevious(short[] menu) {
        menu[3] = (short) ((menu[3] + menu[0] - 1) % menu[0]);
    }

    public static short getMenuItem(short[] menu, int index) {
        return menu[4 + index];
    }

    /**
     * True when bit index of the flag word is set.
     */
    public static boolean hasItemFlag(short[] menu, int index) {
        return (menu[2] & 1 << index) != 0;
    }

    /** 选中条，progress 小于 500 时从中间展开 */
    private static void drawSelectionBar(Graphics g, int x, int y, int width, int progress) {
        AnimationResource cache = GameCanvas.getInstance().getCache();
        int time = progress > 500 ? 500 : progress;
        int offset = 0;
        int barHeight = 18;
        // Below 500, the bar height is 18 * time / 500 in 16.16 fixed point, centred in the
        // 18-pixel row. A time of 250 gives 9 rows and an offset of (18 - 9) >> 1 = 4.
        if (time != 500) {
            int scaled = FixedMath.mul(1179648, FixedMath.div(time, 500));
            offset = 18 - (scaled >> 16) >> 1;
            barHeight = scaled >> 16;
        }
        cache.applyPaletteColor(g, 9);
        // The fill is one pixel shorter than the outline, because drawRect draws one pixel taller
        // than barHeight.
        g.fillRect(x, y + offset, width - 1, barHeight);
        cache.applyPaletteColor(g, 14);
        g.drawRect(x, y + offset, width - 1, barHeight);
    }

    /**
     * Same as paintMenuAt, but passes the selection bar's grow-in progress through; used by the
     * intro.
     */
    private static void paintMenuAtSlide(Graphics g, short[] menu, int x, int y, int progress, boolean filled) {
        m_menuX = x;
        m_menuY = y;
        paintMenuItems(g, menu, progress, false, filled);
    }

    /**
     * Stores the position in m_menuX and m_menuY, which paintMenuItems reads for its non-centred
     * layout.
     */
    public static void paintMenuAt(Graphics g, short[] menu, int x, int y, boolean filled) {
        m_menuX = x;
        m_menuY = y;
        paintMenuItems(g, menu, 500, false, filled);
    }

    /**
     * Centred variant; the stored position is not used.
     */
    public static void paintMenu(Graphics g, short[] menu, boolean filled) {
        paintMenuItems(g, menu, 500, true, filled);
    }

    public static void paintMenuItems(Graphics g, short[] menu, int progress, boolean centered, boolean filled) {
        GameCanvas canvas = GameCanvas.getInstance();
        short count = menu[0];
        // The width is the widest item plus 60, with a minimum of 130. The content height allows
        // 18 pixels per row plus 10 of padding.
        int width = getMaxItemWidth(menu) + 60;
        int panelWidth = width < 130 ? 130 : width;
        int contentHeight = 10 + 18 * count;
        if (centered) {
            layoutCenteredPanel(g, menu[1], contentHeight, panelWidth, filled);
        } else {
            layoutPanelAt(g, menu[1], m_menuX, m_menuY, contentHeight, panelWidth, filled);
        }
        int barX = MENU_LEFT + 18;
        int barWidth = MENU_WIDTH - 36;
        int y = MENU_TOP + 5;
        int x = MENU_CENTER_X;
        short selected = getSelectedIndex(menu);
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                // The bar starts 2 pixels above each row. The extra 2 means that any progress of
                // 498 or more draws the bar at full height.
                drawSelectionBar(g, barX, y - 2, barWidth, progress + 2);
            }
            canvas.drawTextById(g, menu[4 + i], x, y + 9, 3);
            // Rows advance by 23 pixels.
            y += 23;
        }
    }

    /** 带开关状态的菜单（设置菜单） */
    public static void paintCheckMenu(Graphics g, short[] menu, boolean filled) {
        GameCanvas canvas = GameCanvas.getInstance();
        short count = getMenuItemCount(menu);
        int maxWidth = 0;
        for (int i = getMenuItemCount(menu) - 1; i >= 0; i--) {
            int itemWidth = canvas.getStringWidth(menu[4 + i]);
            if (hasItemFlag(menu, i)) {
                // Flagged rows reserve room for the longer of the on and off texts, 56 and 57.
                itemWidth += Math.max(canvas.getStringWidth(56), canvas.getStringWidth(57));
            }
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        int width = maxWidth + 60;
        int panelWidth = width < 130 ? 130 : width;
        int contentHeight = 10 + 18 * count;
        // x and y centre the content block on the whole screen before layoutPanelAt derives the
        // margins.
        int x = canvas.getWidth() - panelWidth >> 1;
        int y = canvas.getHeight() - contentHeight >> 1;
        layoutPanelAt(g, getMenuTitle(menu), x, y, contentHeight, panelWidth, filled);
        int barX = MENU_LEFT + 18;
        int barWidth = MENU_WIDTH - 36;
        int itemY = MENU_TOP + 5 + 2;
        short selected = getSelectedIndex(menu);
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                // 503 is past the 500 cap, so the bar is always drawn at full height.
                drawSelectionBar(g, barX, itemY - 3, barWidth, 503);
            }
            short item = getMenuItem(menu, i);
            boolean flagged = hasItemFlag(menu, i);
            int centerX = canvas.getCenterX();
            if (!flagged) {
                canvas.drawTextById(g, item, centerX, itemY + 9, 3);
            } else {
                int valueId;
                // Each flagged item shows 56 when its setting is on and 57 when it is off; any
                // other flagged item gets -1.
                switch (item) {
                    case 47:
                        if (canvas.getSoundPlayer().isSoundEnabled()) {
                            valueId = 56;
                            break;
                        }
                        valueId = 57;
                        break;
                    case 48:
                        if (canvas.isVibrateOn()) {
                            valueId = 56;
                            break;
                        }
                        valueId = 57;
                        break;
                    case 49:
                        if (canvas.isHintsOn()) {
                            valueId = 56;
                            break;
                        }
                        valueId = 57;
                        break;
                    case 50:
                        if (canvas.isHiddenCharacter()) {
                            valueId = 56;
                            break;
                        }
                        valueId = 57;
                        break;
                    default:
                        valueId = -1;
                        break;
                }
                // The label, 8 pixels of space and the value form one group centred on the screen.
                int labelWidth = canvas.getStringWidth(item) + 8;
                int labelX = centerX - (labelWidth + canvas.getStringWidth(valueId) >> 1);
                int valueX = labelX + labelWidth;
                canvas.drawTextById(g, item, labelX, itemY + 9, 6);
                canvas.drawTextById(g, valueId, valueX, itemY + 9, 6);
            }
            itemY += 23;
        }
    }

    /** 打开确认框 */
    public void showDialog(int type) {
        GameCanvas canvas = GameCanvas.getInstance();
        int textWidth = getDialogTextWidth();
        // Each type loads its body text wrapped to the dialog text width and chooses the title;
        // types 1 and 2 also clear splashPending. An unknown type returns before any state change.
        switch (type) {
            case 1:
                {
                    canvas.splashPending = false;
                    m_bodyTextId = 30;
                    canvas.loadString(31, textWidth);
                    break;
                }
            case 2:
                {
                    canvas.splashPending = false;
                    m_bodyTextId = 54;
                    canvas.loadString(55, textWidth);
                    break;
                }
            case 3:
                {
                    m_bodyTextId = 32;
                    canvas.loadString(34, textWidth);
                    break;
                }
            case 4:
                {
                    m_bodyTextId = 32;
                    canvas.loadString(168, textWidth);
                    break;
                }
            case 5:
                {
                    m_bodyTextId = 28;
                    canvas.loadString(29, textWidth);
                    break;
                }
            default:
                return;
        }
        // Records the type and queues state 8. Clearing the answer flag last discards any answer
        // left over from a previous dialog.
        m_dialogTitleId = type;
        setNextState(8);
        m_queryResultSet = false;
    }

    /**
     * The dialog panel width minus 24 pixels of inner padding.
     */
    public static int getDialogTextWidth() {
        return GameCanvas.getInstance().getWidth() - 36 - 24;
    }

    /**
     * 36 pixels narrower than the screen.
     */
    public static int getDialogWidth() {
        return GameCanvas.getInstance().getWidth() - 36;
    }

    /**
     * The panel height follows the number of lines loaded into the text buffer, 18 pixels each
     * plus 10. The text block is drawn centred, 5 pixels above the middle of the body.
     */
    public static void paintDialog(Graphics g) {
        GameCanvas canvas = GameCanvas.getInstance();
        int dialogWidth = getDialogWidth();
        int contentHeight = 10 + 18 * canvas.getTextLineCount();
        layoutCenteredPanel(g, m_bodyTextId, contentHeight, dialogWidth, false);
        int y = MENU_TOP + (MENU_HEIGHT >> 1) - 5;
        canvas.drawStringRange(g, 18, MENU_CENTER_X, y, 3);
    }

    /**
     * Sets the title before painting, and the title stays set for later dialog paints.
     */
    public static void paintDialogWithTitle(Graphics g, int titleId) {
        m_bodyTextId = titleId;
        paintDialog(g);
    }

    /**
     * Soft key 7 or the confirm keys answer yes, and soft key 8 answers no; these are the two soft
     * keys updateSoftKeys assigns to state 8. Any other input leaves the dialog waiting.
     */
    private void handleChoiceKey(int keys, int softKey) {
        if (softKey == 7 || (keys & (4096 | 32)) != 0) {
            m_queryResult = 1;
            m_queryResultSet = true;
        } else if (softKey == 8) {
            m_queryResult = 0;
            m_queryResultSet = true;
        }
    }

    /**
     * Soft key 3 returns to the main menu; all other input goes to the page scroller.
     */
    private void handleMessageKey(int keys, int softKey) {
        if (softKey == 3) {
            setNextState(9);
        } else {
            game.handlePagerKey(keys, softKey);
        }
    }

    /**
     * 根据当前状态切换背景音乐
     */
    private void syncMusic() {
        // Music handling is suspended entirely while GameCanvas.showContinueHint is set.
        if (GameCanvas.showContinueHint) {
            return;
        }
        SoundPlayer soundPlayer = game.getSoundPlayer();
        if (!soundPlayer.isSoundEnabled()) {
            stopMusic();
            return;
        }
        // A change in the requested track stops the track started before.
        if (m_prevPlayingSound != m_musicId) {
            stopMusic();
        }
        // A track starts only when it is not already playing and no scene is starting (state 2).
        // Calling unloadAll first keeps only this track loaded.
        if (m_musicId != -1 && !soundPlayer.isPlayingSound(m_musicId) && m_state != 2) {
            soundPlayer.unloadAll();
            soundPlayer.loadSound(m_musicId, 1, 99);
            soundPlayer.playSound(m_musicId);
        }
        m_prevPlayingSound = m_musicId;
    }

    /**
     * Stops the last started track if it is still playing; m_prevPlayingSound itself is left
     * unchanged.
     */
    private void stopMusic() {
        SoundPlayer soundPlayer = game.getSoundPlayer();
        if (m_prevPlayingSound != -1 && soundPlayer.isPlayingSound(m_prevPlayingSound)) {
            soundPlayer.stopSound(m_prevPlayingSound);
        }
    }

    private void logDebug(String message) {
    }

    private void loadIntroAssets() {
        logDebug("Initialising intro...");
        try {
            // The title image is loaded only once. A load failure prints the stack trace and
            // leaves the image null.
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AnimationResource cache = game.getCache();
        short screenWidth = (short) game.getWidth();
        short screenHeight = (short) game.getHeight();
        int padding = 20;
        short banner1Width = (short) cache.getFrameWidth(66, 0);
        short banner1Height = (short) cache.getFrameHeight(66, 0);
        short banner2Width = (short) cache.getFrameWidth(65, 0);
        short label1Width = (short) cache.getFrameWidth(60, 0);
        short label1Height = (short) cache.getFrameHeight(60, 0);
        // The logo target is centred, then shifted 20 pixels right and 5 up.
        short logoStartX = (short) ((screenWidth >> 1) - (label1Width >> 1) + padding);
        short logoStartY = (short) ((screenHeight >> 1) - (label1Height >> 1) - 5);
        short iconHeight = (short) cache.getFrameHeight(62, 0);
        // Rows near the bottom of the screen: iconY2 is the lowest band, iconY1 sits above the
        // strip of animation 61 and a further band, and iconY3 is one band below iconY1.
        short iconY1 = (short) (screenHeight - iconHeight - (short) cache.getFrameHeight(61, 0) - iconHeight);
        short iconY2 = (short) (screenHeight - iconHeight);
        short iconY3 = (short) (iconY1 + iconHeight);
        short iconWidth = (short) cache.getFrameWidth(63, 0);
        // 每 4 个一组：动画 id、当前 x、当前 y、当前关键帧
        m_motionData = new short[]{65, (short)-banner2Width, 0, 0, 54, 0, screenHeight, 0, 55, (short)(screenWidth - banner1Width), 0, 0, 66, (short)(screenWidth - banner1Width), (short)-banner1Height, 0, 67, screenWidth, 0, 0, 66, (short)(screenWidth - banner1Width), (short)-banner1Height, 0, 60, (short)-label1Width, (short)-(label1Height >> 1), 0, 64, screenWidth, 0, 0, 61, screenWidth, iconY3, 0, 63, (short)-iconWidth, iconY3, 0, 63, (short)-iconWidth, iconY3, 0, 62, (short)-screenWidth, iconY1, 0, 62, (short)-screenWidth, iconY2, 0};
        // 每个关键帧：开始时间、持续时间、目标 x、目标 y
        m_frameAnimData = new short[][] {{900, 300, 0, 0, 6400, 500, (short)-banner2Width, 0}, {400, 500, 0, 0}, {900, 500, screenWidth, banner1Height}, {400, 500, (short)(screenWidth - banner1Width), 0, 6400, 700, 0, 0}, {400, 500, (short)(screenWidth - banner1Width), 0, 6400, 700, 0, 0}, {6400, 700, (short)(screenWidth - banner1Width), 0}, {900, 500, logoStartX, logoStartY, 6700, 200, (short)-label1Width, (short)(-(label1Height >> 1))}, {900, 500, 0, 0}, {1400, 500, 0, iconY3}, {2000, 1300, screenWidth, iconY3}, {6400, 1300, screenWidth, iconY3}, {1400, 500, 0, iconY1}, {1400, 500, 0, iconY2}
        };
        // 每 7 个一组：动画 id、开始、结束、闪烁周期、显示时长、x、y
        m_flashTracks = new short[] {61, 3300, 6400, 1000, 200, 0, iconY3, 59, 1400, 7000, 4800, 100, 0, 0
        };
        animTime = 0;
        m_introTextWidth = (short) game.getStringWidth(20);
        cache.getFirePoint(this.tmp, 64, 0, 0);
        // The menu rests vertically at fire point 0 of animation 64, and horizontally centred for
        // a 130-pixel panel.
        this.m_menuStartY = (short) this.tmp[1];
        this.m_menuStartX = (short) (((short) (screenWidth - 130)) >> 1);
        // The main menu is built now, so it can slide in during the intro and stay in place when
        // state 9 follows.
        buildMainMenu();
    }

    private void updateIntroScene(int deltaTime) {
        animTime += deltaTime;
        // After 11100 ms the intro requests the main menu. finishIntro waits while a fade runs, so
        // this check repeats on each tick until it succeeds.
        if (animTime > 11100) {
            finishIntro();
            return;
        }
        int track = 0;

        for (int idx = 0; idx < m_motionData.length; idx += 4) {
            short keyframe = 0;
            int i = 0;
            // Finds the keyframe whose time window strictly contains the clock; if none does, the
            // track keeps its last keyframe index.
            while (i < m_frameAnimData[track].length) {
                short start = m_frameAnimData[track][i + 0];
                short end = (short) (start + m_frameAnimData[track][i + 1]);

                if (start < animTime && end > animTime) {
                    short prevKeyframe = m_motionData[idx + 3];
                    // When a track moves to a new keyframe, its position is set to the previous
                    // keyframe's target, so the new tween starts where the last one ended. Track 0
                    // moves from keyframe 0 (900 to 1200 ms, target 0,0) to keyframe 1 at 6400 ms,
                    // starting from 0,0.
                    if (prevKeyframe != keyframe) {
                        m_motionData[idx + 1] = m_frameAnimData[track][prevKeyframe * 4 + 2];
                        m_motionData[idx + 2] = m_frameAnimData[track][prevKeyframe * 4 + 3];
                    }
                    m_motionData[idx + 3] = keyframe;
                    break;
                }

                keyframe++;
                i += 4;
            }
            track++;
        }
    }

    private void paintIntroScene(Graphics gfx) {
        AnimationResource cache = game.getCache();
        short screenWidth = (short) game.getWidth();
        short screenHeight = (short) game.getHeight();

        // The background is drawn first; tracks then paint in array order, so later tracks appear
        // on top.
        cache.drawAnimation(gfx, 58, 0, 0, 0);
        final int FIXED_POINT_SHIFT = 16;

        int track = 0;
        for (int p = 0; p < m_motionData.length; p += 4) {
            short animType = m_motionData[p + 0];
            short keyframeIdx = m_motionData[p + 3];

            int keyframeBase = keyframeIdx * 4;
            short kfStart = m_frameAnimData[track][keyframeBase + 0];
            short kfDuration = m_frameAnimData[track][keyframeBase + 1];
            // Before its keyframe starts, a track is drawn at its stored position. During the
            // keyframe it is interpolated from that position towards the target, and afterwards it
            // is drawn at the target.
            if (kfStart < animTime) {
                short toX = m_frameAnimData[track][keyframeBase + 2];
                short toY = m_frameAnimData[track][keyframeBase + 3];
                if (kfStart + kfDuration > animTime) {
                    // percentFp is the elapsed fraction of the keyframe. For a 500 ms keyframe 250
                    // ms in, a track moving from x 0 to 100 is drawn at 50.
                    int percentFp = FixedMath.div(animTime - kfStart, kfDuration);
                    short fromX = m_motionData[p + 1];
                    short fromY = m_motionData[p + 2];
                    int deltaXFp = (toX - fromX) << FIXED_POINT_SHIFT;
                    int deltaYFp = (toY - fromY) << FIXED_POINT_SHIFT;
                    int offsetXFp = FixedMath.mul(deltaXFp, percentFp);
                    int offsetYFp = FixedMath.mul(deltaYFp, percentFp);
                    int posXFp = (fromX << FIXED_POINT_SHIFT) + offsetXFp;
                    int posYFp = (fromY << FIXED_POINT_SHIFT) + offsetYFp;
                    // Id 64 stands for the title image rather than an animation.
                    if (animType != 64) {
                        cache.drawAnimation(gfx, animType, 0, posXFp >> FIXED_POINT_SHIFT, posYFp >> FIXED_POINT_SHIFT);
                    } else {
                        gfx.drawImage(titleImage, posXFp >> FIXED_POINT_SHIFT, posYFp >> FIXED_POINT_SHIFT, 0x14);
                    }
                } else {
                    if (animType != 64) {
                        cache.drawAnimation(gfx, animType, 0, toX, toY);
                    } else {
                        gfx.drawImage(titleImage, toX, toY, 0x14);
                    }
                }
            } else {
                short posX = m_motionData[p + 1];
                short posY = m_motionData[p + 2];
                if (animType != 64) {
                    cache.drawAnimation(gfx, animType, 0, posX, posY);
                } else {
                    gfx.drawImage(titleImage, posX, posY, 0x14);
                }
            }

            track++;
        }

        int TEXT_START = 2400;
        int TEXT_DURATION = 4800;
        // Text 20 is shown from 2400 to 7200 ms. During its first 400 ms the clip widens from the
        // text's left edge; from 6800 ms the clip's left edge moves right until the text vanishes.
        if (animTime > TEXT_START && animTime < TEXT_START + TEXT_DURATION) {
            short elapsed = (short) (animTime - TEXT_START);
            int textX = (screenWidth >> 1) - (m_introTextWidth >> 1);
            int menuLogoHeight = cache.getFrameHeight(62, 0);
            int menuBackgroundHeight = cache.getFrameHeight(61, 0);
            int textY = game.getHeight() - (menuBackgroundHeight >> 1) - menuLogoHeight;
            int clipSaveX = gfx.getClipX();
            int clipSaveY = gfx.getClipY();
            int clipSaveW = gfx.getClipWidth();
            int clipSaveH = gfx.getClipHeight();

            // 标志从左向右展开，结束前再向右收起
            if (elapsed < 400) {
                int ratio = FixedMath.div(elapsed, 400);
                gfx.setClip(textX, clipSaveY, FixedMath.mul(m_introTextWidth << FIXED_POINT_SHIFT, ratio) >> FIXED_POINT_SHIFT, clipSaveH);
            } else if (animTime > 6800) {
                int ratio = FixedMath.div(animTime - 6800, 400);
                int clipOffset = FixedMath.mul(m_introTextWidth << FIXED_POINT_SHIFT, ratio);
                gfx.setClip(textX + (clipOffset >> FIXED_POINT_SHIFT), clipSaveY, m_introTextWidth - (clipOffset >> FIXED_POINT_SHIFT), clipSaveH);
            }
            game.drawTextById(gfx, 20, textX, textY + 2, 6);
            gfx.setClip(clipSaveX, clipSaveY, clipSaveW, clipSaveH);
        }

        // The soft-key labels are revealed from left to right between 6500 and 7500 ms through a
        // widening clip.
        if (animTime > 6500) {
            int clipSaveX = gfx.getClipX();
            int clipSaveY = gfx.getClipY();
            int clipSaveW = gfx.getClipWidth();
            int clipSaveH = gfx.getClipHeight();
            if (animTime < 7500) {
                gfx.setClip(0, 0, FixedMath.mul(screenWidth << FIXED_POINT_SHIFT, FixedMath.div(animTime - 6500, 1000)) >> FIXED_POINT_SHIFT, screenHeight);
            }
            paintSoftKeyLabels(gfx);
            gfx.setClip(clipSaveX, clipSaveY, clipSaveW, clipSaveH);
        }
        // From 6400 ms the menu slides in over 700 ms, from 10 pixels past the right edge to
        // m_menuStartX; its selection bar grows in from 7200 ms.
        if (animTime > 6400) {
            int menuX = this.m_menuStartX;
            int offscreenX = screenWidth + 10;
            int distance = menuX - offscreenX;
            // 菜单从屏幕右侧滑入
            if (animTime - 6400 < 700) {
                menuX = offscreenX + (FixedMath.mul(distance << FIXED_POINT_SHIFT, FixedMath.div(animTime - 6400, 700)) >> FIXED_POINT_SHIFT);
            }
            paintMenuAtSlide(gfx, m_menuData, menuX, m_menuStartY, animTime - 7200, false);
        }
        // Each flash track shows its image only during the first flashDuration ms of every
        // flashInterval within its window. Animation 61 appears at 3300 to 3500 ms, 4300 to 4500
        // ms, and so on until 6400.
        for (int i = 0; i < m_flashTracks.length; i += 7) {
            short timeS = m_flashTracks[i + 1];
            short timeE = m_flashTracks[i + 2];
            if (animTime > timeS && animTime < timeE) {
                short frameId = m_flashTracks[i + 0];
                short flashInterval = m_flashTracks[i + 3];
                short flashDuration = m_flashTracks[i + 4];
                short posX = m_flashTracks[i + 5];
                short posY = m_flashTracks[i + 6];
                short flashTimer = (short) ((short) (animTime - timeS) % flashInterval);
                if (flashTimer < flashDuration) {
                    if (frameId != 64) {
                        cache.drawAnimation(gfx, frameId, 0, posX, posY);
                    } else {
                        gfx.drawImage(titleImage, posX, posY, 0x14);
                    }
                }
            }
        }
    }

    private void handleIntroInput(int keys, int softKey) {
        final int ANIMATION_COMPLETE_TIME = 6400;

        // Before 6400 ms, any key other than the four direction masks, or any soft key, skips the
        // intro. After that, the intro behaves as the main menu.
        if (animTime < ANIMATION_COMPLETE_TIME) {
            // 方向键以外的任意键跳过开场动画
            if (keys != 0 && (keys & 0x2004) == 0 && (keys & 0x8010) == 0 && (keys & 0x4100) == 0
                    && (keys & 0x10040) == 0 || softKey != 0) {
                game.clearAuxKey();
                game.clearKeys(keys);
                // Skipping parks the menu at its final position, queues state 9, and moves the
                // clock to 6400 ms so that later input is handled as menu input.
                m_menuX = this.m_menuStartX;
                m_menuY = this.m_menuStartY;
                finishIntro();
                animTime = (short) ANIMATION_COMPLETE_TIME;
            }
        } else {
            handleMenuKey(keys, softKey);
        }
    }

    /**
     * Does nothing while a fade is running, so it has to be called again after the fade.
     */
    private void finishIntro() {
        if (game.isFading()) {
            return;
        }
        setNextState(9);
    }

    /**
     * Tiles the bottom strip across the screen width in columns as wide as animation 62. Animation
     * 61 sits between two rows of 62, the lower row touching the screen bottom, and the soft-key
     * labels are drawn on top.
     */
    public void paintScrollBackground(Graphics gfx) {
        AnimationResource cache = game.getCache();
        int screenWidth = game.getWidth();
        int screenHeight = game.getHeight();

        int backgroundWidth = cache.getFrameWidth(62, 0);
        int backgroundHeight = cache.getFrameHeight(62, 0);
        int backgroundTopHeight = cache.getFrameHeight(61, 0);

        for (int x = 0; x < screenWidth; x += backgroundWidth) {
            cache.drawAnimation(gfx, 61, 0, x, screenHeight - backgroundHeight - backgroundTopHeight);
            cache.drawAnimation(gfx, 62, 0, x, screenHeight - backgroundHeight - backgroundTopHeight - backgroundHeight);
            cache.drawAnimation(gfx, 62, 0, x, screenHeight - backgroundHeight);
        }

        paintSoftKeyLabels(gfx);
    }
    
    /**
     * The labels sit vertically in the middle of the animation 61 strip, 9 pixels in from each
     * side. A key that mapSoftKey maps to -1 has no label.
     */
    public void paintSoftKeyLabels(Graphics gfx) {
        GameCanvas ct = game;

        AnimationResource cache = ct.getCache();
        int menuBackgroundHeight = cache.getFrameHeight(62, 0);
        final int PADDING = 9;
        int labelY = ct.getHeight() - (cache.getFrameHeight(61, 0) >> 1) - menuBackgroundHeight + 2;
        int leftLabel = ct.mapSoftKey(ct.getLeftSoftKey());
        int rightLabel = ct.mapSoftKey(ct.getRightSoftKey());
        if (leftLabel != -1) {
            ct.drawTextById(gfx, leftLabel, PADDING, labelY, 6);
        }
        if (rightLabel != -1) {
            ct.drawTextById(gfx, rightLabel, ct.getWidth() - PADDING, labelY, 10);
        }
    }
}
