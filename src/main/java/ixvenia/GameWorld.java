/*
 * Runs the game state for a tile-map role-playing game on a small-screen Java ME device: the field
 * map and its actors, the field menus, a shop, turn-based battles, scripted events, and saving to
 * record stores. update is called once per frame with the held key. It advances the phase kept in
 * packedStat byte 0 and sends keys either to the hero and actors or to handleModeKey. It also
 * counts down the event timers and rebuilds the draw queue when dirty asks for it. paint draws the
 * map and actors, or in mode 8 the battle screen that the state machine in handleStateKey drives.
 * Most shared data sits in packed arrays (units, enemies, frame, scratch, viewConfig), so every
 * method must read each index with the same meaning.
 */
package ixvenia;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Depends on the SwordGameCanvas passed in for strings, animations, images and blocking dialogs
 * such as showText, confirm and runMenu. The methods read and write the fields below directly,
 * with no accessors.
 */
public final class GameWorld
{
    /**
     * Set while a level is being swapped (loadGame, the warp command in runScript). paint draws
     * nothing while it is set, and the next update runs the screen transitions and clears it.
     */
    private boolean suspended;

    /**
     * When set, update returns true at once. It is cleared by resetGame and set again on game
     * over, on a failed enterLevel, or by script command 9 with value 101.
     */
    private boolean finished;

    /**
     * Toggled by key 42 in update. It is stored both in the game save and in its own "sound"
     * record store, and the music helpers do nothing while it is false.
     */
    private boolean soundOn;

    /**
     * Redraw flags: centerView sets bit 1, bit 2 makes update rebuild drawQueue while no menu is
     * open, and 127 marks everything. paint resets it to 0.
     */
    protected byte dirty;

    /**
     * Index into units of the character shown by the field menus. onNavigateKey cycles it past
     * locked units, and drawPanelHeader and the lists read it.
     */
    private short menuUnit;

    byte[] sfxSelect;

    byte[] sfxAttack;

    byte[] sfxHurt;

    byte[] sfxBuy;

    byte[] sfxVictory;

    /**
     * Image ids of the field map, passed to screen.adjustImageRefs whenever a battle ends so the
     * map can be shown again.
     */
    protected short[] mapIds;

    protected short[] battleImageIds;

    protected SwordGameCanvas screen;

    /**
     * Three damage numbers, each {x, y, value, age}. A value of -1 marks a free row; addPopup
     * fills the first free row and drawPopups ages and raises them.
     */
    private int[][] popups;

    /**
     * Visible actors, sorted by draw order through insertSprite. drawWorld walks the queue
     * alongside the tile rows and relies on that order.
     */
    protected Vector drawQueue;

    protected Vector pendingSprites;

    static int tileSize;

    /**
     * Either 0 or 1: selects the equipment column units[..][10 + equipSlot] being edited. Up and
     * down toggle it while mode is 3.
     */
    private short equipSlot;

    private boolean fleeBlocked;

    // per unit: 0 id, 1 exp, 2 hp, 3 hp factor, 4 str, 5 def, 6 dex, 7 ep factor, 8 ep, 9 unlocked,
    // 10/11 equipped items, 13/14 position, 15 chosen skill, 16 action or target, 17 shake timer
    private short[][] units;

    /**
     * Starting rows that resetGame copies value by value into units, so their layout matches the
     * units comment above.
     */
    private short[][] defaultUnits;

    // per enemy: 0 id, 1 level, 2 max hp, 3 hp, 4-7 stats, 8/9 position, 10 counter flag, 11 shake timer
    private short[][] enemies;

    /**
     * Size of one command icon cell in the battle menu; menuSlots is laid out in steps of cellW
     * and cellH.
     */
    private short cellH;

    private short menuCursor;

    private short cellW;

    /**
     * Top-left corner of the middle command cell, so the five-cell cross in menuSlots is centered
     * on the screen.
     */
    private int centerX;

    private int centerY;

    /**
     * Command positions in a cross: 0 fight left of center, 1 defend above, 2 skills in the
     * middle, 3 items right, 4 run below. These match the cases in handleMenuKey.
     */
    private int[][] menuSlots;

    /**
     * Actor that started the current battle through script command 9. It is disposed after a
     * victory.
     */
    private Actor pendingTarget;

    /**
     * Battle step inside mode 8, driven by handleStateKey: 0 command menu, 1 pick a character, 2
     * pick an enemy, 3 pick who gets an item, 4 skills, 5 items, 6 ally animation, 7 a short wait,
     * 8 enemy attack, 9 end of round. -1 outside battles.
     */
    private int state;

    /**
     * Step counter of the current timed battle state. allUnitsReady clears it, and drawSpriteFrame
     * uses it as the frame of one-shot attack animations.
     */
    private int stateTimer;

    /**
     * Vertical baseline of the battle scene, half the screen height plus 24. layoutUnits and the
     * backdrop frame use it.
     */
    private int baseY;

    /**
     * Full-screen flash after an attack animation. drawSpriteFrame starts it, and drawHud runs
     * four paints of it counted by flashFrame and then clears both.
     */
    private boolean flashing;

    private int flashFrame;

    /**
     * Which screen owns the keys: -1 the map, 0 the main menu, 1 status, 2 skills, 3 equipment
     * slots, 4 items, 5 choosing equipment, 6 shop, 8 battle.
     */
    protected int mode;

    /**
     * Stock count of each item index, 29 entries. The item's stats come from queryItemStat table 1
     * at the same index.
     */
    private byte[] inventory;

    /**
     * Pixel width and height of a map cell, copied from viewConfig[10] and [11] by enterLevel.
     * findSpriteAt works in these units.
     */
    protected byte[] cellSize;

    private InputStream midiStream = null;

    /**
     * Experience needed for each level. getLevel returns the index i with levelExp[i] <= exp <
     * levelExp[i + 1], capped at the last index, 13.
     */
    private short[] levelExp;

    /**
     * First listItems index shown. listCursor is the highlighted row inside the visible window, so
     * the selected entry is always listItems[listTop + listCursor].
     */
    private short listTop;

    /**
     * Indexes shown by the current list, filled by buildList. Unused entries are -1, which the
     * confirm handlers read as an empty row.
     */
    private short[] listItems;

    /**
     * Per unit and skill slot, {learned, experience}; -1 in the first value means not learned.
     * Each unit starts with its own pair learned: unit 0 slots 0 and 1, unit 1 slots 2 and 3, unit
     * 2 slots 4 and 5.
     */
    private short[][][] skillLevels;

    /**
     * Projection bytes of the loaded level: [0] view type, [1] to [5] the bit shifts of the tile
     * layers, [6] to [9] the screen steps per cell, [10] and [11] the cell size.
     */
    protected byte[] viewConfig;

    protected byte[] battleViewConfig;

    /**
     * Two entries per ground value v. Entry 2v - 2 is the image drawn by drawBackground, and entry
     * 2v - 1 is the blocking mask read by findSpriteAt, where bit l blocks quarter l and 15 blocks
     * the whole cell.
     */
    protected short[] tileImages;

    /**
     * Starts at 1000 after resetGame. Battles, the shop, fleeing and script rewards change it.
     */
    private int gold;

    /**
     * Cell steps {dx, dy} for direction 0 left, 1 right, 2 up and 3 down. cellToPixel scales them
     * by a distance.
     */
    static byte[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    // 0 frame counter, 1 and 2 packed values (see packedStat)
    protected int[] frame;

    /**
     * 1024 one-bit flags held in 32 words. Script command 10 writes them, and they are saved with
     * the game.
     */
    private int[] unlockFlags;

    /**
     * Event words of the loaded level. Entry 0 is the level's own script run by playEvent, and its
     * length sizes the level's save array.
     */
    protected int[][] levelScripts;

    protected int[][] battleScripts;

    /**
     * Packed map cells indexed [row][column]. Each layer is read as (cell >> viewConfig[layer +
     * 1]) & tileMasks[layer]: layer 0 ground, 1 overlay, 2 sprite, 3 trigger.
     */
    protected int[][] tileGrid;

    protected int[][] battleTileGrid;

    protected int[] tileMasks;

    /**
     * One byte array per level, null until the level is first entered. It holds script and actor
     * progress and is written to the save record.
     */
    private byte[][] levelSaves;

    /**
     * For the loaded level, [0] maps overlay layer values to animation ids and [1] maps sprite
     * layer values; [1][0] is also the hero's animation.
     */
    protected byte[][] spriteIds;

    /**
     * animIds[1] maps a battle sprite set, either a unit id or an enemy set number, to the
     * animation drawn by drawSpriteFrame.
     */
    protected byte[][] animIds;

    /**
     * Visible region {left, top, right, bottom} in screen pixels. centerView sets it, and it is
     * passed to every draw call.
     */
    private short[] clipRect;

    /**
     * Shared view data: [0] and [1] the last converted point; [2] to [5] the visible first column,
     * first row, end column and end row (ends exclusive); [6] and [7] the view offset; [8] and [9]
     * the map size in pixels; [10] and [11] the map columns and rows.
     */
    protected short[] scratch;

    /**
     * Two-entry output array for item names from queryItemStat. Many draws reuse it, so its
     * content lasts only until the next call.
     */
    private String[] textBuffer;

    /**
     * Every actor of the current level, in the order enterLevel created them. saveGame and
     * loadGame depend on that order matching.
     */
    protected Vector sprites;

    /**
     * Rows drawn by the list menus: the screen height in lines minus 5, lowered by buildList to
     * listCount.
     */
    private short visibleRows;

    protected PlayerActor hero;

    private Player menuMusic;

    private Player battleMusic;

    private Random random;

    /**
     * Unit being given orders in battle. layoutUnits leaves it on the last living unit.
     */
    private short selUnit;

    /**
     * Unit that receives an item in battle state 3.
     */
    private short moveTarget;

    /**
     * Enemy under the target arrow in state 2. layoutUnits leaves it on the last present enemy.
     */
    private short selEnemy;

    private int highlightColor;

    private short listCursor;

    /**
     * Per skill and skill level: {experience needed, strength bonus, defense bonus, energy cost}.
     * getSkillLevel and computeAttack read it.
     */
    private byte[][][] levelTable;

    protected String[][] levelTexts;

    protected String[][] battleTexts;

    /**
     * Record store holding the single saved game.
     */
    private String saveName;

    private short listCount;

    /**
     * Stat tables for queryItemStat, loaded on first use: 0 enemy stats, 1 item stats.
     */
    private Vector[] slotLists;

    static
    {
        tileSize = 12;
    }

    /**
     * Builds the starting tables, then resetGame copies defaultUnits and clears progress. maxUnits
     * sizes levelSaves, one slot per level index.
     */
    public GameWorld(SwordGameCanvas screen, int maxUnits)
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        soundOn = true;
        saveName = "gameSwordMan2";
        cellSize = new byte[] {24, 24};
        dirty = 127;
        finished = true;
        unlockFlags = new int[32];
        frame = new int[3];
        random = new Random();
        suspended = false;
        mode = -1;
        state = -1;
        selUnit = 0;
        selEnemy = 0;
        moveTarget = 0;
        baseY = SwordGameCanvas.screenHeight / 2 + 24;
        menuCursor = 0;
        cellW = 20;
        cellH = 20;
        // Example: a 176 pixel wide screen gives centerX = (176 - 20) / 2 = 78.
        centerX = (SwordGameCanvas.screenWidth - cellW) / 2;
        centerY = (SwordGameCanvas.screenHeight - cellH) / 2;
        menuSlots = new int[][] {{centerX - cellW, centerY}, {centerX, centerY - cellH}, {centerX, centerY},
            {centerX + cellW, centerY}, {centerX, centerY + cellH}};
        listItems = new short[36];
        listCursor = 0;
        listCount = 0;
        visibleRows = 4;
        listTop = 0;
        equipSlot = 0;
        highlightColor = 0x8C948D;
        slotLists = new Vector[2];
        textBuffer = new String[] {"", ""};
        stateTimer = 0;

        // These values are replaced by defaultUnits when resetGame runs later in this constructor.
        units = new short[][] {
            {0, 0, 200, 10, 200, 100, 100, 10, 100, 1, -1, -1, 0, 0, 0, -1, -1, -1},
            {1, 0, 200, 10, 100, 100, 100, 10, 100, 0, -1, -1, 0, 0, 0, -1, -1, -1},
            {2, 100, 2000, 100, 100, 100, 100, 10, 100, 0, -1, -1, 0, 0, 0, -1, -1, -1}};

        // Column 3 times 20 gives maximum HP and column 7 times 10 gives maximum energy. Unit 0
        // therefore starts at 240 of 240 HP and 120 of 120 energy.
        defaultUnits = new short[][] {
            {0, 0, 240, 12, 250, 100, 120, 12, 120, 1, -1, -1, 0, 0, 0, -1, -1, 0},
            {1, 0, 160, 8, 200, 80, 80, 8, 80, 0, -1, -1, 0, 0, 0, -1, -1, 0},
            {2, 0, 200, 10, 150, 120, 100, 10, 100, 0, -1, -1, 0, 0, 0, -1, -1, 0}};

        levelExp = new short[] {0, 30, 70, 130, 210, 340, 470, 810, 1280, 2090, 3370, 5460, 8830, 14290};

        // Only the first row is a present enemy here; startBattle clears every row before
        // spawning.
        enemies = new short[][] {
            {3, 1, 100, 100, 100, 100, 100, 100, 0, 0, -1, -1}, {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1},
            {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1}};

        gold = 0;
        menuUnit = 0;
        inventory = new byte[29];

        levelTable = new byte[][][] {
            {{0, 20, 0, 10}, {20, 40, 0, 20}, {30, 60, 0, 30}, {60, 80, 0, 40}, {90, 100, 0, 60}},
            {{0, 40, 0, 25}, {25, 60, 0, 45}, {40, 80, 0, 60}, {65, 100, 0, 80}, {105, 120, 0, 100}},
            {{0, 0, 20, 15}, {15, 0, 30, 20}, {30, 0, 40, 25}, {45, 0, 50, 30}, {75, 0, 60, 35}},
            {{0, 0, 40, 30}, {20, 0, 60, 40}, {35, 0, 80, 50}, {55, 0, 100, 60}, {90, 0, 125, 70}},
            {{0, 0, 20, 15}, {15, 0, 30, 20}, {30, 0, 40, 25}, {45, 0, 50, 30}, {75, 0, 60, 35}},
            {{0, 0, 40, 30}, {20, 0, 60, 40}, {35, 0, 80, 50}, {55, 0, 100, 60}, {90, 0, 125, 70}}};

        skillLevels = new short[][][] {{{0, 0}, {0, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}},
            {{-1, 0}, {-1, 0}, {0, 0}, {0, 0}, {-1, 0}, {-1, 0}},
            {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {0, 0}, {0, 0}}};

        popups = new int[][] {{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};

        sfxSelect = new byte[] {2, 74, 58, 64, 4, 0, 11, 30, -126, 48, 41, 2, 112, 0};

        sfxAttack = new byte[] {2, 74, 58, 64, 4, 0, 21, 30, -126, 48, 41, 2, 80, 43, 2, 112, 45, 2, -80, 35, 0, 0};

        sfxHurt = new byte[] {2, 74, 58, 64, 4, 0, 17, 34, -126, 40, 48, -126, -52,
            42, -62, 108, 34, -48, 0};

        sfxBuy = new byte[] {2, 74, 58, 64, 4, 0, 21, 30, -126, -80, 43, 2, -112, 41, 2, 112, 41, 2, 80, 35, 0, 0};

        sfxVictory = new byte[] {2, 74, 58, 64, 4, 0, 83, 22, 84, -92, -32, 86, 4, -40, 68, -88, 57, 4, -111, -126, 14,
            48, -47, 72, 48, -45, 14, 33, 36, 80, 77, 6, 16, 84, -92, -32, 86, 4, -40, 68, -88, 57, 4, -111, -126, 14,
            48, -47, 72, 48, -45, 14, 33, 36, 80, 77, 8, 56, -125, 64, 0};

        fleeBlocked = false;
        flashing = false;
        flashFrame = 0;
        this.screen = screen;

        scratch = new short[12];
        spriteIds = new byte[2][];
        animIds = new byte[2][];
        clipRect = new short[4];

        // The first clip leaves a band one cell high at the top and the bottom. centerView later
        // replaces it with the full screen or the centered map area.
        clipRect[0] = 0;
        clipRect[1] = cellSize[0];
        clipRect[2] = SwordGameCanvas.screenWidth;
        clipRect[3] = (short) (SwordGameCanvas.screenHeight - cellSize[0]);
        levelSaves = new byte[maxUnits][];
        sprites = new Vector();
        drawQueue = new Vector();
        pendingSprites = new Vector();
        hero = new PlayerActor(this);
        // Seeding with the clock makes battle rolls differ between runs.
        random.setSeed(System.currentTimeMillis());

        for (int i = 0; i < slotLists.length; i++)
        {
            slotLists[i] = new Vector(1);
        }

        // resetGame needs hero, levelSaves and the arrays above, so it can only run once they
        // exist.
        resetGame();
        new Sound(sfxSelect, Sound.FORMAT_TONE);
        new Sound(sfxAttack, Sound.FORMAT_TONE);
        new Sound(sfxHurt, Sound.FORMAT_TONE);
        new Sound(sfxBuy, Sound.FORMAT_TONE);
        new Sound(sfxVictory, Sound.FORMAT_TONE);

        // If a resource is missing or no MIDI player can be made, the exception is swallowed and a
        // player field stays null. The music methods then fail inside their own try blocks and do
        // nothing.
        try
        {
            midiStream = getClass().getResourceAsStream("/0.mid");
            menuMusic = Manager.createPlayer(midiStream, "audio/midi");
            midiStream = getClass().getResourceAsStream("/1.mid");
            battleMusic = Manager.createPlayer(midiStream, "audio/midi");
        }
        catch (Exception e) { }

        // Read last, so a stored sound setting replaces the default true set above.
        loadSoundSettings();
    }

    /**
     * Returns false while any present, unlocked, living unit still has no action (column 16 below
     * 0). Once all have one, it also zeroes stateTimer and frame[0], so the timed states and
     * attack animations that follow start from their first step.
     */
    final boolean allUnitsReady()
    {
        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][16] < 0 && units[i][2] > 0)
            {
                return false;
            }
        }

        stateTimer = 0;
        frame[0] = 0;
        return true;
    }

    /**
     * True when no unit queued a real attack. Values below 5 are enemy indexes; 8 and 9 mean item
     * or defend, so when every unit chose one of those the ally animation is skipped.
     */
    final boolean noUnitsFighting()
    {
        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][16] < 5 && units[i][2] > 0)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Key handler for mode 6. Back closes the shop to the map, confirm buys one of the highlighted
     * item after a price check and a yes/no dialog, and other keys move the list.
     */
    final void handleShopKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = -1;
                return;

            case -6:
            case -5:
            case 53:
            {
                short idx = listItems[listTop + listCursor];
                // Field 9 of the item table is the price, the same value drawInventoryMenu shows
                // in the shop.
                int cost = queryItemStat(1, idx, 9, 0, null, false);

                if (gold < cost)
                {
                    screen.showText(screen.getString(17, 4), null);
                    return;
                }

                if (screen.confirm(screen.getString(17, 6)))
                {
                    inventory[idx]++;
                    gold -= cost;
                }

                return;
            }

            default:
                onNavigateKey(key);
                return;
        }
    }

    /**
     * Keys -1 to -4 and the digits 2, 8, 4, 6 (codes 50, 56, 52, 54) mean up, down, left, right;
     * -5, -6 and digit 5 confirm; -7 goes back. Left and right step menuUnit with wraparound, and
     * in battle (mode 8) they do nothing. Up and down move the list, or in mode 3 switch the
     * equipment slot.
     */
    final void onNavigateKey(int key)
    {
        switch (key)
        {
            case -4:
            case 54:
                if (mode == 8)
                {
                    break;
                }

                if (menuUnit < units.length - 1)
                {
                    menuUnit++;
                }
                else
                {
                    menuUnit = 0;
                }

                // Recursing with the same key skips a locked unit, and the recursion stops at the
                // first unlocked one.
                if (units[menuUnit][9] == 0)
                {
                    onNavigateKey(54);
                }

                // The skills screen lists the current character's skills, so it is rebuilt after
                // switching.
                if (mode == 2)
                {
                    buildList(0, 2);
                }

                break;

            case -3:
            case 52:
                if (mode == 8)
                {
                    break;
                }

                if (menuUnit > 0)
                {
                    menuUnit--;
                }
                else
                {
                    menuUnit = (short) (units.length - 1);
                }

                if (units[menuUnit][9] == 0)
                {
                    onNavigateKey(52);
                }

                if (mode == 2)
                {
                    buildList(0, 2);
                }

                break;

            case -2:
            case 56:
                if (mode == 3)
                {
                    // 1 - equipSlot flips between 0 and 1, so up and down both just switch slots.
                    equipSlot = (short) (1 - equipSlot);
                    break;
                }

                moveListDown();
                break;

            case -1:
            case 50:
                if (mode == 3)
                {
                    equipSlot = (short) (1 - equipSlot);
                    break;
                }

                moveListUp();
                break;

            default:
                break;
        }

        screen.resetInput();
    }

    /**
     * Moves the highlight down inside the window, then scrolls the window until its last row shows
     * the last item. Example: 6 items and 4 rows give cursor 0 to 3, then listTop 1 and 2, after
     * which the key does nothing.
     */
    final void moveListDown()
    {
        if (listCursor + 1 < visibleRows)
        {
            listCursor++;
            return;
        }

        if (listTop + visibleRows < listCount)
        {
            listTop++;
        }
    }

    /**
     * Key handler for battle state 0, the cross of five command icons. Direction keys move
     * menuCursor through the map table, confirm runs the command under it, and back returns to
     * choosing a character.
     */
    final void handleMenuKey(int key)
    {
        int direction = -1;

        // next menu slot for each direction
        byte[][] map = {{3, 2, 1, 4}, {0, 3, 4, 2}, {0, 3, 1, 4}, {2, 0, 1, 4}, {0, 3, 2, 1}};

        // map rows are the current slot and its columns are the direction set below: 0 left, 1
        // right, 2 up, 3 down. From the middle slot 2, left leads to 0, right to 3, up to 1 and
        // down to 4, the same cross as menuSlots.
        switch (key)
        {
            case -7:
                state = 1;
                break;

            case -6:
            case -5:
            case 53:
                switch (menuCursor)
                {
                    case 0: //fight
                        // If every unit already has orders, fight goes straight to the attack
                        // animation. Otherwise the enemy picker opens, and key 50 fed to state 2
                        // steps selEnemy over any empty rows.
                        if (allUnitsReady())
                        {
                            state = 6;
                            break;
                        }

                        state = 2;
                        handleStateKey(50);
                        break;

                    case 1: //defend
                        // 9 marks defend; enemyTurn halves the damage taken by a unit with this
                        // value.
                        units[selUnit][16] = 9;

                        if (allUnitsReady())
                        {
                            // When no unit attacks, the ally animation is skipped and the enemies
                            // act at once (state 8).
                            if (noUnitsFighting())
                            {
                                state = 8;
                                break;
                            }

                            state = 6;
                            break;
                        }

                        // allUnitsReady was false, so some unit still needs orders; key 56 moves
                        // selUnit forward to it.
                        state = 1;
                        handleStateKey(56);
                        break;

                    case 2: //skills
                        state = 4;
                        // Skills are listed for the unit giving orders.
                        menuUnit = selUnit;
                        buildList(0, 2);
                        break;

                    case 3: //items
                        state = 5;
                        // List kind 7 holds items of type 0 that are in stock.
                        buildList(0, 7);
                        break;

                    case 4: //run away
                        // Fleeing a battle costs 50 gold and is refused in a battle that cannot be
                        // fled.
                        if (fleeBlocked)
                        {
                            screen.showText(screen.getString(17, 12), null);
                            break;
                        }

                        if (gold >= 50)
                        {
                            String s = screen.getString(17, 16);
                            String[] args = {"50"};
                            String s2 = screen.formatText(s, args);

                            gold -= 50;
                            screen.showText(s2, null);
                            // Leaving the battle frees the battle scene and restores the map
                            // images before returning to the map.
                            screen.unloadBattleScene(this);
                            System.gc();
                            screen.adjustImageRefs(mapIds, 3);

                            mode = -1;
                            state = -1;
                            screen.resetInput();
                            break;
                        }

                        screen.showText(screen.getString(17, 17), null);
                        break;

                    default:
                        break;
                }

                break;

            case -4:
            case 54:
                direction = 1;
                break;

            case -3:
            case 52:
                direction = 0;
                break;

            case -2:
            case 56:
                direction = 3;
                break;

            case -1:
            case 50:
                direction = 2;
                break;

            default:
                break;
        }

        if (direction != -1)
        {
            menuCursor = map[menuCursor][direction];
        }

        screen.resetInput();
    }

    /**
     * Battle state machine, called through handleModeKey once per update while mode is 8, with
     * whatever key is held. States 0 to 5 react to keys; states 6 to 9 ignore them and advance
     * with time, 6 and 8 only on even frames. Several branches call it again with key 50 or 56 to
     * move a selection past entries that cannot be chosen.
     */
    final void handleStateKey(int key)
    {
        switch (state)
        {
            case 0: //choosing a command
                handleMenuKey(key);
                return;

            case 1: //selecting a character
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        state = 0;
                        break;

                    case -2:
                    case 56:
                        if (selUnit < units.length - 1)
                        {
                            selUnit++;
                        }
                        else
                        {
                            selUnit = 0;
                        }

                        // A unit can be selected only if it is present, unlocked, without orders
                        // and alive; otherwise the same key is fed again to skip it, ending at the
                        // first eligible unit.
                        if (units[selUnit][0] != -1 && units[selUnit][9] != 0 && units[selUnit][16] < 0
                            && units[selUnit][2] != 0)
                        {
                            break;
                        }

                        handleStateKey(56);
                        break;

                    case -1:
                    case 50:
                        if (selUnit > 0)
                        {
                            selUnit--;
                        }
                        else
                        {
                            selUnit = (short) (units.length - 1);
                        }

                        if (units[selUnit][0] != -1 && units[selUnit][9] != 0 && units[selUnit][16] < 0
                            && units[selUnit][2] != 0)
                        {
                            break;
                        }

                        handleStateKey(50);
                        break;

                    default:
                        break;
                }

                return;

            case 2: //selecting an enemy
                switch (key)
                {
                    case -7:
                        // Back also clears a skill picked in state 4, then returns to character
                        // choice.
                        units[selUnit][15] = -1;
                        units[selUnit][16] = -1;
                        state = 1;
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // Values below 5 in column 16 are enemy indexes, which allyAttacks uses as
                        // the target.
                        units[selUnit][16] = selEnemy;

                        if (allUnitsReady())
                        {
                            state = 6;
                            break;
                        }

                        state = 1;
                        handleStateKey(56);
                        break;

                    case -2:
                    case 56:
                        if (selEnemy < enemies.length - 1)
                        {
                            selEnemy++;
                        }
                        else
                        {
                            selEnemy = 0;
                        }

                        // Empty enemy rows are skipped by feeding the key again.
                        if (enemies[selEnemy][0] == -1)
                        {
                            handleStateKey(56);
                        }

                        break;

                    case -1:
                    case 50:
                        if (selEnemy > 0)
                        {
                            selEnemy--;
                        }
                        else
                        {
                            selEnemy = (short) (enemies.length - 1);
                        }

                        if (enemies[selEnemy][0] == -1)
                        {
                            handleStateKey(50);
                        }

                        break;

                    default:
                        break;
                }

                return;

            case 3: //choosing who gets the item
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                    {
                        // 8 marks an item turn. The item is applied now, not during the animation.
                        units[selUnit][16] = 8;
                        short idx = listItems[listCursor + listTop];

                        // Stock is taken before applyItem raises the HP and energy of moveTarget,
                        // each up to its maximum.
                        inventory[idx]--;
                        applyItem(moveTarget, idx);

                        if (allUnitsReady())
                        {
                            if (noUnitsFighting())
                            {
                                state = 8;
                                break;
                            }

                            state = 6;
                            break;
                        }

                        state = 1;
                        handleStateKey(56);
                        break;
                    }

                    case -2:
                    case 56:
                        if (moveTarget < units.length - 1)
                        {
                            moveTarget++;
                        }
                        else
                        {
                            moveTarget = 0;
                        }

                        // Items may go to any present, unlocked, living unit, including one that
                        // already has orders.
                        if (units[moveTarget][0] != -1 && units[moveTarget][9] != 0 && units[moveTarget][2] != 0)
                        {
                            break;
                        }

                        handleStateKey(56);
                        break;

                    case -1:
                    case 50:
                        if (moveTarget > 0)
                        {
                            moveTarget--;
                        }
                        else
                        {
                            moveTarget = (short) (units.length - 1);
                        }

                        if (units[moveTarget][0] != -1 && units[moveTarget][9] != 0 && units[moveTarget][2] != 0)
                        {
                            break;
                        }

                        handleStateKey(50);
                        break;

                    default:
                        break;
                }

                return;

            case 4: //choosing a skill
                switch (key)
                {
                    case -7:
                        state = 0;
                        return;

                    case -6:
                    case -5:
                    case 53:
                    {
                        short idx;

                        // -1 is an empty row of the list.
                        if ((idx = listItems[listCursor + listTop]) != -1)
                        {
                            // The energy check uses the cost at the skill's current level, the
                            // same value computeAttack later subtracts. Example: skill 0 at level
                            // 1 costs levelTable[0][1][3] = 20 energy.
                            int lv = getSkillLevel(selUnit, idx);

                            if (units[selUnit][8] < levelTable[idx][lv][3])
                            {
                                screen.showText(screen.getString(17, 7), null);
                                return;
                            }

                            // Only the skill is stored here. The target is chosen next in state 2,
                            // where confirm sets column 16.
                            units[selUnit][15] = idx;

                            if (allUnitsReady())
                            {
                                state = 6;
                            }
                            else
                            {
                                state = 2;
                                handleStateKey(50);
                            }

                            return;
                        }

                        return;
                    }

                    default:
                        onNavigateKey(key);
                        return;
                }

            case 5: //choosing an item
                switch (key)
                {
                    case -7:
                        state = 0;
                        return;

                    case -6:
                    case -5:
                    case 53:
                    {
                        if (listItems[listCursor + listTop] != -1)
                        {
                            // The receiver starts at the unit giving orders; state 3 lets the
                            // player move it.
                            moveTarget = selUnit;
                            state = 3;
                            return;
                        }

                        return;
                    }

                    default:
                        onNavigateKey(key);
                        return;
                }

            case 6: //allies attack
                // Runs on even frames only, so the 18 steps take about 36 updates. The hits land
                // at step 12, after part of the attack animation has played.
                if (frame[0] % 2 == 0)
                {
                    if (stateTimer >= 18)
                    {
                        state = 8;
                        stateTimer = 0;
                        boolean allDead = true;

                        for (int i = 0; i < enemies.length; i++)
                        {
                            if (enemies[i][0] != -1 && enemies[i][3] <= 0) //remove dead enemy
                            {
                                layoutUnits();
                                enemies[i][0] = -1;
                            }

                            if (enemies[i][0] != -1 && enemies[i][3] > 0)
                            {
                                allDead = false;

                                // A surviving enemy arms a counter with chance 19 in 100 (values
                                // 81 to 99 of 0 to 99), which doubles its next hit in enemyTurn.
                                if (Math.abs(random.nextInt() % 100) > 80)
                                {
                                    enemies[i][10] = 1; //get ready for counter
                                }
                            }
                        }

                        if (allDead)
                        {
                            // Experience is based on the first enemy's level and the level of
                            // menuUnit, and every living, unlocked unit receives the same amount.
                            // Example: enemy level 1 and menuUnit at level 0 give (1 + 1) * 4 / 1
                            // = 8.
                            int lv = getLevel(menuUnit, units[menuUnit][1]);
                            int expGain = (enemies[0][1] + 1) * 4 / (lv + 1);

                            String s = screen.getString(17, 0);
                            String[] args = {"" + expGain};
                            String s1 = screen.formatText(s, args);
                            screen.showText(s1, null);

                            // Gold is 50 to 250 in steps of 50, paid with chance 79 in 100 (values
                            // 21 to 99).
                            int reward = (1 + Math.abs(random.nextInt() % 5)) * 50;

                            if (Math.abs(random.nextInt() % 100) > 20)
                            {
                                gold += reward;

                                if (reward > 0)
                                {
                                    screen.showText(screen.getString(17, 1) + Integer.toString(reward), null);
                                }
                            }

                            if (Math.abs(random.nextInt() % 100) > 20)
                            {
                                // Drops 1 to 3 of one of items 5 to 8, also with chance 79 in 100.
                                int item = 5 + Math.abs(random.nextInt() % 4);
                                int count = 1 + Math.abs(random.nextInt() % 3);
                                String s2 = screen.getString(17, 5);

                                inventory[item] += count;
                                String[] args2 = {"", "" + (count > 0 ? "+" + Integer.toString(count)
                                    : Integer.toString(count))};
                                // Writes the item name into args2[0] so the message can show it.
                                queryItemStat(1, item, 0, 0, args2, false);
                                String s3 = screen.formatText(s2, args2);
                                screen.showText(s3, null);
                            }

                            if (units[0][9] == 1 && units[0][2] > 0)
                            {
                                // The level is compared before and after adding expGain. A change
                                // raises growth columns 3 to 7 once, even if expGain crosses more
                                // than one threshold, and current HP and energy stay as they were.
                                if (getLevel(0, units[0][1]) != getLevel(0, units[0][1] + expGain))
                                {
                                    screen.showText(screen.getString(17, 9), null);
                                    units[0][3] += 6;
                                    units[0][4] += 8;
                                    units[0][5] += 2;
                                    units[0][6] += 4;
                                    units[0][7] += 4;
                                }

                                units[0][1] += expGain;
                            }

                            if (units[1][9] == 1 && units[1][2] > 0)
                            {
                                if (getLevel(1, units[1][1]) != getLevel(1, units[1][1] + expGain))
                                {
                                    screen.showText(screen.getString(17, 10), null);
                                    units[1][3] += 6;
                                    units[1][4] += 8;
                                    units[1][5] += 2;
                                    units[1][6] += 4;
                                    units[1][7] += 4;
                                }

                                units[1][1] += expGain;
                            }

                            if (units[2][9] == 1 && units[2][2] > 0)
                            {
                                if (getLevel(2, units[2][1]) != getLevel(2, units[2][1] + expGain))
                                {
                                    screen.showText(screen.getString(17, 15), null);
                                    units[2][3] += 6;
                                    units[2][4] += 8;
                                    units[2][5] += 2;
                                    units[2][6] += 4;
                                    units[2][7] += 4;
                                }

                                units[2][1] += expGain;
                            }

                            screen.unloadBattleScene(this);
                            screen.adjustImageRefs(mapIds, 3);

                            mode = -1;
                            state = -1;

                            pendingTarget.dispose();
                        }

                        return;
                    }

                    stateTimer++;

                    if (stateTimer == 12)
                    {
                        allyAttacks();
                    }

                    return;
                }

                break;

            case 7:
                // Waits four calls, may arm a counter on the first enemy with the same 19 in 100
                // chance, then hands over to the enemy turn.
                if (stateTimer < 4)
                {
                    stateTimer++;
                    return;
                }

                stateTimer = 0;

                if (Math.abs(random.nextInt() % 100) > 80)
                {
                    enemies[0][10] = 1;
                }

                state = 8;
                return;

            case 8: //wait, then the enemies attack
                if (frame[0] % 2 == 0)
                {
                    // Twelve even-frame steps let the enemy attack animation play before damage is
                    // applied; drawEnemies shows animation 1 or 2 in this state.
                    if (stateTimer < 12)
                    {
                        stateTimer++;
                    }
                    else
                    {
                        state = 9;
                        stateTimer = 0;
                        enemyTurn();
                    }

                    return;
                }

                break;

            case 9: //wait, then start the next round
                if (stateTimer < 6)
                {
                    stateTimer++;
                    return;
                }

                stateTimer = 0;
                // Clears every unit's orders and the enemies' counter flags for the next round.
                // Key 50 then selects the previous unit that can take orders.
                clearTurnFlags();

                state = 1;
                handleStateKey(50);
                break;

            default:
                break;
        }
    }

    /**
     * Sends a key to the handler of the open screen, then clears the input. In mode 0 it runs the
     * main menu dialog inside screen.runMenu, which returns a choice or -1.
     */
    final void handleModeKey(int key)
    {
        switch (mode)
        {
            case 0:
            {
                int current;

                if ((current = screen.runMenu(screen.splitLines(screen.strings[14]), 4, -1, -1, true)) == -1)
                {
                    mode = -1;
                    break;
                }

                // The choice plus one is both the new mode and the list kind; choice 0 opens
                // status, which is mode 1 with list 1.
                buildList(0, current + 1);
                mode = current + 1;
                break;
            }

            case 1:
                handleStatusKey(key);
                break;

            case 2:
                handleSkillMenuKey(key);
                break;

            case 3:
                handleEquipMenuKey(key);
                break;

            case 4:
                handleItemKey(key);
                break;

            case 5:
                handleEquipKey(key);
                break;

            case 6:
                handleShopKey(key);
                break;

            case 8:
                handleStateKey(key);
                break;

            default:
                break;
        }

        screen.resetInput();
    }

    /**
     * Key 49 on the map searches, with a box twice the hero's half-size from packed bits 16 to 23
     * and 24 to 31, for an actor touching the hero and sends it update command 7. findSpriteAt
     * returns the hero itself when only terrain blocks, so that result counts as nothing found and
     * shows a message with the hero's portrait.
     */
    final void attackAtHero()
    {
        Actor sprite;

        if ((sprite = findSpriteAt(hero.pos[0], hero.pos[1], (hero.packed >> 16 & 0xff) << 1,
            (hero.packed >> 24 & 0xff) << 1, hero, false)) != null && sprite != hero)
        {
            sprite.update(7, 0);
        }
        else
        {
            screen.showText(screen.getString(17, 2), hero.lastFrame());
        }

        screen.resetInput();
    }

    /**
     * Mode 5, choosing the item for equipSlot. Confirm on an empty row (-1) takes the equipped
     * item off and returns it to the inventory; on an item it swaps, taking the new one out of
     * stock and returning the old one. Each confirm goes back to the slot screen, mode 3.
     */
    final void handleEquipKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = 3;
                return;

            case -6:
            case -5:
            case 53:
            {
                short idx;

                if ((idx = listItems[listTop + listCursor]) == -1) //unequip item
                {
                    if (units[menuUnit][10 + equipSlot] == -1) //no item equipped
                    {
                        return;
                    }

                    inventory[units[menuUnit][10 + equipSlot]]++; //return item
                    units[menuUnit][10 + equipSlot] = -1;
                }
                else if (units[menuUnit][10 + equipSlot] == -1) //no item equipped
                {
                    units[menuUnit][10 + equipSlot] = idx;
                    inventory[idx]--;
                }
                else
                {
                    inventory[units[menuUnit][10 + equipSlot]]++; //return old item

                    units[menuUnit][10 + equipSlot] = idx;
                    inventory[idx]--;
                }

                mode = 3;
                return;
            }

            case -2:
            case -1:
            case 50:
            case 56:
                onNavigateKey(key);
                break;

            default:
                break;
        }
    }

    /**
     * Mode 3: confirm opens mode 5 with the in-stock items that fit equipSlot. For the first slot
     * these are only items whose owner field equals menuUnit.
     */
    final void handleEquipMenuKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = 0;
                return;

            case -6:
            case -5:
            case 53:
                mode = 5;
                buildList(6, 3);
                return;

            default:
                onNavigateKey(key);
                return;
        }
    }

    /**
     * Mode 4 uses a consumable from the field menu. With unit 1 unlocked the player picks a
     * receiver and -1 cancels; otherwise unit 0 receives it.
     */
    final void handleItemKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = 0;
                return;

            case -6:
            case -5:
            case 53:
            {
                short idx;

                if ((idx = listItems[listTop + listCursor]) == -1)
                {
                    return;
                }

                if (inventory[idx] < 1)
                {
                    return;
                }

                // Field 1 equal to 0 marks items usable from the menu; confirm on any other item
                // does nothing.
                if (queryItemStat(1, idx, 1, 0, textBuffer, false) == 0)
                {
                    int target = 0;

                    if (units[1][9] == 1)
                    {
                        target = screen.showAndGetIndex(screen.getString(17, 11),
                            screen.splitLines(screen.strings[9]));
                    }

                    if (target != -1)
                    {
                        applyItem(target, idx);
                        inventory[idx]--;

                        int[] effects;

                        // applyItem with -1 only reads the effects, here to report the item's HP
                        // and energy amounts.
                        if ((effects = applyItem(-1, idx))[0] > 0)
                        {
                            String s = screen.getString(17, 13);
                            String[] args = {"" + effects[0]};
                            String s2 = screen.formatText(s, args);
                            screen.showText(s2, null);
                        }

                        if (effects[1] > 0)
                        {
                            String s = screen.getString(17, 14);
                            String[] args = {"" + effects[1]};
                            String s2 = screen.formatText(s, args);
                            screen.showText(s2, null);
                        }
                    }

                    return;
                }

                break;
            }

            case -2:
            case -1:
            case 50:
            case 56:
                onNavigateKey(key);
                break;

            default:
                break;
        }
    }

    /**
     * Status screen: back returns to the main menu, confirm is ignored, and other keys switch
     * character or scroll.
     */
    final void handleStatusKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = 0;
                return;

            case -6:
            case -5:
            case 53:
                return;

            default:
                onNavigateKey(key);
                return;
        }
    }

    final void handleSkillMenuKey(int key)
    {
        switch (key)
        {
            case -7:
                mode = 0;
                return;

            case -6:
            case -5:
            case 53:
                return;

            default:
                onNavigateKey(key);
                return;
        }
    }

    /**
     * Mirror of moveListDown: moves the highlight up, then scrolls the window back toward listTop
     * 0.
     */
    final void moveListUp()
    {
        if (listCursor > 0)
        {
            listCursor--;
            return;
        }

        if (listTop > 0)
        {
            listTop--;
        }
    }

    /**
     * Clears the screen to black on each paint. The map and menus draw the map and actors beneath
     * the menu, while battle (mode 8) draws only the battle screen. dirty is reset afterwards, so
     * update's next check sees no pending redraw.
     */
    final void paint(Graphics g)
    {
        if (suspended)
        {
            return; //level loading
        }

        g.setColor(0);
        g.fillRect(0, 0, SwordGameCanvas.screenWidth, SwordGameCanvas.screenHeight);

        if (mode == -1) //menu isn't open
        {
            drawBackground(g);
            drawWorld(g);
        }
        else //menu is open
        {
            if (mode != 8)
            {
                drawBackground(g);
                drawWorld(g);
            }

            drawForMode(g);
        }

        dirty = 0;
    }

    /**
     * Draws lines idx and idx + 1 of string table 15 as soft-key labels, at the bottom left and
     * bottom right; -1 draws nothing.
     */
    final void drawUnitInfo(Graphics g, int idx, int height, int width)
    {
        if (idx == -1)
        {
            return;
        }

        int y = SwordGameCanvas.screenHeight - screen.lineHeight / 2 + 2;

        screen.drawLabel(6, y, g, screen.getLine(screen.strings[15], idx), false, 0xDDF59D);
        screen.drawLabel(SwordGameCanvas.screenWidth - 6, y, g, screen.getLine(screen.strings[15], idx + 1), true,
            0xDDF59D);
    }

    /**
     * Ages each used popup once per paint: it rises 2 pixels a paint and is freed after 16 paints,
     * so a number travels 32 pixels. Its speed follows the paint rate rather than update.
     */
    final void drawPopups(Graphics g)
    {
        for (int i = 0; i < popups.length; i++) //draw the popups
        {
            if (popups[i][2] != -1)
            {
                if (popups[i][3] < 16)
                {
                    popups[i][3]++;

                    popups[i][1] -= 2;
                    SwordGameCanvas.drawWhiteText(Integer.toString(popups[i][2]),
                        popups[i][0], popups[i][1], g, 0xFFFFFF, 0);
                }
                else
                {
                    popups[i][2] = -1;
                }
            }
        }
    }

    /**
     * Draws animation aniIdx of battle set setIdx. In states 6 and 8 the action plays once with
     * stateTimer as its frame, then idle animation 0 loops on frame[0]. Example: a 5-frame attack
     * shows frames 0 to 3 while stateTimer is 0 to 3, and at stateTimer 7 to 9 the flash starts
     * once.
     */
    final void drawSpriteFrame(Graphics g, int setIdx, int aniIdx, int x, int y)
    {
        switch (state)
        {
            case 6:
            case 8:
            {
                int length = screen.animations[animIds[1][setIdx]][aniIdx].length;

                if (stateTimer < length - 1)
                {
                    screen.drawPartsFrame(g, screen.animations[animIds[1][setIdx]][aniIdx],
                        x, y, stateTimer, -1, clipRect);
                    return;
                }

                if (!flashing && flashFrame == 0 && stateTimer > length - 1 + 2 && stateTimer < length - 1 + 6)
                {
                    flashing = true;
                }

                screen.drawPartsFrame(g, screen.animations[animIds[1][setIdx]][0], x, y,
                    frame[0], -1, clipRect);
                return;
            }

            default:
                screen.drawPartsFrame(g, screen.animations[animIds[1][setIdx]][aniIdx],
                    x, y, frame[0], -1, clipRect);
                return;
        }
    }

    /**
     * Draws the battle screen: flash, enemy bars, unit bars, backdrop and fighters, then the menu
     * of the current state.
     */
    final void drawHud(Graphics g)
    {
        // The flash lasts four paints. It is black on even stateTimer, otherwise red during the
        // enemy turn and white during the ally turn, and the picture jolts vertically by up to 3
        // pixels.
        if ((state == 6 || state == 8) && flashing)
        {
            if (flashFrame < 4)
            {
                flashFrame++;
                g.setColor(stateTimer % 2 == 0 ? 0 : state == 8 ? 0xFF0000 : 0xFFFFFF);
                g.fillRect(0, 0, SwordGameCanvas.screenWidth, SwordGameCanvas.screenHeight);
                g.translate(0, random.nextInt() % 4);
            }
            else
            {
                flashFrame = 0;
                flashing = false;
            }
        }

        int y = 8;

        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] != -1)
            {
                //HP
                g.setColor(0xFFFF00);
                g.fillRect(4, y, 40, 3);

                g.setColor(0xFF0000);
                // Bar length is hp * 40 / maximum, so full HP fills 40 pixels, and the top and
                // bottom rows are 2 pixels shorter. Example: 50 of 100 HP gives 20 pixels.
                g.fillRect(5, y, enemies[i][3] * 40 / enemies[i][2] - 2, 1);
                g.fillRect(4, y + 1, enemies[i][3] * 40 / enemies[i][2], 1);

                g.setColor(0xC00808);
                g.fillRect(4, y + 2, enemies[i][3] * 40 / enemies[i][2] - 2, 1);

                y += 8;
            }
        }

        int unitY = 8;
        int start = SwordGameCanvas.screenWidth - 4 - 40;

        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][2] > 0)
            {
                //HP
                g.setColor(0xFFFF00);
                g.fillRect(start, unitY, 40, 3);

                g.setColor(0xCC00);
                // Maximum HP is the growth factor * 20 plus the item bonus, as in drawStatusMenu
                // and applyItem. Example: unit 0 at 240 HP of 12 * 20 = 240 draws the full 40
                // pixels.
                g.fillRect(start + 1, unitY, units[i][2] * 40 / (units[i][3] * 20 + computeBonus(i, 0)) - 2, 1);
                g.fillRect(start, unitY + 1, units[i][2] * 40 / (units[i][3] * 20 + computeBonus(i, 0)), 1);

                g.setColor(0x9900);
                g.fillRect(start, unitY + 2, units[i][2] * 40 / (units[i][3] * 20 + computeBonus(i, 0)) - 2, 1);

                unitY += 6;

                //EP
                g.setColor(0xFFFF00);
                g.fillRect(start, unitY, 40, 3);

                g.setColor(0xFF);
                // Maximum energy is the growth factor * 10 plus the item bonus.
                g.fillRect(start + 1, unitY, units[i][8] * 40 / (units[i][7] * 10 + computeBonus(i, 1)) - 2, 1);
                g.fillRect(start, unitY + 1, units[i][8] * 40 / (units[i][7] * 10 + computeBonus(i, 1)), 1);

                g.setColor(0x0F0FDB);
                g.fillRect(start, unitY + 2, units[i][8] * 40 / (units[i][7] * 10 + computeBonus(i, 1)) - 2, 1);

                unitY += 8;
            }
        }

        screen.drawVectorFrame(g, screen.menuSprites, SwordGameCanvas.screenWidth / 2, baseY, 0, -1);

        drawEnemies(g);
        drawUnits(g);

        switch (state)
        {
            case 0: //command menu
                for (int i = 0; i < menuSlots.length; i++)
                {
                    // The highlighted icon is drawn one pixel to the right on odd frames over
                    // frame 5, so it jitters.
                    int increment = i == menuCursor ? frame[0] % 2 : 0;

                    screen.drawVectorFrame(g, screen.menuSprites, 11 + menuSlots[i][0], 11 + menuSlots[i][1], 1, 5);
                    screen.drawVectorFrame(g, screen.menuSprites, 11 + menuSlots[i][0] + increment,
                        11 + menuSlots[i][1], 1, i);
                }

                SwordGameCanvas.drawWhiteText(screen.getString(16, menuCursor), 4,
                    SwordGameCanvas.screenHeight - 18, g, 0xFFFFFF, 0);
                return;

            case 4:
                drawSkillMenu(g);
                drawUnitInfo(g, 5, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                return;

            case 5:
                drawInventoryMenu(g);
                drawUnitInfo(g, 5, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                break;

            default:
                break;
        }
    }

    /**
     * Draws each present, unlocked, living unit. Units without orders stand idle. In state 6 a
     * unit plays its attack (animation 1), its skill animation, or idle for items and defend. In
     * the other states, units with orders stand 6 pixels to the left until the enemy phase. Shake
     * timers in column 17 run from 0 to 6 and then return to -1.
     */
    final void drawUnits(Graphics g)
    {
        int sub = 6;

        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][2] > 0)
            {
                short idx = units[i][0];

                if (units[i][16] < 0)
                {
                    if (units[i][17] == -1)
                    {
                        drawSpriteFrame(g, idx, 0, units[i][13], units[i][14]);
                    }
                    else
                    {
                        drawSpriteFrame(g, idx, 0, units[i][13] + frame[0] % 2, units[i][14]); //shake

                        if (units[i][17] < 6)
                        {
                            units[i][17]++;
                        }
                        else
                        {
                            units[i][17] = -1;
                        }
                    }
                }
                else
                {
                    switch (state)
                    {
                        case 6:
                            if (units[i][15] == -1)
                            {
                                drawSpriteFrame(g, idx, units[i][16] < 5 ? 1 : 0, units[i][13], units[i][14]);
                                break;
                            }

                            // Skill slots come in pairs per unit id, so slot - id * 2 + 2 gives
                            // animation 2 or 3. Example: unit 1 with skill slot 3 plays animation
                            // 3.
                            drawSpriteFrame(g, idx, units[i][15] - idx * 2 + 2, units[i][13], units[i][14]);
                            break;

                        default:
                            // From state 7 on, the offset is dropped so every unit stands back in
                            // line.
                            if (state > 6)
                            {
                                sub = 0;
                            }

                            if (units[i][17] == -1)
                            {
                                drawSpriteFrame(g, idx, 0, units[i][13] - sub, units[i][14]);
                                break;
                            }

                            drawSpriteFrame(g, idx, 0, units[i][13] + frame[0] % 2, units[i][14]); //shake

                            if (units[i][17] < 6)
                            {
                                units[i][17]++;
                                break;
                            }

                            units[i][17] = -1;
                            break;
                    }
                }
            }
        }

        // Draws the arrow above the unit being given orders, or in state 3 above the item
        // receiver.
        if (state == 1)
        {
            screen.drawVectorFrame(g, screen.arrowSprites, units[selUnit][13] - 8 + frame[0] % 2,
                units[selUnit][14] - 12, 2, 1);
            return;
        }

        if (state == 3)
        {
            screen.drawVectorFrame(g, screen.arrowSprites, units[moveTarget][13] - 8 + frame[0] % 2,
                units[moveTarget][14] - 12, 2, 1);
        }
    }

    /**
     * Enemies shake to the left while units shake to the right; column 11 runs the enemy shake the
     * same way column 17 does for units. State 2 adds the target arrow.
     */
    final void drawEnemies(Graphics g)
    {
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] != -1)
            {
                short idx = enemies[i][0];

                if (state == 8)
                {
                    drawSpriteFrame(g, idx, 1 + enemies[i][10], enemies[i][8], enemies[i][9]); //attack or counter
                }
                else if (enemies[i][11] == -1)
                {
                    drawSpriteFrame(g, idx, 0, enemies[i][8], enemies[i][9]);
                }
                else
                {
                    drawSpriteFrame(g, idx, 0, enemies[i][8] - frame[0] % 2, enemies[i][9]); //shake

                    if (enemies[i][11] < 6)
                    {
                        enemies[i][11]++;
                    }
                    else
                    {
                        enemies[i][11] = -1;
                    }
                }
            }
        }

        if (state == 2)
        {
            screen.drawVectorFrame(g, screen.arrowSprites, enemies[selEnemy][8] + 16 + frame[0] % 2,
                enemies[selEnemy][9] - 12, 2, 0);
        }
    }

    /**
     * Draws the open menu on top of the map. Mode 4 shows the use label only when the highlighted
     * item is of type 0, matching what handleItemKey accepts.
     */
    final void drawForMode(Graphics g)
    {
        switch (mode)
        {
            case 0:
                return;

            case 1:
                drawStatusMenu(g);
                drawFooter(g, 0, false);
                return;

            case 2:
                drawSkillMenu(g);
                drawFooter(g, 0, false);
                return;

            case 3:
                drawEquipMenu(g);
                drawUnitInfo(g, 1, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                return;

            case 4:
                drawInventoryMenu(g);

                if (queryItemStat(1, listItems[listTop + listCursor], 1, 0, textBuffer, false) == 0)
                {
                    drawUnitInfo(g, 5, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                    return;
                }

                drawFooter(g, 0, false);
                return;

            case 5:
                drawInventoryMenu(g);
                drawUnitInfo(g, 3, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                return;

            case 6:
                drawInventoryMenu(g);
                drawUnitInfo(g, 7, SwordGameCanvas.screenHeight, SwordGameCanvas.screenWidth);
                return;

            case 8: //battle
                drawHud(g);
                drawPopups(g);
                break;

            default:
                break;
        }
    }

    /**
     * Draws overlay tiles and actors over the ground in the same cell walk as drawBackground,
     * merging drawQueue in as it goes. After each cell, every queued actor whose cell the walk has
     * passed is painted if that cell was in view. next only moves forward, so drawQueue must be
     * ordered like this walk, and overlays from paintOverlay are drawn last over everything.
     */
    private void drawWorld(Graphics g) //draw overlay tiles and sprites
    {
        if (tileGrid == null)
        {
            return;
        }

        // Screen position of the first cell drawn: the last visible column of the first visible
        // row, shifted by the view offset.
        tileToPixel(scratch[4] - 1, scratch[3], scratch);

        int xx = scratch[0] + scratch[6];
        int yy = scratch[1] + scratch[7];
        int next = 0;

        int offsetx = viewConfig[10] >> 1;
        int offsety = viewConfig[11] >> 1;

        for (int i = scratch[3]; i < scratch[5]; i++)
        {
            int xxx = xx;
            int yyy = yy;

            for (int j = scratch[4] - 1; j >= scratch[2]; j--)
            {
                boolean inView = false;

                // For view types below 2 the cell range from centerView is already clipped. Only
                // other types test each cell against clipRect, with a margin of half a cell.
                if (viewConfig[0] < 2 || xxx + offsetx > clipRect[0] && yyy + offsety > clipRect[1]
                    && xxx - offsetx < clipRect[2] && yyy - offsety < clipRect[3])
                {
                    inView = true;
                    int cc;

                    if ((cc = tileGrid[i][j] >> viewConfig[2] & tileMasks[1]) > 0)
                    {
                        screen.drawPartsFrame(g, screen.animations[spriteIds[0][cc - 1]][0],
                            xxx, yyy, frame[0], -1, clipRect);
                    }
                }

                Actor sprite;

                // An actor at row r and column c is drawn once the walk passes (r, c): when its
                // row is lower, or in the same row when its column is at least j, since columns
                // are walked downward.
                for (; next < drawQueue.size() && ((sprite = (Actor) drawQueue.elementAt(next)).state[1] <= i
                    && (sprite.state[1] != i || sprite.state[0] >= j)); next++)
                {
                    if (inView)
                    {
                        sprite.paint(g, clipRect);
                    }
                }

                // One column to the left moves the point by -viewConfig[6] in x and +viewConfig[7]
                // in y, matching tileToPixel.
                xxx -= viewConfig[6];
                yyy += viewConfig[7];
            }

            xx += viewConfig[9];
            yy += viewConfig[8];
        }

        for (int i = 0; i < drawQueue.size(); i++)
        {
            ((Actor) drawQueue.elementAt(i)).paintOverlay(g, clipRect); //sprite overlay
        }
    }

    /**
     * Draws one label of string table 15 at the bottom, on the left when first is true and
     * right-aligned on the right otherwise.
     */
    final void drawFooter(Graphics g, int idx, boolean first)
    {
        int y = SwordGameCanvas.screenHeight - screen.lineHeight / 2 + 2;

        if (first)
        {
            screen.drawLabel(6, y, g, screen.getLine(screen.strings[15], idx), false, 0xDDF59D);
            return;
        }

        screen.drawLabel(SwordGameCanvas.screenWidth - 6, y, g, screen.getLine(screen.strings[15], idx), true,
            0xDDF59D);
    }

    /**
     * At the first item only arrow frame 3 is drawn, at the last only frame 0, and both in
     * between; lists of 0 or 1 items get none.
     */
    final void drawScrollArrows(Graphics g)
    {
        int x = SwordGameCanvas.screenWidth / 2 - 2;
        int y = SwordGameCanvas.screenHeight - 16;

        if (listCount > 1)
        {
            if (listTop + listCursor > 0 && listTop + listCursor < listCount - 1)
            {
                screen.drawVectorFrame(g, screen.arrowSprites, x, y, 1, 0);
                screen.drawVectorFrame(g, screen.arrowSprites, x, y, 1, 3);
                return;
            }

            if (listTop + listCursor == 0)
            {
                screen.drawVectorFrame(g, screen.arrowSprites, x, y, 1, 3);
                return;
            }

            if (listTop + listCursor == listCount - 1)
            {
                screen.drawVectorFrame(g, screen.arrowSprites, x, y, 1, 0);
            }
        }
    }

    final void drawWhiteTextIndexed(Graphics g, String[] texts, int x, int y)
    {
        // spread the texts evenly across the screen width
        for (int i = 0; i < texts.length; i++)
        {
            // Example: three texts on a 176 pixel screen start at x, x + 58 and x + 117.
            SwordGameCanvas.drawWhiteText(texts[i], x + i * SwordGameCanvas.screenWidth / texts.length, y, g,
                0xFFFFFF, 0);
        }
    }

    /**
     * Lists the stats of menuUnit in the order buildList kind 1 produced: experience, HP, energy,
     * strength, defense, dexterity, energy growth, HP growth. Maximums and bonuses come from
     * computeBonus, so they agree with drawHud.
     */
    final void drawStatusMenu(Graphics g)
    {
        int w = SwordGameCanvas.screenWidth - 6;
        int h = SwordGameCanvas.screenHeight - 6;
        int x = (SwordGameCanvas.screenWidth - w) / 2;
        int y = drawPanelHeader(g, x, (SwordGameCanvas.screenHeight - h) / 2, w, h) + 8;

        x += 4;

        int lv = getLevel(menuUnit, units[menuUnit][1]);

        //highlight selected slot
        g.setColor(highlightColor);
        g.fillRect(x - 4, y + listCursor * screen.lineHeight, SwordGameCanvas.screenWidth - 2 * (x - 4),
            screen.lineHeight - 1);

        g.setColor(255, 255, 0);

        for (int i = listTop; i < listTop + visibleRows; i++)
        {
            short idx = listItems[i];

            //stat name
            SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[8], idx), x, y, g, 0xFFFFFF, 0);

            switch (idx)
            {
                case 1: //experience
                    // Shows the next threshold, reusing the last one at the top level. Example:
                    // 100 experience is level index 2, so 100/130 is shown.
                    SwordGameCanvas.drawWhiteText(Integer.toString(units[menuUnit][idx]) + "/"
                        + levelExp[lv + 1 > levelExp.length - 1 ? levelExp.length - 1 : lv + 1],
                        SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);
                    break;

                case 2: //HP
                    SwordGameCanvas.drawWhiteText(Integer.toString(units[menuUnit][idx]) + "/"
                        + Integer.toString(units[menuUnit][idx + 1] * 20 + computeBonus(menuUnit, 0)),
                        SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);
                    break;

                case 4:
                case 5:
                case 6:
                {
                    // Columns 4 to 6 print the base value and the item bonus separately, for
                    // example 250+10.
                    int bonus = computeBonus(menuUnit, idx);

                    SwordGameCanvas.drawWhiteText(Integer.toString(units[menuUnit][idx])
                        + (bonus == 0 ? "" : "+" + Integer.toString(bonus)),
                        SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);
                    break;
                }

                case 8: //energy
                    SwordGameCanvas.drawWhiteText(Integer.toString(units[menuUnit][idx]) + "/"
                        + Integer.toString(units[menuUnit][idx - 1] * 10 + computeBonus(menuUnit, 1)),
                        SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);
                    break;

                default:
                    SwordGameCanvas.drawWhiteText(Integer.toString(units[menuUnit][idx]),
                        SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);
                    break;
            }

            y += screen.lineHeight;
        }

        drawScrollArrows(g);
    }

    /**
     * Ground pass of the same cell walk drawWorld uses. Layer 0 value v selects image
     * tileImages[2v - 2]; a value of 0, or one beyond the table, draws nothing.
     */
    private void drawBackground(Graphics g) //draw all tiles
    {
        if (tileGrid == null)
        {
            return;
        }

        tileToPixel(scratch[4] - 1, scratch[3], scratch);

        int xx = scratch[0] + scratch[6];
        int yy = scratch[1] + scratch[7];

        int offsetx = viewConfig[10] >> 1;
        int offsety = viewConfig[11] >> 1;

        for (int i = scratch[3]; i < scratch[5]; i++)
        {
            int xxx = xx;
            int yyy = yy;

            for (int j = scratch[4] - 1; j >= scratch[2]; j--)
            {
                int cc;

                if ((viewConfig[0] < 2 || xxx + offsetx > clipRect[0] && yyy + offsety > clipRect[1]
                    && xxx - offsetx < clipRect[2] && yyy - offsety < clipRect[3])
                    && (cc = (tileGrid[i][j] >> viewConfig[1] & tileMasks[0]) * 2) > 0 && cc <= tileImages.length)
                {
                    screen.drawSprite(g, tileImages[cc - 2], xxx, yyy, clipRect, 0);
                }

                xxx -= viewConfig[6];
                yyy += viewConfig[7];
            }

            xx += viewConfig[9];
            yy += viewConfig[8];
        }
    }

    /**
     * Shows both equipment slots of menuUnit, with "----" for an empty one. The highlight follows
     * equipSlot rather than the list cursor.
     */
    final void drawEquipMenu(Graphics g)
    {
        int w = SwordGameCanvas.screenWidth - 6;
        int h = SwordGameCanvas.screenHeight - 6;
        int x = (SwordGameCanvas.screenWidth - w) / 2;
        int y = drawPanelHeader(g, x, (SwordGameCanvas.screenHeight - h) / 2, w, h) + screen.lineHeight;

        x += 4;

        //highlight selected slot
        g.setColor(highlightColor);
        g.fillRect(x - 4, y + equipSlot * screen.lineHeight, SwordGameCanvas.screenWidth - 2 * (x - 4),
            screen.lineHeight - 1);

        g.setColor(0xFFFFFF);

        SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[12], 0), x, y, g, 0xFFFFFF, 0);

        if (units[menuUnit][10] == -1)
        {
            //NONE
            textBuffer[0] = "----";
        }
        else
        {
            queryItemStat(1, units[menuUnit][10], 0, 0, textBuffer, false);
        }

        g.drawString(textBuffer[0], SwordGameCanvas.screenWidth / 2, y, Graphics.LEFT | Graphics.TOP);

        int y2 = y + screen.lineHeight;
        SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[12], 1), x, y2, g, 0xFFFFFF, 0);

        if (units[menuUnit][11] == -1)
        {
            //NONE
            textBuffer[0] = "----";
        }
        else
        {
            queryItemStat(1, units[menuUnit][11], 0, 0, textBuffer, false);
        }

        g.drawString(textBuffer[0], SwordGameCanvas.screenWidth / 2, y2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Shared list screen for items, equipment choice and the shop; the right column shows the
     * price in mode 6 and the stock count elsewhere. Below the list it prints every positive
     * effect of the highlighted item from a query call of applyItem, labeled from string table 20,
     * two per line.
     */
    final void drawInventoryMenu(Graphics g)
    {
        int w = SwordGameCanvas.screenWidth - 6;
        int h = SwordGameCanvas.screenHeight - 6;
        int x = (SwordGameCanvas.screenWidth - w) / 2;
        int y = (SwordGameCanvas.screenHeight - h) / 2;

        screen.drawFrame(g, x, y, w, h, 0xFF);
        y += 2;

        if (mode == 6) //shop
        {
            drawWhiteTextIndexed(g, screen.splitLines(screen.strings[18]), x, y);

            String s = screen.getString(17, 3);
            g.setColor(0xFFFFFF);
            g.drawString(s + gold, SwordGameCanvas.screenWidth - 8,
                SwordGameCanvas.screenHeight - screen.lineHeight * 3, Graphics.RIGHT | Graphics.TOP);
        }
        else
        {
            drawWhiteTextIndexed(g, screen.splitLines(screen.strings[13]), x, y);
        }

        int rowY = y + (screen.lineHeight + 2);
        x += 4;

        //highlight selected slot
        g.setColor(highlightColor);
        g.fillRect(x - 4, rowY + listCursor * screen.lineHeight, SwordGameCanvas.screenWidth - 2 * (x - 4),
            screen.lineHeight - 1);

        g.setColor(255, 255, 0);

        // visibleRows was lowered to listCount by buildList, so the -1 rows past the end are not
        // drawn.
        for (int i = listTop; i < listTop + visibleRows; i++)
        {
            short idx = listItems[i];

            queryItemStat(1, idx, 0, 0, textBuffer, false);
            SwordGameCanvas.drawWhiteText(textBuffer[0], x, rowY, g, 0xFFFFFF, 0);

            if (mode == 6) //price
            {
                SwordGameCanvas.drawWhiteText(Integer.toString(queryItemStat(1, idx, 9, 0, textBuffer, false)),
                    x + SwordGameCanvas.screenWidth / 2, rowY, g, 0xFFFFFF, 0);
            }
            else //amount
            {
                SwordGameCanvas.drawWhiteText(Integer.toString(inventory[idx]),
                    x + SwordGameCanvas.screenWidth / 2, rowY, g, 0xFFFFFF, 0);
            }

            rowY += screen.lineHeight;
        }

        short selected = listItems[listCursor + listTop];
        int effectY = SwordGameCanvas.screenHeight - 4 * screen.lineHeight + 5;

        if (selected != -1) //effects of the selected item, two per line
        {
            int effectX = x;
            int[] effects = applyItem(-1, selected);
            int shown = 0;

            for (int i = 0; i < effects.length; i++)
            {
                if (effects[i] > 0)
                {
                    SwordGameCanvas.drawWhiteText(screen.getString(20, i) + ": +" + effects[i], effectX, effectY,
                        g, 0xFFFFFF, 0);

                    // After an effect the next one goes to the right half, and every second one
                    // starts a new line on the left.
                    effectX = SwordGameCanvas.screenWidth / 2;
                    shown++;

                    if (shown % 2 == 0)
                    {
                        effectX = x;
                        effectY += screen.lineHeight;
                    }
                }
            }
        }

        drawScrollArrows(g);
    }

    /**
     * Lists the learned skills of menuUnit, showing each level counted from 1 because
     * getSkillLevel counts from 0.
     */
    final void drawSkillMenu(Graphics g)
    {
        int w = SwordGameCanvas.screenWidth - 6;
        int h = SwordGameCanvas.screenHeight - 6;
        int x = (SwordGameCanvas.screenWidth - w) / 2;
        int y = drawPanelHeader(g, x, (SwordGameCanvas.screenHeight - h) / 2, w, h) + 8;

        x += 4;

        String[] headers = screen.splitLines(screen.strings[10]); //headers

        drawWhiteTextIndexed(g, headers, x, y);

        int rowY = y + (screen.lineHeight + 2);

        //highlight selected slot
        g.setColor(highlightColor);
        g.fillRect(x - 4, rowY + listCursor * screen.lineHeight, SwordGameCanvas.screenWidth - 2 * (x - 4),
            screen.lineHeight - 1);

        g.setColor(255, 255, 0);

        for (int i = listTop; i < listTop + visibleRows; i++)
        {
            short idx = listItems[i];

            SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[11], idx), x, rowY, g, 0xFFFFFF, 0);

            //skill level
            SwordGameCanvas.drawWhiteText(Integer.toString(1 + getSkillLevel(menuUnit, idx)),
                x + SwordGameCanvas.screenWidth / 2, rowY, g, 0xFFFFFF, 0);

            rowY += screen.lineHeight;
        }

        drawScrollArrows(g);
    }

    /**
     * Frames a panel and writes the name and level of menuUnit on its first line. It returns the y
     * of the separator line below them, which callers use as the top of their content.
     */
    final int drawPanelHeader(Graphics g, int x, int y, int w, int h)
    {
        screen.drawFrame(g, x, y, w, h, 0xFF);

        int orig = x;
        int level = getLevel(menuUnit, units[menuUnit][1]);

        y += 2;
        x += 4;
        y += 2;

        SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[9], menuUnit), x, y, g, 0xFFFFFF, 0);

        //level in the middle
        SwordGameCanvas.drawWhiteText(screen.getLine(screen.strings[8], 0) + Integer.toString(level + 1),
            SwordGameCanvas.screenWidth / 2, y, g, 0xFFFFFF, 0);

        int lineY = y + screen.lineHeight;

        g.setColor(0xFFFFFF);
        g.drawLine(orig, lineY + 1, orig + w, lineY + 1);

        return lineY;
    }

    /**
     * Rolls damage. For units (kind -1) it adds skill and item bonuses to strength and defense; a
     * skill also gains 2 skill experience and costs energy here. Unit 0 weighs strength alone, the
     * others strength plus defense. Any other kind is an enemy index, using level and stats 5 and
     * 6. Then 0 to 19 is added. Example: unit 0 with 250 strength, no skill or items and 0
     * experience gives (0 * 3 + 500 - 20) / 4 = 120, so 120 to 139.
     */
    final int computeAttack(int index, int kind)
    {
        short skill = units[index][15];
        int attack;

        if (kind == -1) //ally attack
        {
            int strength = units[index][4];
            int defense = units[index][5];

            if (skill != -1)
            {
                int skillLv = getSkillLevel(index, skill);

                strength += levelTable[skill][skillLv][1];
                defense += levelTable[skill][skillLv][2];
                skillLevels[index][skill][1] += 2; //skill experience
                units[index][8] -= levelTable[skill][skillLv][3]; //energy cost
            }

            short itemA = units[index][10]; //equipped items
            short itemB = units[index][11];
            int bonus;

            if (itemA == -1)
            {
                bonus = 0;
            }
            else
            {
                // Only the item in the first slot adds the flat bonus from field 4; both slots add
                // strength (field 6) and defense (field 7).
                bonus = queryItemStat(1, itemA, 4, 0, textBuffer, false);
                strength += queryItemStat(1, itemA, 6, 0, textBuffer, false);
                defense += queryItemStat(1, itemA, 7, 0, textBuffer, false);
            }

            if (itemB != -1)
            {
                strength += queryItemStat(1, itemB, 6, 0, textBuffer, false);
                defense += queryItemStat(1, itemB, 7, 0, textBuffer, false);
            }

            if (index == 0)
            {
                attack = (getLevel(index, units[index][1] + 1) * 3 + strength * 2 - 20) / 4 + bonus;
            }
            else
            {
                attack = (getLevel(index, units[index][1] + 1) * 2 + (strength + defense) - 20) / 4 + bonus;
            }
        }
        else //enemy attack
        {
            attack = (enemies[index][1] * 2 + enemies[index][5] + enemies[index][6] - 20) / 4;
        }

        return attack + Math.abs(random.nextInt() % 20);
    }

    /**
     * Returns the percentage of an enemy's hit that the unit takes, given the attacker's level.
     * Higher dexterity lowers it, and for units other than 0 so does defense. Example: unit 0 with
     * 120 dexterity against a level 1 enemy takes 100 - 240 / 9 = 74 percent.
     */
    final int computeDefense(int unit, int level)
    {
        int dex = units[unit][6];
        int def = units[unit][5];
        short itemA = units[unit][10];
        short itemB = units[unit][11];

        if (itemA != -1)
        {
            dex += queryItemStat(1, itemA, 5, 0, textBuffer, false);
            def += queryItemStat(1, itemA, 7, 0, textBuffer, false);
        }

        if (itemB != -1)
        {
            dex += queryItemStat(1, itemB, 5, 0, textBuffer, false);
            def += queryItemStat(1, itemB, 7, 0, textBuffer, false);
        }

        int defense;

        if (unit == 0)
        {
            defense = 100 - dex * 2 / (level + 8);
        }
        else
        {
            defense = 100 - (dex + def * 2) / (level + 9);
        }

        return defense;
    }

    /**
     * Sums one stat field over both equipped items: stat 0 maximum HP, 1 maximum energy, 4
     * strength, 5 defense, 6 dexterity, from item fields 8, 10, 6, 7 and 5. HP and energy bonuses
     * are scaled by 20 and 10, like the growth columns they add to. Any other stat leaves itemPos
     * at 0, which queryItemStat treats as the name query and answers with 0.
     */
    final int computeBonus(int unit, int stat)
    {
        int x = 0;
        int itemPos = 0;

        switch (stat)
        {
            case 0: //HP
                itemPos = 8;
                break;

            case 1: //energy
                itemPos = 10;
                break;

            case 4:
                itemPos = 6;
                break;

            case 5:
                itemPos = 7;
                break;

            case 6:
                itemPos = 5;
                break;

            default:
                break;
        }

        if (units[unit][10] != -1)
        {
            x = queryItemStat(1, units[unit][10], itemPos, 0, textBuffer, false);
        }

        if (units[unit][11] != -1)
        {
            x += queryItemStat(1, units[unit][11], itemPos, 0, textBuffer, false);
        }

        if (stat == 0)
        {
            x *= 20;
        }
        else if (stat == 1)
        {
            x *= 10;
        }

        return x;
    }

    /**
     * Returns {living unlocked units, present enemies}. An enemy counts while its row is set, even
     * at 0 HP, until state 6 removes it.
     */
    final int[] countAlive()
    {
        int[] count = {0, 0};

        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][2] > 0)
            {
                count[0]++;
            }
        }

        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] != -1)
            {
                count[1]++;
            }
        }

        return count;
    }

    /**
     * Finds the level by linear search in levelExp. Example: 100 experience lies between 70 and
     * 130, giving 2; 14290 or more gives 13. Levels count from 0 and are shown plus 1.
     */
    final int getLevel(int type, int exp)
    {
        short i = 0;

        if (exp < levelExp[levelExp.length - 1])
        {
            for (; i < levelExp.length - 1 && (exp < levelExp[i] || exp >= levelExp[i + 1]); i++) { }

            return i;
        }

        i = (short) (levelExp.length - 1);
        return i;
    }

    /**
     * Turns a move of distance in direction dir into a screen offset, using the projection steps
     * divided by the cell height viewConfig[11]. It adds the offset to (x, y) and returns scratch
     * holding the result.
     */
    final short[] cellToPixel(int x, int y, int distance, int dir)
    {
        int relX = distance * DIRECTIONS[dir][0];
        int relY = distance * DIRECTIONS[dir][1];

        int offX = relX * viewConfig[6] / viewConfig[11] + relY * viewConfig[9] / viewConfig[11];
        int offY = relY * viewConfig[8] / viewConfig[11] + -relX * viewConfig[7] / viewConfig[11];

        scratch[0] = (short) (x + offX);
        scratch[1] = (short) (y + offY);

        return scratch;
    }

    /**
     * Random value from Math.abs of nextInt, taken modulo bound when bound is positive.
     */
    protected final int randomInt(int bound)
    {
        int result = Math.abs(random.nextInt());

        if (bound > 0)
        {
            result %= bound;
        }

        return result;
    }

    /**
     * Reads byte pos of a level's save array or, with modify, writes var to it; a negative level
     * means the current one from packedStat index 2. Returns 7 for an unvisited level or a
     * position out of range, and 0 after a write.
     */
    final byte levelSaveByte(int level, int pos, int var, boolean modify)
    {
        if (level < 0)
        {
            level = packedStat(2, 0, false);
        }

        byte[] progress;

        if ((progress = levelSaves[level]) == null)
        {
            return 7;
        }

        if (pos >= 0 && pos < progress.length)
        {
            if (modify)
            {
                progress[pos] = (byte) var;
                return 0;
            }

            return progress[pos];
        }

        return 7;
    }

    /**
     * Java uses only the low 5 bits of an int shift count, so index 4 (shift 64) acts as shift 0,
     * the low half, and index 5 (shift 80) acts as shift 16, the high half. var is not masked, so
     * it must fit its field or it spills into the next one. Byte 0 holds the phase that update
     * reads, and byte 2 the current level.
     */
    final int packedStat(int index, int var, boolean modify)
    {
        int result = 0;

        // indices below 4 are bytes of frame[1], the others 16 bit values of frame[2]
        if (modify)
        {
            if (index < 4)
            {
                int shift = index * 8;

                frame[1] &= ~(255 << shift);
                frame[1] |= var << shift;
            }
            else
            {
                int shift = index * 16;

                frame[2] &= ~(65535 << shift);
                frame[2] |= var << shift;
            }
        }
        else if (index < 4)
        {
            result = frame[1] >> index * 8 & 0xff;
        }
        else
        {
            result = frame[2] >> index * 16 & 0xffff;
        }

        return result;
    }

    /**
     * Same search as getLevel over the thresholds in column 0 of levelTable[skill]. Example: skill
     * 0 with 25 experience lies between 20 and 30, giving level 1; at 90 or more it is the last
     * level, 4.
     */
    final int getSkillLevel(int unit, int skill)
    {
        short i = 0;

        if (skillLevels[unit][skill][1] < levelTable[skill][levelTable[skill].length - 1][0])
        {
            for (; i < levelTable[skill].length - 1 && (skillLevels[unit][skill][1] < levelTable[skill][i][0]
                || skillLevels[unit][skill][1] >= levelTable[skill][i + 1][0]); i++) { }

            return i;
        }

        i = (short) (levelTable[skill].length - 1);
        return i;
    }

    /**
     * Projects cell (x, y) to map pixels: x steps by viewConfig[6] per column and [9] per row, and
     * y by [8] per row and [7] per column counted from the right edge (scratch[10] - x - 1). The
     * result is then moved to the cell center, and view type 5 adds another half cell in x.
     * Callers add the view offset in scratch[6] and [7].
     */
    final short[] tileToPixel(int x, int y, short[] coords)
    {
        if (coords == null)
        {
            coords = scratch;
        }

        coords[0] = (short) (viewConfig[6] * x + viewConfig[9] * y);
        coords[1] = (short) (viewConfig[8] * y + viewConfig[7] * (scratch[10] - x - 1));

        if (viewConfig[0] == 5)
        {
            coords[0] += viewConfig[10] >> 1;
        }

        coords[0] += viewConfig[10] >> 1;
        coords[1] += viewConfig[11] >> 1;

        return coords;
    }

    /**
     * Adds an actor to drawQueue only if updateActive accepts the clip, and returns false
     * otherwise. The queue stays sorted by getDrawOrder: an order at or below the first goes
     * first, one at or above the last goes at the end, and anything else is placed by binary
     * search after an equal entry. Example: orders 1, 3, 5, 7 and a new 4 give mid 1, then low 1,
     * then high 2, so it is inserted at index 2.
     */
    private boolean insertSprite(Actor s)
    {
        if (!s.updateActive(clipRect))
        {
            return false;
        }

        if (drawQueue.size() == 0)
        {
            drawQueue.addElement(s);
        }
        else
        {
            // binary search for the position by draw order
            int order = s.getDrawOrder(viewConfig[0]);
            int low = 0;
            int high = drawQueue.size() - 1;
            int mid = high / 2;

            if (order <= ((Actor) drawQueue.elementAt(0)).getDrawOrder(viewConfig[0]))
            {
                drawQueue.insertElementAt(s, 0);
            }
            else
            {
                if (order < ((Actor) drawQueue.elementAt(high)).getDrawOrder(viewConfig[0]))
                {
                    while (high - low > 1)
                    {
                        int midOrder = ((Actor) drawQueue.elementAt(mid)).getDrawOrder(viewConfig[0]);

                        if (order == midOrder)
                        {
                            low = mid;
                            break;
                        }

                        if (order > midOrder)
                        {
                            low = mid;
                        }
                        else
                        {
                            high = mid;
                        }

                        mid = (low + high) / 2;
                    }

                    drawQueue.insertElementAt(s, low + 1);
                    return true;
                }

                drawQueue.insertElementAt(s, high + 1);
            }
        }

        return true;
    }

    /**
     * Rebuilds drawQueue from scratch; update does the same inline when dirty bit 2 is set.
     */
    final void rebuildDrawQueue()
    {
        drawQueue.removeAllElements();
        insertSprite(hero);

        for (int i = 0; i < sprites.size(); i++)
        {
            insertSprite((Actor) sprites.elementAt(i));
        }
    }

    protected final boolean isMenuClosed()
    {
        if (mode == -1)
        {
            return true;
        }

        return false;
    }

    /**
     * Restores the game from the first non-empty record of saveName, reading fields in exactly the
     * order saveGame writes them. After the level is re-entered with x = -1, each actor reads its
     * own state in creation order, which must match saveGame. Phase 3 is then set, so the next
     * update starts play without replaying the entry events. Any read error is swallowed, and the
     * result stays false.
     */
    final boolean loadGame(boolean confirm)
    {
        resetGame();

        if (confirm && !screen.confirm(screen.getString(6, -1)))
        {
            return true;
        }

        screen.unloadLevel(this);
        boolean result = false;

        try
        {
            // paint draws nothing while the level is being swapped; update runs the transitions
            // and clears the flag.
            suspended = true;
            RecordStore store = RecordStore.openRecordStore(saveName, true);

            int nr = 1;

            // Record ids start at 1. Only the first record with data is read, and then the loop
            // breaks.
            while (nr < store.getNextRecordID())
            {
                byte[] buf;

                if (store.getRecordSize(nr) <= 0 || (buf = store.getRecord(nr)) == null)
                {
                    nr++;
                    continue;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, buf.length);
                DataInputStream inputStream = new DataInputStream(bais);

                try
                {
                    gold = inputStream.readInt();

                    for (int i = 0; i < inventory.length; i++)
                    {
                        inventory[i] = inputStream.readByte();
                    }

                    for (int i = 0; i < units.length; i++)
                    {
                        for (int j = 0; j < units[i].length; j++)
                        {
                            units[i][j] = inputStream.readShort();
                        }
                    }

                    for (int i = 0; i < skillLevels.length; i++)
                    {
                        for (int j = 0; j < skillLevels[i].length; j++)
                        {
                            skillLevels[i][j][0] = inputStream.readShort();
                            skillLevels[i][j][1] = inputStream.readShort();
                        }
                    }

                    soundOn = inputStream.readBoolean();

                    frame = (int[]) screen.readArray(inputStream, 0, 1);

                    for (int i = 0; i < levelSaves.length; i++)
                    {
                        byte len;

                        // A zero length byte marks an unvisited level.
                        if ((len = inputStream.readByte()) == 0)
                        {
                            levelSaves[i] = null;
                        }
                        else
                        {
                            levelSaves[i] = new byte[len];
                            inputStream.read(levelSaves[i]);
                        }
                    }

                    unlockFlags = (int[]) screen.readArray(inputStream, 0, 1);
                    hero.load(inputStream);

                    if (enterLevel(packedStat(2, 0, false), -1, -1, 0))
                    {
                        for (int i = 0; i < sprites.size(); i++)
                        {
                            ((Actor) sprites.elementAt(i)).load(inputStream);
                        }

                        centerView(hero.pos[0], hero.pos[1], false, true);
                        packedStat(0, 3, true);

                        result = true;
                        finished = false;
                    }
                }
                catch (Exception e) { }

                inputStream.close();
                break;
            }

            store.closeRecordStore();
        }
        catch (Exception e) { }

        System.gc();
        return result;
    }

    /**
     * Loads level index and rebuilds its actors. With x >= 0 the hero spawns at cell (x, y) facing
     * direction; with x below 0, as loadGame passes, the hero only takes the level's animation and
     * keeps its loaded state. A first visit sets phase 2 so update runs entry events 0 and 1, and
     * a revisit sets phase 1 so only event 1 runs. If the level cannot be loaded, it returns false
     * and ends the game.
     */
    private boolean enterLevel(int index, int x, int y, int direction)
    {
        if (!screen.loadLevel(index, this, true))
        {
            String[] args = {"" + index};

            screen.showText(screen.formatText(screen.strings[9], args), null);

            finished = true;
            return false;
        }

        cellSize[0] = viewConfig[10];
        cellSize[1] = viewConfig[11];

        packedStat(2, index, true); //current level
        // Clearing frame[2] resets both event timers. A countdown started on the previous level
        // can therefore not fire on the new one. A loaded game (x below 0) keeps its saved timers.
        if (x >= 0)
        {
            frame[2] = 0;
        }

        //load hero sprite
        if (spriteIds[1].length > 0)
        {
            byte rawId = spriteIds[1][0];

            if (x >= 0)
            {
                hero.spawn(x, y, screen.animations[rawId], screen.animationIds[rawId], 0, null);
                // A paused hero keeps action 1.
                hero.setAction(direction, hero.paused ? 1 : 0);
            }
            else
            {
                hero.frames = screen.animations[rawId];
                hero.packed = screen.animationIds[rawId];
            }
        }

        // Actors are recreated from the map on each entry, and every actor receives the level's
        // save array.
        sprites.removeAllElements();

        if (levelSaves[index] == null) //new level
        {
            // One byte per entry of levelScripts plus one. Every byte starts at 1, and Actor.spawn
            // receives the whole array.
            levelSaves[index] = new byte[levelScripts.length + 1];

            for (int i = 0; i < levelSaves[index].length; i++)
            {
                levelSaves[index][i] = 1;
            }

            packedStat(0, 2, true);
        }
        else
        {
            packedStat(0, 1, true);
        }

        for (int i = 0; i < tileGrid.length; i++)
        {
            for (int j = 0; j < tileGrid[i].length; j++)
            {
                // Cells with a sprite value get an animated actor, and cells with only a trigger
                // value get an actor without frames.
                int v = tileGrid[i][j] >> viewConfig[3] & tileMasks[2]; //sprite
                int w = tileGrid[i][j] >> viewConfig[4] & tileMasks[3]; //trigger

                if (v > 0 || w > 0)
                {
                    Actor p = new Actor(this, 0, 0);
                    int packed = 0;
                    int[][] frames = null;
                    int px = j;
                    int py = i;

                    if (v > 0)
                    {
                        byte raw = spriteIds[1][v - 1];

                        packed = screen.animationIds[raw];
                        frames = screen.animations[raw];
                    }
                    else if (w > 0)
                    {
                        // triggers on the border are moved off the map
                        if (px == 0)
                        {
                            px--;
                        }

                        if (py == 0)
                        {
                            py--;
                        }

                        if (px == tileGrid[0].length - 1)
                        {
                            px++;
                        }

                        if (py == tileGrid.length - 1)
                        {
                            py++;
                        }
                    }

                    p.spawn(px, py, frames, packed, w, levelSaves[index]);
                    sprites.addElement(p);
                }
            }
        }

        return true;
    }

    /**
     * Resets progress, sets phase 4 so update goes straight to play, and runs global event 0.
     */
    final boolean newGame()
    {
        resetGame();

        packedStat(0, 4, true);

        playEvent(0, false);
        return true;
    }

    /**
     * Collision test for a box of half-size (width, height) around the point. It returns the hero
     * or another actor the box touches, skipping lookFor. It returns lookFor itself when the box
     * leaves the map or hits a blocking overlay, a cell without ground or a blocked quarter, and
     * null when the space is free. Callers tell blocked from found by comparing the result with
     * lookFor.
     */
    final Actor findSpriteAt(int x, int y, int width, int height, Actor lookFor, boolean checkTriggers)
    {
        short[] cell;
        // Without inCells, pixelToTile gives the point in map units scaled by the cell size, so
        // dividing by cellSize yields the cell.
        short cellX = (cell = pixelToTile(x, y, null, false))[0];
        short cellY = cell[1];

        int col = cell[0] / cellSize[0];
        int row = cell[1] / cellSize[1];

        short[] pixels = {(short) (cell[0] - width), (short) (cell[1] - height),
            (short) (cell[0] + width), (short) (cell[1] + height)};

        // The hero is checked first, so it wins over any actor at the same spot.
        if (lookFor != hero && hero.collidesWith(pixels, col, row))
        {
            return hero;
        }

        for (int i = 0; i < sprites.size(); i++)
        {
            Actor s;

            if ((s = (Actor) sprites.elementAt(i)) != lookFor && s.collidesWith(pixels, col, row))
            {
                // With checkTriggers set, a frameless trigger is returned only if its update(4)
                // accepts the hit.
                if (!checkTriggers || s.frames != null || lookFor.getAnimType() != 0)
                {
                    return s;
                }

                if (s.update(4, 0))
                {
                    return s;
                }
            }
        }

        // A box reaching outside the map counts as blocked.
        if (pixels[0] >= 0 && pixels[1] >= 0 && pixels[2] < scratch[10] * cellSize[0]
            && pixels[3] < scratch[11] * cellSize[1])
        {
            byte halfW = (byte) (cellSize[0] >> 1);
            byte halfH = (byte) (cellSize[1] >> 1);

            // Only the 2 by 2 cells nearest the point are tested. Example with 24 pixel cells: x =
            // 30 is left of the center of column 1 (36), so columns 0 and 1 are tested; x = 40 is
            // right of it, so columns 1 and 2.
            int fromCenterX = cellX - (col * cellSize[0] + halfW);
            int fromCenterY = cellY - (row * cellSize[1] + halfH);
            int colShift = -1;
            int rowShift = -1;
            int cellLeft = (col - 1) * cellSize[0];
            int cellTop = (row - 1) * cellSize[1];

            if (fromCenterX > 0)
            {
                colShift++;
                cellLeft += cellSize[0];
            }

            if (fromCenterY > 0)
            {
                rowShift++;
                cellTop += cellSize[1];
            }

            byte[][] offsets = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

            // check the 2x2 cells around the point
            for (int j = 0; j < 2; j++)
            {
                for (int k = 0; k < 2; k++)
                {
                    int tx;
                    int ty;

                    if ((tx = col + colShift + k) >= 0 && tx < scratch[10]
                        && (ty = row + rowShift + j) >= 0 && ty < scratch[11])
                    {
                        int overlay;

                        if ((overlay = tileGrid[ty][tx] >> viewConfig[2] & tileMasks[1]) > 0)
                        {
                            byte raw = spriteIds[0][overlay - 1];
                            int packed;

                            // Overlays whose animation has packed bits 4 to 9 at zero block the
                            // whole cell. Other overlays block a box around the cell center, with
                            // half-sizes from bits 16 to 23 and 24 to 31.
                            if (((packed = screen.animationIds[raw]) >> 4 & 0x3f) == 0) //rectangle
                            {
                                short[] coord = {(short) (cellLeft + k * cellSize[0]), (short) cellTop, 0, 0};

                                coord[2] = (short) (coord[0] + cellSize[0]);
                                coord[3] = (short) (coord[1] + cellSize[1]);

                                if (SwordGameCanvas.intersects(pixels, coord))
                                {
                                    return lookFor;
                                }
                            }
                            else //box sized from the animation
                            {
                                int w = packed >> 16 & 0xff;
                                int h = packed >> 24 & 0xff;
                                int boxCenterX = cellLeft + (cellSize[0] >> 1) + k * cellSize[0];
                                int boxCenterY = cellTop + (cellSize[1] >> 1);

                                if (SwordGameCanvas.intersects(pixels, new short[] {(short) (boxCenterX - w),
                                    (short) (boxCenterY - h), (short) (boxCenterX + w), (short) (boxCenterY + h)}))
                                {
                                    return lookFor;
                                }
                            }
                        }

                        short[] cellBox = {(short) (cellLeft + k * cellSize[0]), (short) cellTop, 0, 0};

                        cellBox[2] = (short) (cellBox[0] + cellSize[0]);
                        cellBox[3] = (short) (cellBox[1] + cellSize[1]);

                        if (SwordGameCanvas.intersects(pixels, cellBox))
                        {
                            int ground;

                            // Ground value 0 has no image and is treated as a wall.
                            if ((ground = (tileGrid[ty][tx] >> viewConfig[1] & tileMasks[0]) * 2) < 2)
                            {
                                return lookFor;
                            }

                            if (tileImages[ground - 1] == 15) //fully blocked
                            {
                                return lookFor;
                            }

                            if (tileImages[ground - 1] != 0) //blocked quarters
                            {
                                for (int l = 0; l < 4; l++)
                                {
                                    if ((tileImages[ground - 1] >> l & 1) != 0)
                                    {
                                        // Each blocked quarter is shrunk by 2 pixels on every side
                                        // before the overlap test.
                                        short[] coord = {(short) (cellLeft + k * cellSize[0] + offsets[l][0] + 2),
                                            (short) (cellTop + offsets[l][1] + 2), 0, 0};

                                        coord[2] = (short) (coord[0] + halfW - 4);
                                        coord[3] = (short) (coord[1] + halfH - 4);

                                        if (SwordGameCanvas.intersects(pixels, coord))
                                        {
                                            return lookFor;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // cellTop moves down one row after both columns of this row are tested.
                cellTop += cellSize[1];
            }

            return null;
        }

        return lookFor;
    }

    /**
     * Switches to the menu tune: it stops battle music if playing and starts menu music unless it
     * already plays. update calls it each frame in phase 4, so the state checks keep the tune from
     * restarting. Errors, including players that failed to load, are ignored.
     */
    final void playMenuMusic()
    {
        try
        {
            if (soundOn)
            {
                if (battleMusic.getState() == Player.STARTED)
                {
                    battleMusic.stop();
                }

                if (menuMusic.getState() != Player.STARTED)
                {
                    menuMusic.start();
                }
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Battle counterpart of playMenuMusic, with the roles of the two players swapped.
     */
    final void playBattleMusic()
    {
        try
        {
            if (soundOn)
            {
                if (menuMusic.getState() == Player.STARTED)
                {
                    menuMusic.stop();
                }

                if (battleMusic.getState() != Player.STARTED)
                {
                    battleMusic.start();
                }
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Converts world to tile coordinates.
     *
     * @param xPos the x world coordinate
     * @param yPos the y world coordinate
     * @param retVal receives the result, scratch if null
     * @param inCells whether the result stays in cell units; negative values then become -1
     * @return index 0 holds x, index 1 holds y
     */
    final short[] pixelToTile(int xPos, int yPos, short[] retVal, boolean inCells)
    {
        if (retVal == null)
        {
            retVal = scratch;
        }

        // Inverts the projection of tileToPixel. The divisor below is the determinant of its step
        // matrix, and the scratch[10] term removes the right-edge origin that tileToPixel uses for
        // y.
        int yy = viewConfig[7] * xPos + viewConfig[6] * yPos - scratch[10] * viewConfig[7] * viewConfig[6];

        // Without inCells the value is multiplied by cellSize, giving map units of cellSize per
        // cell, as findSpriteAt expects.
        if (!inCells)
        {
            yy *= cellSize[1];
        }

        // Integer division rounds small negatives toward 0, so with inCells a negative value
        // becomes -1 to keep points left of or above the map out of cell 0.
        if (yy < 0 && inCells)
        {
            retVal[1] = -1;
        }
        else
        {
            retVal[1] = (short) (yy / (viewConfig[7] * viewConfig[9] + viewConfig[6] * viewConfig[8]));
        }

        int xx = viewConfig[8] * xPos - viewConfig[9] * yPos + viewConfig[9] * viewConfig[7] * scratch[10];

        if (!inCells)
        {
            xx *= cellSize[0];
        }

        if (xx < 0 && inCells)
        {
            retVal[0] = -1;
        }
        else
        {
            retVal[0] = (short) (xx / (viewConfig[6] * viewConfig[8] + viewConfig[9] * viewConfig[7]));
        }

        return retVal;
    }

    /**
     * On confirmation it runs exit event 3 of the global and level scripts, notifies the actors,
     * then saves; a failed save shows a message and leaves the level loaded. Otherwise, and after
     * a good save, it unloads the level and returns true.
     */
    final boolean continueGame(boolean confirmation)
    {
        if (confirmation && screen.confirm(screen.getString(7, -1)))
        {
            playEvent(3, false);
            playEvent(3, true);
            notifySprites(3, 0);

            if (!saveGame(0))
            {
                screen.showText(screen.getString(4, 5), null);
                return false;
            }
        }

        screen.unloadLevel(this);
        return true;
    }

    /**
     * Reads soundOn from the first non-empty record of the "sound" store. Missing or unreadable
     * data leaves it unchanged.
     */
    final void loadSoundSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("sound", true);
            int nr = 1;

            while (nr < store.getNextRecordID())
            {
                byte[] buf;

                if (store.getRecordSize(nr) <= 0 || (buf = store.getRecord(nr)) == null)
                {
                    nr++; //no bytes or no record
                    continue;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, buf.length);
                DataInputStream inputStream = new DataInputStream(bais);

                try
                {
                    soundOn = inputStream.readBoolean();
                }
                catch (Exception e) { }

                inputStream.close();
                break;
            }

            store.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Sets the starting state for a new or loaded game: clears level saves, flags and packed
     * counters, sets gold to 1000 and 10 of item 8, and copies units from defaultUnits. Learned
     * skill markers are kept; only their experience is cleared.
     */
    final void resetGame()
    {
        hero.paused = false;

        for (int i = 0; i < levelSaves.length; i++) //reset saves
        {
            levelSaves[i] = null;
        }

        for (int i = 0; i < unlockFlags.length; i++) //reset flags
        {
            unlockFlags[i] = 0;
        }

        for (int i = 0; i < frame.length; i++)
        {
            frame[i] = 0;
        }

        finished = false;
        mode = -1;
        gold = 1000;
        menuUnit = 0;

        for (int i = 0; i < inventory.length; i++)
        {
            inventory[i] = 0;
        }

        inventory[8] = 10;

        for (int i = 0; i < units.length; i++) //reset character points and levels
        {
            for (int j = 0; j < units[i].length; j++)
            {
                units[i][j] = defaultUnits[i][j];
            }
        }

        for (int i = 0; i < skillLevels.length; i++) //reset learned skills
        {
            for (int j = 0; j < skillLevels[i].length; j++)
            {
                if (skillLevels[i][j][0] != -1)
                {
                    skillLevels[i][j][1] = 0;
                }
            }
        }
    }

    /**
     * layoutUnits also calls this, so every change of layout drops all chosen orders as well.
     */
    final void clearTurnFlags()
    {
        for (int i = 0; i < units.length; i++)
        {
            units[i][15] = -1; //skill
            units[i][16] = -1; //action
            units[i][17] = -1; //shake timer
        }

        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i][10] = 0; //counter
            enemies[i][11] = -1; //shake timer
        }
    }

    /**
     * One game tick with the held key. The phase in packedStat byte 0 drives it: 2 and 1 run the
     * level entry events once and fall through to 3, which sets 4; 4 is normal play; 5 stops
     * processing. Afterwards the two event timers count down and the draw queue is rebuilt when
     * flagged. It returns true only once finished is set.
     */
    final boolean update(int keyState)
    {
        if (finished)
        {
            return true;
        }

        // frame[0] drives the animation frames and the even-frame pacing of the battle states.
        frame[0]++;

        int phase = packedStat(0, 0, false);

        if (suspended)
        {
            // The level was swapped while suspended, so the screen transitions run here before
            // play resumes.
            screen.runTransition(-1);
            suspended = false;
            screen.runTransition(1);
            screen.resetInput();
        }

        switch (phase)
        {
            case 2: //new level: falls through to the entry events
                playEvent(0, true);
                notifySprites(0, 0);

            case 1:
                playEvent(1, true);
                notifySprites(1, 0);
                dirty |= 3;

            case 3:
                packedStat(0, 4, true);
                break;

            case 4:
                // The back key on the map opens the main menu and ends this tick.
                if (keyState == -7 && mode == -1)
                {
                    mode = 0;
                    screen.resetInput();
                    return false;
                }

                if (keyState == 49)
                {
                    attackAtHero();
                }

                if (keyState == 42)
                {
                    soundOn = !soundOn;

                    if (!soundOn)
                    {
                        stopMusic();
                    }

                    screen.resetInput();
                }

                if (mode == 8)
                {
                    playBattleMusic();
                }
                else
                {
                    playMenuMusic();
                }

                if (mode == -1)
                {
                    // A true result from hero.update ends the tick early, skipping the actors, the
                    // timers and the redraw check.
                    if (!hero.update(-1, keyState))
                    {
                        notifySprites(-1, keyState);
                        break;
                    }

                    return false;
                }

                handleModeKey(keyState);
                screen.refresh();
                break;

            case 5:
                return false;

            default:
                break;
        }

        // Timers are 16-bit counts in frame[2], and a timer at 0 is idle. Index 4 fires global
        // event 8 and index 5, set by the level script, fires the level's event 8 when it reaches
        // 0.
        for (int s = 4; s <= 5; s++) //event timers
        {
            int remaining;

            if ((remaining = packedStat(s, 0, false)) > 0)
            {
                remaining--;
                packedStat(s, remaining, true);

                if (remaining <= 0)
                {
                    playEvent(8, s == 5);
                }
            }
        }

        if (dirty != 0)
        {
            // drawQueue is only rebuilt while no menu is open.
            if ((dirty & 2) != 0 && mode == -1)
            {
                drawQueue.removeAllElements();
                insertSprite(hero);

                for (int i = 0; i < sprites.size(); i++)
                {
                    insertSprite((Actor) sprites.elementAt(i));
                }
            }

            screen.refresh();
        }

        return false;
    }

    /**
     * Sends a command to the actors in order and stops at the first that returns true, so later
     * actors do not receive it.
     */
    private void notifySprites(int cmd, int val)
    {
        for (int i = 0; i < sprites.size(); i++)
        {
            if (((Actor) sprites.elementAt(i)).update(cmd, val))
            {
                return;
            }
        }
    }

    /**
     * Serializes the game into one record of saveName, in the order loadGame reads: gold,
     * inventory, units, skills, sound, frame, level saves with length bytes, flags, hero, then
     * every actor. Returns false when no level is loaded or when opening or writing the store
     * fails.
     */
    final boolean saveGame(int slot)
    {
        if (tileGrid == null)
        {
            return false;
        }

        boolean done = false;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);

        try
        {
            try
            {
                outputStream.writeInt(gold);

                for (int i = 0; i < inventory.length; i++)
                {
                    outputStream.writeByte(inventory[i]);
                }

                for (int i = 0; i < units.length; i++)
                {
                    for (int j = 0; j < units[i].length; j++)
                    {
                        outputStream.writeShort(units[i][j]);
                    }
                }

                for (int i = 0; i < skillLevels.length; i++)
                {
                    for (int j = 0; j < skillLevels[i].length; j++)
                    {
                        outputStream.writeShort(skillLevels[i][j][0]);
                        outputStream.writeShort(skillLevels[i][j][1]);
                    }
                }

                outputStream.writeBoolean(soundOn);

                screen.writeArray(outputStream, frame, 1);

                for (int i = 0; i < levelSaves.length; i++)
                {
                    if (levelSaves[i] == null)
                    {
                        outputStream.writeByte(0);
                    }
                    else
                    {
                        // The length is written as one byte, which loadGame reads back with
                        // readByte.
                        outputStream.writeByte(levelSaves[i].length);
                        outputStream.write(levelSaves[i]);
                    }
                }

                screen.writeArray(outputStream, unlockFlags, 1);
                hero.save(outputStream);

                for (int i = 0; i < sprites.size(); i++)
                {
                    ((Actor) sprites.elementAt(i)).save(outputStream);
                }

                // The delete sits in the inner try, so a missing store on the first save does not
                // stop the new record from being written. The store then holds just that one
                // record.
                RecordStore.deleteRecordStore(saveName);
            }
            catch (Exception e) { }

            outputStream.close();

            byte[] buf = baos.toByteArray();

            RecordStore store = RecordStore.openRecordStore(saveName, true);
            store.addRecord(buf, 0, buf.length);
            store.closeRecordStore();

            done = true;
        }
        catch (Exception e) { }

        return done;
    }

    /**
     * Each present enemy hits a random living, unlocked unit. Damage is computeAttack scaled by
     * the computeDefense percentage, doubled by an armed counter and halved when the target
     * defends, and HP stops at 0. Each later enemy's popup sits one text line higher. When no unit
     * is left alive, the battle and the level are unloaded and finished is set.
     */
    final void enemyTurn()
    {
        int[] targets = {0, 0, 0};
        int targetCount = 0;

        for (int i = 0; i < units.length; i++)
        {
            // targetCount must not stay 0, or the modulo below divides by zero, so
            // a battle here needs at least one unit alive.
            if (units[i][9] == 1 && units[i][2] > 0)
            {
                targets[targetCount] = i;
                targetCount++;
            }
        }

        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] != -1)
            {
                int attack = computeAttack(i, 0);
                int target = targets[Math.abs(random.nextInt() % targetCount)];

                System.out.println("mid:" + target);

                // Example: attack 120 against 74 percent gives 120 * 74 / 100 = 88, or 176 with a
                // counter; a defending target takes 44 of the 88.
                int total = attack * computeDefense(target, enemies[i][1]) / 100 * (enemies[i][10] == 0 ? 1 : 2);
                int result = total / (units[target][16] == 9 ? 2 : 1); //defending halves the damage

                units[target][2] -= result;
                units[target][17] = 0; //shake

                addPopup(units[target][13], units[target][14] - screen.lineHeight * i, result);

                if (units[target][2] <= 0)
                {
                    units[target][2] = 0;
                }

                // The positions are relaid after each hit, so a unit killed by an earlier enemy
                // drops out of the layout. targets was picked once, though, so later enemies can
                // still choose it.
                layoutUnits();
            }
        }

        if (countAlive()[0] == 0) //game over
        {
            screen.showText(screen.getString(17, 8), null);

            screen.unloadBattleScene(this);
            screen.adjustImageRefs(mapIds, 3);
            screen.unloadLevel(this);

            finished = true;
        }
    }

    /**
     * Applies the hit of every unit that chose an enemy (column 16 below 5). The enemy's HP may go
     * below 0, and state 6 removes the enemy afterwards. Popups stack 16 pixels apart per unit.
     */
    final void allyAttacks()
    {
        for (int i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][16] < 5 && units[i][2] > 0)
            {
                int attack = computeAttack(i, -1);
                short target = units[i][16];

                enemies[target][3] -= attack;
                enemies[target][11] = 0; //shake

                addPopup(enemies[target][8], enemies[target][9] - i * 16, attack);
            }
        }
    }

    /**
     * Positions the view so point (x, y), in map pixels or in cells when tile is set, is centered
     * where possible. A map smaller than the screen is centered and the clip shrinks to it;
     * otherwise the offset is clamped so nothing beyond the map shows. With force off and the
     * offset unchanged, it returns false; else it recomputes the visible cell range and sets dirty
     * bit 1.
     */
    final boolean centerView(int x, int y, boolean tile, boolean force)
    {
        if (tile) //using tile coords
        {
            tileToPixel(x, y, scratch);
            x = scratch[0];
            y = scratch[1];
        }

        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = SwordGameCanvas.screenWidth;
        clipRect[3] = SwordGameCanvas.screenHeight;

        if (scratch[8] < clipRect[2]) //map narrower than the screen
        {
            // Example: a 120 pixel wide map on a 176 pixel screen gives clipRect left 28 and right
            // 148.
            clipRect[0] = (short) ((clipRect[2] - scratch[8]) / 2);
            clipRect[2] -= clipRect[0];
        }

        if (scratch[9] < clipRect[3])
        {
            clipRect[1] = (short) ((clipRect[3] - scratch[9]) / 2);
            clipRect[3] -= clipRect[1];
        }

        short oldX = scratch[6];
        short oldY = scratch[7];

        scratch[6] = (short) ((clipRect[2] + clipRect[0] >> 1) - x);

        if (scratch[6] > clipRect[0])
        {
            scratch[6] = clipRect[0];
        }

        if (clipRect[2] - scratch[6] > scratch[8])
        {
            scratch[6] = (short) (clipRect[2] - scratch[8]);
        }

        scratch[7] = (short) ((clipRect[3] + clipRect[1] >> 1) - y);

        if (scratch[7] > clipRect[1])
        {
            scratch[7] = clipRect[1];
        }

        if (clipRect[3] - scratch[7] > scratch[9])
        {
            scratch[7] = (short) (clipRect[3] - scratch[9]);
        }

        if (!force && oldX == scratch[6] && oldY == scratch[7])
        {
            return false;
        }

        if (viewConfig[0] < 2) //visible cell range
        {
            scratch[2] = (short) ((clipRect[0] - scratch[6]) / viewConfig[10]);
            // The end column and row round up, so a partly visible cell is drawn, and are then
            // clamped to the map.
            scratch[4] = (short) ((clipRect[2] - scratch[6] + viewConfig[10] - 1) / viewConfig[10]);
            scratch[3] = (short) ((clipRect[1] - scratch[7]) / viewConfig[11]);
            scratch[5] = (short) ((clipRect[3] - scratch[7] + viewConfig[11] - 1) / viewConfig[11]);

            if (scratch[2] < 0)
            {
                scratch[2] = 0;
            }

            if (scratch[3] < 0)
            {
                scratch[3] = 0;
            }

            if (scratch[5] > scratch[11])
            {
                scratch[5] = scratch[11];
            }

            if (scratch[4] > scratch[10])
            {
                scratch[4] = scratch[10];
            }
        }
        else
        {
            scratch[3] = scratch[2] = 0;
            scratch[4] = scratch[10];
            scratch[5] = scratch[11];
        }

        dirty |= 1; //redraw map

        return true;
    }

    /**
     * Uses the first free of the three popups; when all are busy the number is not shown.
     */
    final void addPopup(int x, int y, int num)
    {
        for (int i = 0; i < popups.length; i++)
        {
            if (popups[i][2] == -1)
            {
                popups[i][0] = x;
                popups[i][1] = y;
                popups[i][2] = num;
                popups[i][3] = 0;

                return;
            }
        }
    }

    /**
     * Reads eight effect fields of item idx: 2 HP, 3 energy, 4 attack, 5 dexterity, 6 strength, 7
     * defense, 8 maximum HP, 10 maximum energy. With pos -1 it is only a query; otherwise it
     * restores HP and energy of unit pos, capped at their maximums. The stat fields are not added
     * to the unit here; equipped items count through computeBonus and computeAttack.
     */
    final int[] applyItem(int pos, int idx)
    {
        int[] ret = {0, 0, 0, 0, 0, 0, 0, 0};

        ret[0] = queryItemStat(1, idx, 2, 0, textBuffer, false);
        ret[1] = queryItemStat(1, idx, 3, 0, textBuffer, false);
        ret[2] = queryItemStat(1, idx, 4, 0, textBuffer, false);
        ret[3] = queryItemStat(1, idx, 5, 0, textBuffer, false);
        ret[4] = queryItemStat(1, idx, 6, 0, textBuffer, false);
        ret[5] = queryItemStat(1, idx, 7, 0, textBuffer, false);
        ret[6] = queryItemStat(1, idx, 8, 0, textBuffer, false);
        ret[7] = queryItemStat(1, idx, 10, 0, textBuffer, false);

        if (pos != -1) //not only a query
        {
            units[pos][2] += ret[0];

            if (units[pos][2] > units[pos][3] * 20 + computeBonus(pos, 0))
            {
                units[pos][2] = (short) (units[pos][3] * 20 + computeBonus(pos, 0));
            }

            units[pos][8] += ret[1];

            if (units[pos][8] > units[pos][7] * 10 + computeBonus(pos, 1))
            {
                units[pos][8] = (short) (units[pos][7] * 10 + computeBonus(pos, 1));
            }
        }

        return ret;
    }

    /**
     * Opens a battle against enemy type enemy with stats statsId. Type 11 becomes a group of three
     * enemy sets, where the two extras use half of statsId. Types above 6 use battle scene 15 and
     * subtract 7; the others use scene 14. Enemy sets are numbered from enemy + 3. The battle ends
     * up in mode 8, state 1.
     */
    final void startBattle(int enemy, int statsId)
    {
        for (int i = 0; i < popups.length; i++) //clear popups
        {
            popups[i][2] = -1;
        }

        for (int i = 0; i < enemies.length; i++) //clear enemies
        {
            enemies[i][0] = -1;
        }

        int groupOfThree = 0;

        if (enemy == 11)
        {
            enemy = 3;
            groupOfThree = 1;
        }

        if (enemy > 6)
        {
            screen.loadBattleScene(15, this, true);
            enemy -= 7;
        }
        else
        {
            screen.loadBattleScene(14, this, true);
        }

        screen.loadSpriteSet(4, screen.menuSprites, true);
        spawnEnemy(statsId, enemy + 3);

        if (groupOfThree != 0)
        {
            spawnEnemy(statsId / 2, enemy + 4);
            spawnEnemy(statsId / 2, enemy + 5);
        }
        else if (units[1][9] == 1) //more enemies once allies joined
        {
            // One or two extra copies, so 2 or 3 enemies fill the three rows.
            int extraEnemies = 1 + Math.abs(random.nextInt() % 2);

            for (int i = 0; i < extraEnemies; i++)
            {
                spawnEnemy(statsId, enemy + 3);
            }
        }

        layoutUnits();

        mode = 8;
        state = 1;
    }

    /**
     * Fills the first empty enemy row; with no empty row nothing is added. statsId 0 copies the
     * hero's HP growth, strength, defense and dexterity into columns 4 to 7, at the hero's level
     * or, once unit 1 is unlocked, the average of the three units' levels. Other ids read level
     * and stats from enemy table 0. Maximum HP is column 4 times 8. Example: a copy of the default
     * hero has growth 12, so 96 HP.
     */
    final void spawnEnemy(int statsId, int group)
    {
        if (statsId == 0) //stats copied from the hero
        {
            for (int i = 0; i < enemies.length; i++)
            {
                if (enemies[i][0] == -1)
                {
                    enemies[i][0] = (short) group;

                    Math.abs(random.nextInt() % 2);

                    enemies[i][1] = (short) getLevel(0, units[0][1]);

                    if (units[1][9] == 1)
                    {
                        enemies[i][1] = (short) ((getLevel(0, units[0][1]) + getLevel(1, units[1][1])
                            + getLevel(2, units[2][1])) / 3);
                    }

                    for (int j = 0; j < 4; j++)
                    {
                        enemies[i][j + 4] = units[0][3 + j];
                    }

                    enemies[i][2] = enemies[i][3] = (short) (enemies[i][4] * 8);
                    return;
                }
            }
        }

        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] == -1)
            {
                enemies[i][0] = (short) group;

                for (int j = 0; j < 4; j++)
                {
                    enemies[i][j + 4] = (short) queryItemStat(0, statsId, j + 2, 0, textBuffer, false);
                }

                enemies[i][1] = (short) queryItemStat(0, statsId, 1, 0, textBuffer, false);

                enemies[i][2] = enemies[i][3] = (short) (enemies[i][4] * 8);
                return;
            }
        }
    }

    /**
     * Places living units and present enemies on up to three fixed spots per side, and a side with
     * a single member uses the middle spot. selUnit and selEnemy end on the last one placed, and
     * the final clearTurnFlags drops all orders, counter flags and shake timers.
     */
    final void layoutUnits() //relative to the screen width
    {
        int[] count = countAlive();
        int slot = 0;

        int[][] coords = {
            {SwordGameCanvas.screenWidth / 2 + 36, baseY - 12},
            {SwordGameCanvas.screenWidth / 2 + 24, baseY},
            {SwordGameCanvas.screenWidth / 2 + 42, baseY + 8}
        };

        for (short i = 0; i < units.length; i++)
        {
            if (units[i][0] != -1 && units[i][9] == 1 && units[i][2] > 0)
            {
                selUnit = i;

                if (count[0] == 1)
                {
                    units[i][13] = (short) coords[1][0];
                    units[i][14] = (short) coords[1][1];
                }
                else
                {
                    units[i][13] = (short) coords[slot][0];
                    units[i][14] = (short) coords[slot][1];
                }

                slot++;
            }
        }

        slot = 0;

        coords = new int[][] {
            {SwordGameCanvas.screenWidth / 2 - 20, baseY - 12},
            {SwordGameCanvas.screenWidth / 2 - 32, baseY - 6},
            {SwordGameCanvas.screenWidth / 2 - 48, baseY + 6}
        };

        for (short i = 0; i < enemies.length; i++)
        {
            if (enemies[i][0] != -1)
            {
                selEnemy = i;

                if (count[1] == 1)
                {
                    enemies[i][8] = (short) coords[1][0];
                    enemies[i][9] = (short) coords[1][1];
                }
                else
                {
                    enemies[i][8] = (short) coords[slot][0];
                    enemies[i][9] = (short) coords[slot][1];
                }

                slot++;
            }
        }

        clearTurnFlags();
    }

    /**
     * Overwrites one layer of cell (x, y): it clears mask << shift, then ORs in var masked to the
     * layer. Returns false for a layer outside 0 to 4, a layer whose mask is 0, or a cell outside
     * the grid. Example: mask 7 at shift 3 with var 5 sets bits 3 to 5 to 101.
     */
    final boolean setTileBits(int x, int y, int layer, int var)
    {
        if (layer >= 0 && layer <= 4)
        {
            int mask;

            if ((mask = tileMasks[layer]) == 0)
            {
                return false;
            }

            byte shift = viewConfig[layer + 1];

            if (x >= 0 && y >= 0 && y < tileGrid.length && x < tileGrid[y].length)
            {
                int bits = var & mask;

                tileGrid[y][x] &= ~(mask << shift); //reset entry
                tileGrid[y][x] |= bits << shift; //set entry

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Fills listItems for list kind start and resets the cursor and scroll. Kinds: 1 stats, 2
     * skills of menuUnit, 3 equipment for equipSlot, 4 items of type 0 or 4, 5 everything in
     * stock, 6 shop, 7 type 0 items in stock. visibleRows becomes the rows that fit, at most
     * listCount.
     */
    final void buildList(int len, int start)
    {
        listTop = 0; //reset list
        listCount = 0;
        listCursor = 0;

        visibleRows = (short) (SwordGameCanvas.screenHeight / screen.lineHeight - 5);

        for (int i = 0; i < listItems.length; i++)
        {
            listItems[i] = -1;
        }

        switch (start)
        {
            case 1: //character stats
                for (int i = 1; i < 9; i++)
                {
                    listItems[listCount] = (short) i;
                    listCount++;
                }

                // Reorders the stat list to 1, 2, 8, 4, 5, 6, 7, 3, so experience, HP and energy
                // come first and HP growth moves to the end.
                listItems[2] = 8;
                listItems[listCount - 1] = 3;
                break;

            case 2: //skills of the selected character
                for (int i = 0; i < skillLevels[menuUnit].length; i++)
                {
                    if (skillLevels[menuUnit][i][0] != -1)
                    {
                        listItems[listCount] = (short) i;
                        listCount++;
                    }
                }

                break;

            case 3: //items for the selected equipment slot
                for (int i = 0; i < inventory.length; i++)
                {
                    if (inventory[i] > 0)
                    {
                        int slot = queryItemStat(1, i, 1, 0, textBuffer, false);
                        int owner = queryItemStat(1, i, 11, 0, textBuffer, false);

                        // Item field 1 is the slot, 1 for slot 0 and 2 for slot 1. For slot 0,
                        // field 11 must also equal menuUnit.
                        if (slot == equipSlot + 1)
                        {
                            if (slot == 1) //weapon of the selected character only
                            {
                                if (menuUnit == owner)
                                {
                                    listItems[listCount] = (short) i;
                                    listCount++;
                                }
                            }
                            else
                            {
                                listItems[listCount] = (short) i;
                                listCount++;
                            }
                        }
                    }
                }

                break;

            case 4:
                for (int i = 0; i < inventory.length; i++)
                {
                    if (inventory[i] > 0)
                    {
                        int type;

                        if ((type = queryItemStat(1, i, 1, 0, textBuffer, false)) == 0 || type == 4)
                        {
                            listItems[listCount] = (short) i;
                            listCount++;
                        }
                    }
                }

                break;

            case 5:
                for (int i = 0; i < inventory.length; i++)
                {
                    if (inventory[i] > 0)
                    {
                        listItems[listCount] = (short) i;
                        listCount++;
                    }
                }

                break;

            case 6: //shop
                for (int i = 0; i < inventory.length; i++)
                {
                    // The >= 0 test lets the shop list type 0 items that are not owned.
                    if (inventory[i] >= 0)
                    {
                        if (queryItemStat(1, i, 1, 0, textBuffer, false) == 0)
                        {
                            listItems[listCount] = (short) i;
                            listCount++;
                        }
                    }
                }

                break;

            case 7:
                for (int i = 0; i < inventory.length; i++)
                {
                    if (inventory[i] > 0)
                    {
                        if (queryItemStat(1, i, 1, 0, textBuffer, false) == 0)
                        {
                            listItems[listCount] = (short) i;
                            listCount++;
                        }
                    }
                }

                break;

            default:
                break;
        }

        if (listCount < visibleRows)
        {
            visibleRows = listCount;
        }
    }

    /**
     * Stops whichever player is running. update calls it when sound is switched off.
     */
    final void stopMusic()
    {
        try
        {
            if (menuMusic.getState() == Player.STARTED)
            {
                menuMusic.stop();
            }

            if (battleMusic.getState() == Player.STARTED)
            {
                battleMusic.stop();
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Runs every event word of events whose trigger matches, in order. Condition 0 always matches;
     * any other condition is compared with testB, or with testC when bit 27 is set. Trigger 7
     * never runs. Returns true when a trigger 4 event matched, which also halts the hero, or when
     * a warp ends the run early.
     */
    final boolean runScript(int[] events, int trigger, int testB, int testC, String[] texts, Actor owner)
    {
        if (events != null && trigger != 7)
        {
            boolean replacing = false;

            // bits 28-31 trigger, 24-26 condition value, 27 compares testC instead of testB, 20-23 command
            for (int i = 0; i < events.length; i++)
            {
                int condition;

                // Example: 0x41300000 has trigger 4 and condition 1, compared with testB, and
                // command 3.
                if ((events[i] >> 28 & 0xf) == trigger && ((condition = events[i] >> 24 & 7) == 0
                    || ((events[i] >> 27 & 1) == 0 ? condition == testB : condition == testC)))
                {
                    if (trigger == 4)
                    {
                        if (!hero.paused)
                        {
                            hero.setAction(hero.state[9], 0);
                        }

                        screen.resetInput();
                        replacing = true;
                    }

                    switch (events[i] >> 20 & 0xf)
                    {
                        case 0: //speech
                        {
                            // The text index is in bits 10 to 17. A line starting with '@' shows
                            // the owner's portrait and one starting with '^' the hero's, and the
                            // marker is cut off.
                            int index = events[i] >> 10 & 0xff;
                            String[] messages = screen.splitLines(texts[index]);

                            for (int j = 0; j < messages.length; j++)
                            {
                                int[] portrait = null;
                                char first;

                                if ((first = messages[j].charAt(0)) == '@' && owner != null)
                                {
                                    portrait = owner.lastFrame();
                                    messages[j] = messages[j].substring(1);
                                }
                                else if (first == '^')
                                {
                                    portrait = hero.lastFrame();
                                    messages[j] = messages[j].substring(1);
                                }

                                screen.showText(messages[j], portrait);
                            }

                            break;
                        }

                        case 1: //warp to level
                        {
                            int type;

                            // Only an owner of animation type 0, 1, 11, 20 or 21, or no owner at
                            // all, can warp.
                            if (owner != null && (type = owner.getAnimType()) != 0 && type != 1 && type != 11
                                && type != 20 && type != 21)
                            {
                                break;
                            }

                            // Example: level 2, cell (5, 7), direction 3 is encoded as 2 << 12 | 5
                            // << 7 | 7 << 2 | 3.
                            int index = events[i] >> 12 & 0xff;
                            int x = events[i] >> 7 & 0x1f;
                            int y = events[i] >> 2 & 0x1f;
                            int dir = events[i] & 3;

                            // Exit events run while the old level is still loaded. The new level
                            // is then entered, centered and queued for drawing, and suspended
                            // makes the next update run the screen transitions.
                            playEvent(3, true);
                            notifySprites(3, 0);
                            suspended = true;

                            enterLevel(index, x, y, dir);
                            centerView(x, y, true, true);
                            rebuildDrawQueue();

                            dirty = 127;
                            screen.refresh();

                            // Returning here skips the remaining events in the old level's list.
                            return true;
                        }

                        case 2: //set timer
                        {
                            // The length is in the low 20 bits. An owner keeps it in pos[2];
                            // otherwise the level script sets timer 5 and other scripts timer 4,
                            // both 16-bit fields that update counts down.
                            int index = events[i] & 0xfffff;

                            if (owner != null)
                            {
                                owner.pos[2] = (short) index;
                                break;
                            }

                            if (events == levelScripts[0])
                            {
                                packedStat(5, index, true);
                                break;
                            }

                            packedStat(4, index, true);
                            break;
                        }

                        case 3: //level save byte
                        {
                            // Level in bits 12 to 19, position in bits 4 to 11, value in the low 4
                            // bits.
                            int index = events[i] >> 12 & 0xff;

                            levelSaveByte(index, events[i] >> 4 & 0xff, events[i] & 0xf, true);

                            if (index == packedStat(2, 0, false))
                            {
                                for (int j = 0; j < sprites.size(); j++)
                                {
                                    sprites.elementAt(j);
                                }
                            }

                            break;
                        }

                        case 4: //open shop
                            mode = 6;
                            buildList(0, 6);
                            break;

                        case 5:
                            if (owner != null)
                            {
                                // Bits 12 to 19 and bits 8 to 15 feed setTimer, the second minus
                                // 25, and bits 0 to 2 pick the action.
                                owner.setTimer(events[i] >> 12 & 0xff, (events[i] >> 8 & 0xff) - 25, hero.state[5]);
                                owner.setAction(events[i] & 7, 0);
                            }

                            break;

                        case 6: //rewards
                        {
                            int code = events[i] >> 10 & 0x3ff;
                            // The low 10 bits carry the value plus 500, so negative amounts can
                            // be stored. Example: 450 gives -50 gold.
                            int value = (events[i] & 0x3ff) - 500; //500 margin

                            // continue inside this switch moves straight on to the next event word
                            // of the outer loop.
                            switch (code)
                            {
                                case 0:
                                {
                                    String s = screen.getString(17, 1);
                                    String[] args = {"" + value};
                                    String s2 = screen.formatText(s, args);

                                    gold += value;
                                    screen.showText(s2, null);
                                    continue;
                                }

                                case 40:
                                    gold += value * 10;
                                    continue;

                                case 50: //learn skill
                                case 51:
                                case 52:
                                case 53:
                                    // For codes 50 to 53, value is the character and code - 50 is the
                                    // skill slot. Setting level 0 and experience 0 marks the skill
                                    // as learned.
                                    skillLevels[value][code - 50][0] = 0;
                                    skillLevels[value][code - 50][1] = 0;
                                    continue;

                                default:
                                {
                                    String s = screen.getString(17, 5);

                                    // Any other code is an item index plus one, so code 1 adds value
                                    // of item 0.
                                    inventory[code - 1] += value;
                                    String[] args2 = {"", "" + (value > 0 ? "+" + Integer.toString(value)
                                        : Integer.toString(value))};
                                    queryItemStat(1, code - 1, 0, 0, args2, false);

                                    String s2 = screen.formatText(s, args2);
                                    screen.showText(s2, null);
                                    continue;
                                }
                            }
                        }

                        case 7: //effects
                        {
                            // Code in bits 14 to 19. Code 0 raises unit 0's HP growth by amount
                            // and its current HP by 20 per point, matching maximum HP = growth *
                            // 20.
                            int code = events[i] >> 14 & 0x3f;
                            int amount = events[i] & 0x20bf;

                            switch (code)
                            {
                                case 0:
                                    units[0][3] += amount;
                                    units[0][2] += amount * 20;
                                    continue;

                                case 1:
                                    units[0][4] += amount;
                                    continue;

                                case 3: //pause or resume the hero
                                    // Amount 0 pauses the hero in action 1; any other amount
                                    // resumes it.
                                    if (amount == 0)
                                    {
                                        hero.paused = true;
                                        hero.setAction(hero.state[9], 1);
                                        continue;
                                    }

                                    hero.paused = false;
                                    hero.setAction(hero.state[9], 0);
                                    continue;

                                case 4: //enable allies
                                    units[1][9] = 1;
                                    units[2][9] = 1;
                                    continue;

                                default:
                                    continue;
                            }
                        }

                        case 8:
                        {
                            // Level in bits 10 to 17, value in bits 5 to 9, position in bits 0 to
                            // 4; a value of 0 leaves the byte as it is. On the current level,
                            // actors whose state[8] equals the position get state[7] = -1.
                            int currentLevel = packedStat(2, 0, false);
                            int index = events[i] >> 10 & 0xff; //level
                            int pos = events[i] & 0x1f; //save position
                            int newValue = events[i] >> 5 & 0x1f; //new value

                            if (levelSaves[index] != null)
                            {
                                if (newValue > 0)
                                {
                                    levelSaves[index][pos] = (byte) newValue;
                                }

                                if (index == currentLevel)
                                {
                                    for (int j = 0; j < sprites.size(); j++)
                                    {
                                        Actor s2;

                                        if ((s2 = (Actor) sprites.elementAt(j)).state[8] == pos)
                                        {
                                            s2.state[7] = -1;
                                        }
                                    }
                                }
                            }

                            break;
                        }

                        case 9:
                            // Low byte 100 unlocks unit 1 only, and 101 ends the game.
                            if ((events[i] & 0xff) == 100)
                            {
                                units[1][9] = 1;
                                break;
                            }

                            if ((events[i] & 0xff) == 101)
                            {
                                finished = true;
                                break;
                            }

                            // Codes above 101 start a battle that cannot be fled. fleeBlocked
                            // blocks the run-away command, and codes below 100 allow fleeing.
                            if ((events[i] & 0xff) > 101) //battle that cannot be fled
                            {
                                fleeBlocked = true;

                                // No battle starts while one is running or without an owner. The
                                // owner's animation type minus 10 picks the enemy, and its
                                // state[5] picks the stats.
                                if (mode != 8 && owner != null)
                                {
                                    startBattle(owner.getAnimType() - 10, owner.state[5]);
                                    pendingTarget = owner;
                                }

                                break;
                            }

                            if (mode != 8 && owner != null)
                            {
                                fleeBlocked = false;
                                startBattle(owner.getAnimType() - 10, owner.state[5]);
                                pendingTarget = owner;
                            }

                            break;

                        case 10: //unlock flag
                        {
                            // Index in bits 1 to 10 selects one of the 1024 flags, and bit 0 is
                            // its new value. Example: index 70 is word 2, bit 6.
                            int index = events[i] >> 1 & 0x3ff;
                            int flag = events[i] & 1;
                            int word = index / 32;
                            int bit = index % 32;

                            unlockFlags[word] &= ~(1 << bit);
                            unlockFlags[word] |= flag << bit;
                            break;
                        }

                        case 11: //condition, runs trigger 9 if met, else 10
                        {
                            // Code in bits 8 to 13, amount in the low byte. The same event list
                            // runs again with trigger 9 or 10, so one script holds the test
                            // together with both outcomes.
                            int code = events[i] >> 8 & 0x3f;
                            int amount = events[i] & 0xff;

                            switch (code)
                            {
                                case 0: //gold
                                    if (gold >= amount)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;

                                case 30:
                                {
                                    boolean value = true;

                                    // Code 30 requires each of items 2 to 7 to be in stock at
                                    // least as many times as that item's field 9.
                                    for (int j = 2; j < 8; j++)
                                    {
                                        int needed = queryItemStat(1, j, 9, 0, textBuffer, false);

                                        if (inventory[j] < needed)
                                        {
                                            value = false;
                                            break;
                                        }
                                    }

                                    if (value)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;
                                }

                                case 31:
                                    // Code 31 checks that unit 0 has item 12 in slot 0 and item 11
                                    // in slot 1.
                                    if (units[0][10] == 12 && units[0][11] == 11)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;

                                case 40:
                                    if (inventory[0] >= amount && inventory[1] >= amount)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;

                                case 41:
                                    if (inventory[2] >= amount && inventory[3] >= amount && inventory[4] >= amount)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;

                                default:
                                    // Other codes are item indexes: inventory[code] must reach
                                    // amount.
                                    if (inventory[code] >= amount)
                                    {
                                        runScript(events, 9, testB, testC, texts, owner);
                                        continue;
                                    }

                                    runScript(events, 10, testB, testC, texts, owner);
                                    continue;
                            }
                        }

                        case 12: //question with answers
                        {
                            // Text index in bits 14 to 19. The question runs only when the low
                            // byte is 0 and the text has a question line and at least one answer.
                            int index = events[i] >> 14 & 0x3f;
                            String[] messages;

                            if ((events[i] & 0xff) <= 0 && (messages = screen.splitLines(texts[index])).length > 1)
                            {
                                String s = messages[0];
                                String[] tags = new String[messages.length - 1];

                                for (int j = 0; j < tags.length; j++)
                                {
                                    tags[j] = messages[j + 1];
                                }

                                int value;

                                if ((value = screen.showAndGetIndex(s, tags)) >= 0)
                                {
                                    // Answer v reruns the list with trigger 11, testB = v + 2 and
                                    // testC = v. Conditions 2 and up select answers 0 and up
                                    // through testB, and bit 27 compares v itself.
                                    runScript(events, 11, value + 2, value, texts, owner);
                                }
                            }

                            break;
                        }

                        case 13: //move the hero
                        {
                            // Column in bits 10 to 15, row in bits 4 to 9. The hero jumps there
                            // without walking, and tileToPixel gives its pixel position.
                            byte col = (byte) (events[i] >> 10 & 0x3f);
                            byte row = (byte) (events[i] >> 4 & 0x3f);

                            hero.state[0] = col;
                            hero.state[1] = row;
                            tileToPixel(col, row, hero.pos);
                            break;
                        }

                        case 14:
                            // x in bits 15 to 19, y in bits 10 to 14, layer in bits 7 to 9, value
                            // in the low 7 bits.
                            setTileBits(events[i] >> 15 & 0x1f, events[i] >> 10 & 0x1f, events[i] >> 7 & 7,
                                events[i] & 0x7f);
                            break;

                        default:
                            break;
                    }
                }
            }

            return replacing;
        }

        return false;
    }

    /**
     * Runs trigger either in the level script, with testB = save byte 0 of the current level and
     * testC = packed byte 1, or in the global script with both set to packed byte 1. When no level
     * script is loaded, the level case does nothing.
     */
    private void playEvent(int trigger, boolean levelScript)
    {
        int index = packedStat(1, 0, false);

        if (levelScript) //level script
        {
            if (levelScripts != null)
            {
                runScript(levelScripts[0], trigger, levelSaveByte(-1, 0, 0, false), index, levelTexts[0], null);
            }

            return;
        }

        runScript(screen.globalScript, trigger, index, index, screen.strings, null);
    }

    /**
     * Reads field subIdx of entry idx in stat table table (0 enemies, 1 items), loading the table
     * on first use. Field 0 is the name: it is written to itemName[0] from string table 19, and 0
     * is returned. Every other field comes from screen.readPackedField.
     */
    final int queryItemStat(int table, int idx, int subIdx, int value, String[] itemName, boolean doSet)
    {
        if (slotLists[table].isEmpty())
        {
            screen.loadFrameSet(table, slotLists[table]);
        }

        if (subIdx == 0) //name
        {
            itemName[0] = screen.getString(19, idx);
            return 0;
        }

        return screen.readPackedField(slotLists[table], idx, subIdx, value, itemName, doSet);
    }

    /**
     * Replaces the "sound" store with one record holding soundOn. The delete sits in the inner
     * try, so a store that does not exist yet does not stop the write.
     */
    final void saveSoundSettings()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);

        try
        {
            try
            {
                outputStream.writeBoolean(soundOn);
                RecordStore.deleteRecordStore("sound");
            }
            catch (Exception e) { }

            outputStream.close();

            byte[] buf = baos.toByteArray();

            RecordStore store = RecordStore.openRecordStore("sound", true);
            store.addRecord(buf, 0, buf.length);
            store.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }
}
