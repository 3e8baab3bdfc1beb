/*
 * Runs a MIDP game on a single full-screen canvas. startTimer schedules a FrameTask every 15 ms,
 * and updateFrame folds buffered key events into a shared static key mask, then passes input and
 * elapsed time to the current scene; paint draws that scene with any fade overlay on top. Scenes
 * are swapped through switchScene, which exits the old one and forces a garbage collection before
 * building the next. Per-level best scores, collectible totals and a few option flags persist in
 * two record stores whose records begin with format number 9. The canvas also owns the shared
 * resource loader, animation cache and sound player, wrapped and paged text, and group-based image
 * preloading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only one instance exists: create builds it through the private constructor and getInstance
 * returns it.
 */
public final class GameCanvas extends Canvas {
   public MonkeyApp app;
   private boolean running;
   /**
    * Scene that receives input, ticks and paint calls; it is null between the old scene's onExit
    * and the construction of the new one in switchScene.
    */
   public BaseView currentScene;
   private boolean paused;
   /**
    * While true, paint overlays the resume image and message, and the next key press only clears
    * it; hideNotify sets it when the menu is in state 9.
    */
   public static boolean showContinueHint = false;
   private ResourceLoader resourceLoader = null;
   private AnimationResource animations = null;
   private SoundPlayer soundPlayer;
   private Random random;
   public boolean splashPending = true;
   public Purchase purchase;
   public AdManager adManager = new AdManager();
   private boolean soundEnabled;
   /**
    * Kept no higher than the last level when set through setSelectedLevel; it indexes topScores
    * and collectibleTotals in every score method.
    */
   private int levelIndex;
   private int lives;
   private int maxLives;
   TextBuffer kitchenScoreText = null;
   TextBuffer kitchenBestText = null;
   private TextBuffer timeText = null;
   private TextBuffer bestScoreText = null;
   private TextBuffer totalScoreText = null;
   /**
    * Best score per level, one short per level; recordScore casts the int score to short, so
    * values above 32767 wrap.
    */
   private short[] topScores;
   /**
    * Collectible total from the last recordScore of each level; -1 marks a level never recorded,
    * which makes buildBestScoreText return null.
    */
   private short[] collectibleTotals;
   /**
    * Set by requestGc(false) and cleared at the end of the next updateFrame after collecting.
    */
   private boolean gcPending;
   private static GameCanvas instance = null;
   /**
    * Persisted as the last byte of the settings record; resetFlags sets -1 and loadResources sets
    * 0.
    */
   private byte mode;
   private short kitchenKills;
   /**
    * Largest value passed to setKitchenKills; persisted as a short in the score record and shown
    * as kitchenBestText.
    */
   private int highestLevel;
   private short kitchenTargets;
   /**
    * Persisted progress byte, separate from levelIndex; allLevelsCleared requires it to reach the
    * level count.
    */
   private byte selectedLevel;
   private boolean selectionChanged;
   private byte previousSelected = 0;
   private int resultMapId;
   private boolean lastLevel = false;
   private boolean vibrateOn;
   private boolean hintsOn;
   private boolean hiddenCharacter;
   private boolean finishedFlag;
   private Timer timer = null;
   boolean canDraw = true;
   private boolean repaintPending = false;
   /**
    * Static bitmask of held keys, one bit per key as produced by mapKeyCode, rebuilt each frame by
    * consumeKeys.
    */
   public static int keyMask = 0;
   /**
    * Code of the latest soft key press: 3 for the 524288 key, otherwise rightSoftKey or
    * leftSoftKey; zeroed when any of those three keys is released.
    */
   public static int keyAux = 0;
   /**
    * Key events queued between frames, positive for a press and negated for a release; it holds 8,
    * and events arriving once it is full are not queued.
    */
   private int[] keyBuffer;
   private int keyCount;
   public int rightSoftKey;
   public int leftSoftKey;
   public static TextBuffer tempText = new TextBuffer();
   public int headerChecksum;
   /**
    * Scratch buffer for readResource, allocated only while loadResources runs.
    */
   private static byte[] resourceBuffer;
   private int textLineCount = 0;
   private static TextBuffer currentString;
   /**
    * Filled by TextRenderer.wrapText: element 0 holds the line count and the line entries follow
    * from index 1.
    */
   private static short[] lineBreaks = new short[255];
   private static int stringBase = 0;
   private FadeBars fadeBars = new FadeBars();
   private boolean fading;
   /**
    * Runs from 0 to 16777215 and is clamped to that range in updateState.
    */
   private int fadeLevel;
   /**
    * +1 while fadeLevel rises and -1 while it falls.
    */
   private int fadeDirection;
   private int fadeStep;
   // Pairs of image id and group mask, used by preloadImages and unloadImages
   public static final int[] imageGroupTable;
   public static final byte imageGroupCount;
   /**
    * Paging state for help, about and exit text, set by layoutPages and updatePageCount;
    * currentPage counts from 1.
    */
   private int linesPerPage;
   private int pageWidth;
   private int pageCount;
   private int currentPage;
   Cursor leftArrow = null;
   Cursor rightArrow = null;
   boolean ready = false;

   public ResourceLoader getResourceLoader() {
      return this.resourceLoader;
   }

   public AnimationResource getCache() {
      return this.animations;
   }

   public SoundPlayer getSoundPlayer() {
      return this.soundPlayer;
   }

   public int getCenterX() {
      return this.getWidth() >> 1;
   }

   public int getCenterY() {
      return this.getHeight() >> 1;
   }

   public int getSelectedLevel() {
      return this.levelIndex;
   }

   /**
    * Values at or past the level count clamp to the last level, so with 10 levels
    * setSelectedLevel(12) stores 9; negative values are stored as given.
    */
   public void setSelectedLevel(int level) {
      if(level >= GameScreen.getLevelCount()) {
         this.levelIndex = GameScreen.getLevelCount() - 1;
      } else {
         this.levelIndex = level;
      }

   }

   /**
    * Lowering the maximum also trims the current lives, so 5 lives followed by setMaxLives(4)
    * leaves 4.
    */
   public void setMaxLives(int max) {
      this.maxLives = max;
      if(this.lives > this.maxLives) {
         this.lives = this.maxLives;
      }

   }

   public void setLives(int lives) {
      this.lives = lives;
   }

   public int getLives() {
      return this.lives;
   }

   /**
    * Lives never go below zero: with 2 lives, loseLives(3) leaves 0.
    */
   public void loseLives(int count) {
      if(this.lives < count) {
         this.lives = 0;
      } else {
         this.lives -= count;
      }

   }

   /**
    * The flag stays in memory until saveSettings writes it.
    */
   public void setSoundEnabled(boolean enabled) {
      this.soundEnabled = enabled;
      this.soundPlayer.setSoundEnabled(enabled);
   }

   public TextBuffer getKitchenScoreText() {
      return this.kitchenScoreText;
   }

   public TextBuffer getKitchenBestText() {
      return this.kitchenBestText;
   }

   public TextBuffer getTimeText() {
      return this.timeText;
   }

   public TextBuffer getBestScoreText() {
      return this.bestScoreText;
   }

   public TextBuffer getTotalScoreText() {
      return this.totalScoreText;
   }

   /**
    * Updates every result-screen value for the selected level. The top score only ever rises,
    * while the collectible total is overwritten on each call.
    */
   public void recordScore(GameScreen screen, int score, int total) {
      if(score > this.topScores[this.getSelectedLevel()]) {
         this.topScores[this.getSelectedLevel()] = (short)score;
         this.onNewTopScore("new top score");
      }

      this.collectibleTotals[this.getSelectedLevel()] = (short)total;
      // Whole hours of play: 3,600,000 ms gives 1, and 1000 hours or more shows text 74 instead of
      // a formatted time.
      int hours = (int)(screen.getPlayTime() / 1000L / 3600L);
      if(hours >= 1000) {
         this.timeText = TextRenderer.getText(74, null);
      } else {
         this.timeText = formatTime(screen.getPlayTime());
      }

      this.buildBestScoreText(this.getSelectedLevel());
      this.totalScoreText = TextBuffer.ofText(String.valueOf(this.totalScore()), 0);
      // Kitchen levels also get a kills/targets text and the best kitchen count.
      if(GameScreen.isKitchenLevel(this.getSelectedLevel())) {
         this.kitchenScoreText = TextBuffer.ofText((new StringBuffer()).append(this.kitchenKills).append("/").append(this.kitchenTargets).toString(), 0);
         this.kitchenBestText = TextBuffer.ofText(String.valueOf(this.highestLevel), 0);
      }

      // Column 5 of the level's row in levelTable becomes the result map id.
      this.resultMapId = GameScreen.levelTable[this.getSelectedLevel()][5];
      this.lastLevel = this.getSelectedLevel() == GameScreen.getLevelCount() - 1;
   }

   /**
    * Builds top/total text such as 120/150, or stores and returns null while the total still holds
    * the -1 marker.
    */
   public TextBuffer buildBestScoreText(int level) {
      short total = this.collectibleTotals[level];
      if(total >= 0) {
         this.bestScoreText = TextBuffer.ofText((new StringBuffer()).append(this.topScores[level]).append("/").append(total).toString(), 0);
      } else {
         this.bestScoreText = null;
      }

      return this.bestScoreText;
   }

   public void onNewTopScore(String message) {
   }

   /**
    * The sum is an int, so it is not limited to the short range of each entry.
    */
   public int totalScore() {
      int count = GameScreen.getLevelCount();
      int sum = 0;

      for(int i = 0; i < count; ++i) {
         sum += this.topScores[i];
      }

      return sum;
   }

   /**
    * Succeeds only once: the first call after all levels are cleared sets finishedFlag, saves, and
    * returns true, and later calls return false.
    */
   public boolean tryFinishGame() {
      if(!this.finishedFlag && this.allLevelsCleared()) {
         this.finishedFlag = true;
         this.saveData();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Needs selectedLevel to reach the level count and each level's top score to equal its
    * collectible total; an unrecorded level compares 0 against -1 and fails.
    */
   public boolean allLevelsCleared() {
      int count = GameScreen.getLevelCount();
      if(this.selectedLevel < count) {
         return false;
      } else {
         for(int i = 0; i < count; ++i) {
            if(this.topScores[i] != this.collectibleTotals[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public static void create(MonkeyApp app) {
      instance = new GameCanvas(app);
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   /**
    * The shared services are built first because loading animations and sounds needs the resource
    * loader. resetScores must run before loadData so the score arrays exist to be filled, and
    * setSelectedLevel then aligns levelIndex with the loaded selectedLevel. Failed part-table or
    * animation loads are ignored.
    */
   private GameCanvas(MonkeyApp app) {
      this.app = app;
      this.running = false;
      this.keyBuffer = new int[8];
      this.keyCount = 0;
      this.gcPending = false;
      this.resourceLoader = new ResourceLoader();
      this.animations = new AnimationResource();
      this.soundPlayer = new SoundPlayer(this.resourceLoader);
      this.soundPlayer.setSoundEnabled(true);
      this.random = new Random();
      if(!this.animations.loadPartTable(this.resourceLoader)) {
         ;
      }

      if(!this.animations.loadAnimations(this.resourceLoader)) {
         ;
      }

      this.animations.loadPalette(this.resourceLoader);
      this.resetScores();
      this.loadData();
      this.loadSettings();
      this.setSelectedLevel(this.selectedLevel);
      this.setMaxLives(4);
      this.loadResources();
      // Preloads every image whose group mask has bit 1 set.
      this.preloadImages(1);
   }

   /**
    * Opens the menu scene with parameter 18; layoutPages runs afterwards because it needs the
    * canvas size and the font height.
    */
   public synchronized void startGame() {
      this.switchScene(1, 18);
      this.paused = false;
      this.layoutPages();
   }

   /**
    * Waits in 20 ms steps until the scene reports itself active, then exits it, saves settings and
    * scores, collects garbage and unloads sounds. Any exception from wait ends the waiting loop.
    */
   public void stopGame() {
      this.running = false;
      if(this.currentScene != null) {
         boolean waiting = !this.currentScene.isActive();

         while(waiting) {
            try {
               this.wait(20L);
               waiting = !this.currentScene.isActive();
            } catch (Exception e) {
               waiting = false;
            }
         }

         this.currentScene.onExit();
      }

      this.saveSettings();
      this.saveData();
      this.requestGc(true);
      this.soundPlayer.unloadAll();
   }

   /**
    * Also raises highestLevel when the new count beats it.
    */
   public void setKitchenKills(short kills) {
      this.kitchenKills = kills;
      if(kills > this.highestLevel) {
         this.highestLevel = kills;
      }

   }

   public void setKitchenTargets(short count) {
      this.kitchenTargets = count;
   }

   public byte getSelected() {
      return this.selectedLevel;
   }

   /**
    * Keeps the old value in previousSelected and flags the change until clearSelectionChanged is
    * called.
    */
   public void setSelected(int level) {
      this.previousSelected = this.selectedLevel;
      this.selectedLevel = (byte)level;
      this.selectionChanged = true;
   }

   public boolean isSelectionChanged() {
      return this.selectionChanged;
   }

   public int getResultMapId() {
      return this.resultMapId;
   }

   public void clearSelectionChanged() {
      this.selectionChanged = false;
   }

   public boolean isLastLevel() {
      return this.lastLevel;
   }

   public boolean isVibrateOn() {
      return this.vibrateOn;
   }

   public boolean isHintsOn() {
      return this.hintsOn;
   }

   public boolean isHiddenCharacter() {
      return this.hiddenCharacter;
   }

   public boolean isFinished() {
      return this.finishedFlag;
   }

   public void setVibrateOn(boolean on) {
      this.vibrateOn = on;
   }

   public void setHintsOn(boolean on) {
      this.hintsOn = on;
   }

   public void setHiddenCharacter(boolean on) {
      this.hiddenCharacter = on;
   }

   /**
    * Settings defaults: every option off except hints, with mode -1.
    */
   private void resetFlags() {
      this.soundEnabled = false;
      this.vibrateOn = false;
      this.hintsOn = true;
      this.hiddenCharacter = false;
      this.finishedFlag = false;
      this.mode = -1;
   }

   /**
    * Reallocates both arrays for the current level count with top score 0 and total -1 on every
    * level, and resets the selection and kitchen counters.
    */
   public void resetScores() {
      this.hiddenCharacter = false;
      this.finishedFlag = false;
      this.selectedLevel = 0;
      this.setSelectedLevel(0);
      int count = GameScreen.getLevelCount();
      this.topScores = new short[count];
      this.collectibleTotals = new short[count];

      for(int i = 0; i < count; ++i) {
         this.topScores[i] = 0;
         this.collectibleTotals[i] = -1;
      }

      this.kitchenKills = 0;
      this.highestLevel = 0;
   }

   /**
    * Reads the 9-byte settings record from record 1 of gamesett: the format int, four booleans and
    * the mode byte. A missing store loads defaults without saving, a record with another format
    * number loads defaults and rewrites it, and any other failure keeps the fields read before it.
    */
   private void loadSettings() {
      RecordStore store = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("gamesett", false);
         byte[] record = store.getRecord(1);
         byteStream = new ByteArrayInputStream(record);
         in = new DataInputStream(byteStream);
         if(in.readInt() == 9) {
            this.soundEnabled = in.readBoolean();
            this.soundEnabled = false;
            this.vibrateOn = in.readBoolean();
            this.hintsOn = in.readBoolean();
            this.hiddenCharacter = in.readBoolean();
            this.mode = in.readByte();
         } else {
            this.resetFlags();
            this.saveSettings();
         }
      } catch (RecordStoreNotFoundException e) {
         this.resetFlags();
      } catch (Exception e) {
         ;
      }

      // The streams are still null if opening failed; the exception that follows is swallowed
      // here, and in the later closes as well.
      try {
         in.close();
      } catch (Exception e) {
         ;
      }

      try {
         byteStream.close();
      } catch (Exception e) {
         ;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Adds the record to an empty store and otherwise replaces record 1, the id MIDP gives the
    * first record in a store. Returns false if any step threw, including a close.
    */
   public boolean saveSettings() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      try {
         out.writeInt(9);
         out.writeBoolean(this.soundEnabled);
         out.writeBoolean(this.vibrateOn);
         out.writeBoolean(this.hintsOn);
         out.writeBoolean(this.hiddenCharacter);
         out.writeByte(this.mode);
         byte[] data = byteStream.toByteArray();
         store = RecordStore.openRecordStore("gamesett", true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         byteStream.close();
      } catch (Exception e) {
         failed = true;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      return failed == false;
   }

   /**
    * Reads gamedata: the format int 9, the selected level byte, the kitchen best short and the
    * finished boolean, then a top score and a total short for each level, 8 + 4n bytes in all, or
    * 48 for 10 levels. Missing, outdated and failing records are handled as in loadSettings. The
    * loop uses the current level count, so the record must have been written with the same count.
    */
   public void loadData() {
      RecordStore store = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("gamedata", false);
         byte[] record = store.getRecord(1);
         byteStream = new ByteArrayInputStream(record);
         in = new DataInputStream(byteStream);
         if(in.readInt() == 9) {
            this.selectedLevel = in.readByte();
            this.highestLevel = in.readShort();
            this.finishedFlag = in.readBoolean();

            for(int i = 0; i < GameScreen.getLevelCount(); ++i) {
               this.topScores[i] = in.readShort();
               this.collectibleTotals[i] = in.readShort();
            }
         } else {
            this.resetScores();
            this.saveData();
         }
      } catch (RecordStoreNotFoundException e) {
         this.resetScores();
      } catch (Exception e) {
         ;
      }

      try {
         in.close();
      } catch (Exception e) {
         ;
      }

      try {
         byteStream.close();
      } catch (Exception e) {
         ;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Writes exactly the layout loadData reads, field for field; the two must change together with
    * the format number.
    */
   public boolean saveData() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      try {
         out.writeInt(9);
         out.writeByte(this.selectedLevel);
         out.writeShort(this.highestLevel);
         out.writeBoolean(this.finishedFlag);

         for(int i = 0; i < GameScreen.getLevelCount(); ++i) {
            out.writeShort(this.topScores[i]);
            out.writeShort(this.collectibleTotals[i]);
         }

         byte[] data = byteStream.toByteArray();
         store = RecordStore.openRecordStore("gamedata", true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         byteStream.close();
      } catch (Exception e) {
         failed = true;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      return failed == false;
   }

   /**
    * Restarts the frame timer and resets key state when the canvas becomes visible after a pause;
    * outside menu state 9 it also reapplies the sound player's current setting.
    */
   public void showNotify() {
      if(this.paused) {
         if(MenuScreen.m_state == 9) {
            this.resumeGame();
            this.startTimer();
         } else {
            this.resumeGame();
            this.startTimer();
            this.soundPlayer.setSoundEnabled(this.soundPlayer.isSoundEnabled());
         }
      }

   }

   /**
    * In menu state 9 the resume overlay is armed before pausing.
    */
   public void hideNotify() {
      if(MenuScreen.m_state == 9) {
         showContinueHint = true;
      }

      this.pauseGame();
   }

   /**
    * Any earlier timer is cancelled and collected so that only one frame task runs; the new
    * FrameTask starts at once and repeats every 15 ms.
    */
   public void startTimer() {
      this.running = true;
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
         collectGarbage();
      }

      this.timer = new Timer();
      this.timer.schedule(new FrameTask(this), 0L, 15L);
   }

   /**
    * Key events are folded into keyMask, the scene handles input and time, and then keys released
    * during the frame are removed from the mask. Because the clear comes after updateState, a
    * press and release that both arrive between frames are still seen for one frame. A deferred
    * garbage collection request is honoured last.
    */
   public void updateFrame(int elapsed) {
      int released = this.consumeKeys();
      this.updateState(elapsed);
      this.clearKeys(released);
      if(this.gcPending) {
         collectGarbage();
         this.gcPending = false;
      }

   }

   // Applies buffered releases, then presses, and returns the mask of released keys
   private int consumeKeys() {
      int i;
      // Releases are applied first, so a key pressed and released within the same frame ends up
      // set by the press loop below.
      for(i = this.keyCount - 1; i >= 0; --i) {
         if(this.keyBuffer[i] < 0) {
            keyMask &= ~-this.keyBuffer[i];
            if(-this.keyBuffer[i] == 131072 || -this.keyBuffer[i] == 262144 || -this.keyBuffer[i] == 524288) {
               keyAux = 0;
            }
         }
      }

      for(i = this.keyCount - 1; i >= 0; --i) {
         if(this.keyBuffer[i] > 0) {
            keyMask |= this.keyBuffer[i];
            if(this.keyBuffer[i] == 524288) {
               keyAux = 3;
            } else if(this.keyBuffer[i] == 262144) {
               keyAux = this.rightSoftKey;
            } else if(this.keyBuffer[i] == 131072) {
               keyAux = this.leftSoftKey;
            }
         }
      }

      int released = 0;

      // Gathers every released key into the returned mask and zeroes the buffer slots.
      for(int bit = 1; bit <= 18; ++bit) {
         for(int j = 0; j < this.keyCount; ++j) {
            if(this.keyBuffer[j] < 0) {
               released |= -this.keyBuffer[j];
            } else if(released == 1 << bit && this.keyBuffer[j] > 0) {
               released &= ~this.keyBuffer[j];
            }

            this.keyBuffer[j] = 0;
         }
      }

      this.keyCount = 0;
      return released;
   }

   /**
    * Hands the URL to the platform and, on success, suspends the canvas; a refused request returns
    * false and the game keeps running.
    */
   public boolean openUrl(String url) {
      try {
         this.app.platformRequest(url);
         this.suspendCanvas();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void exitApp() {
      this.stopGame();
      this.app.notifyDestroyed();
   }

   public boolean hasTopBar() {
      return false;
   }

   /**
    * Stops all sounds and clears running, which also makes paint skip the scene.
    */
   public void suspendCanvas() {
      this.soundPlayer.stopAll();
      this.running = false;
   }

   /**
    * Held keys are dropped so that nothing stays pressed across the pause; sound is silenced and
    * the scene is told before paused is set.
    */
   public void pauseGame() {
      this.clearAuxKey();
      this.clearAllKeys();
      this.soundPlayer.stopAll();
      if(this.currentScene != null) {
         this.currentScene.onPause();
      }

      this.paused = true;
   }

   public void resumeGame() {
      this.soundPlayer.onResume();
      this.clearAuxKey();
      this.clearAllKeys();
      this.keyCount = 0;
      this.paused = false;
   }

   public boolean isPaused() {
      return this.paused;
   }

   /**
    * Both ends are inclusive: randomInRange(3, 5) draws nextInt(3) and returns 3, 4 or 5. high
    * must be at least low, because otherwise nextInt gets a non-positive bound and throws.
    */
   public int randomInRange(int low, int high) {
      int range = high + 1 - low;
      return low + this.random.nextInt(range);
   }

   /**
    * Does nothing while vibration is off, and platform errors are ignored.
    */
   public void vibrate(int duration) {
      if(this.vibrateOn) {
         try {
            Display.getDisplay(this.app).vibrate(duration);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Elapsed time is capped at 100 ms so that a long stall cannot jump fades or scene logic. The
    * fade moves fadeStep per 8 ms: with fadeStep 100000 and 40 ms, fadeLevel changes by 500000
    * before it is clamped.
    */
   private final void updateState(int elapsed) {
      if(elapsed > 100) {
         elapsed = 100;
      }

      if(this.currentScene != null) {
         if(this.fading) {
            this.fadeLevel += this.fadeDirection * this.fadeStep * (elapsed >> 3);
            if(this.fadeDirection > 0 && this.fadeLevel >= 16777215) {
               this.fadeLevel = 16777215;
            } else if(this.fadeDirection < 0 && this.fadeLevel <= 0) {
               this.fadeLevel = 0;
            }
         }

         // Input and tick run in separate try blocks, so an exception in one still lets the other
         // run and the frame continue.
         if(this.currentScene != null) {
            try {
               this.currentScene.onInput(keyMask, keyAux);
            } catch (Exception e) {
               log((new StringBuffer()).append("EXPK ########################################: ").append(e.toString()).toString());
               e.printStackTrace();
            }

            try {
               this.currentScene.onTick(elapsed);
            } catch (Exception e) {
               log((new StringBuffer()).append("EXU ########################################: ").append(e.toString()).toString());
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * The scene is painted only while running, then the fade is drawn over it, and fading is
    * cleared once the fade reaches its end.
    */
   public final synchronized void paint(Graphics g) {
      TextRenderer.setGraphics(g);
      if(this.currentScene != null && this.running) {
         this.currentScene.onPaint(g);
      }

      if(this.fading) {
         this.drawFade(g);
         if(this.isFadeDone()) {
            this.fading = false;
         }
      }

      this.repaintPending = false;
      // The overlay reloads its image on every paint and draws it centred (anchor 3) with the
      // message 20 px lower (anchor 17), inside a fixed 240 by 320 clip.
      if(showContinueHint) {
         try {
            MenuScreen.m_logo = null;
            MenuScreen.m_logo = Image.createImage("/panda.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         g.setClip(0, 0, 240, 320);
         g.drawImage(MenuScreen.m_logo, this.getWidth() / 2, this.getHeight() / 2, 3);
         g.setColor(255, 255, 255);
         g.drawString("\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f", this.getWidth() / 2, this.getHeight() / 2 + 20, 17);
      }

   }

   public static void trace(boolean condition, String message) {
   }

   /**
    * Maps key codes to single-bit flags. Digits 0 to 9 (codes 48 to 57) map to 1 through 512, # to
    * 1024 and * to 2048; codes -6 and 21 map to 131072, -7 and 22 to 262144, and -8 to 524288.
    * Other keys fall to the game actions: UP, LEFT, RIGHT, DOWN and FIRE give 8192, 32768, 65536,
    * 16384 and 4096. Anything else gives 0, which the key handlers ignore.
    */
   private int mapKeyCode(int keyCode) {
      switch(keyCode) {
         case -8:
            return 524288;
         case -7:
            return 262144;
         case -6:
            return 131072;
         case 21:
            return 131072;
         case 22:
            return 262144;
         case 35:
            return 1024;
         case 42:
            return 2048;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            switch(this.getGameAction(keyCode)) {
               case 1:
                  return 8192;
               case 2:
                  return 32768;
               case 5:
                  return 65536;
               case 6:
                  return 16384;
               case 8:
                  return 4096;
               default:
                  return 0;
            }
      }
   }

   /**
    * While the resume overlay shows, a key only dismisses it and is not queued. Otherwise the
    * mapped press is queued for the next frame, and in a GameScreen it also goes straight to
    * onRawKey.
    */
   public void keyPressed(int keyCode) {
      if(showContinueHint) {
         this.soundPlayer.setSoundEnabled(this.soundPlayer.isSoundEnabled());
         showContinueHint = false;
         MenuScreen.m_logo = null;
      } else {
         int key = this.mapKeyCode(keyCode);
         if(key != 0 && this.keyCount < this.keyBuffer.length) {
            this.keyBuffer[this.keyCount++] = key;
            if(this.currentScene instanceof GameScreen) {
               ((GameScreen)this.currentScene).onRawKey(key);
            }
         }
      }

   }

   public void keyRepeated(int keyCode) {
   }

   /**
    * Releases are queued negated so consumeKeys can tell them apart from presses.
    */
   public void keyReleased(int keyCode) {
      int key = this.mapKeyCode(keyCode);
      if(key != 0 && this.keyCount < this.keyBuffer.length) {
         this.keyBuffer[this.keyCount++] = -key;
      }

   }

   public void clearKeys(int mask) {
      keyMask &= ~mask;
   }

   public void clearAllKeys() {
      keyMask = 0;
   }

   /**
    * Also drops the 524288 key bit from the held mask.
    */
   public void clearAuxKey() {
      keyAux = 0;
      this.clearKeys(524288);
   }

   /**
    * Indexes 1 to 10 map to 10 to 19; index 0 and anything else map to -1.
    */
   public int mapSoftKey(int index) {
      switch(index) {
         case 0:
            return -1;
         case 1:
            return 10;
         case 2:
            return 11;
         case 3:
            return 12;
         case 4:
            return 13;
         case 5:
            return 14;
         case 6:
            return 15;
         case 7:
            return 16;
         case 8:
            return 17;
         case 9:
            return 18;
         case 10:
            return 19;
         default:
            return -1;
      }
   }

   public void drawTextById(Graphics g, int textId, int x, int y, int anchor) {
      if(textId >= 0) {
         TextRenderer.getText(textId, tempText);
         this.drawText(g, tempText, x, y, anchor);
      }

   }

   /**
    * A vertical-centre anchor (bit 2) becomes a y shift of half of TextRenderer.getMaxLines() and
    * is removed from the anchor before drawing. Null text draws nothing.
    */
   public void drawText(Graphics g, TextBuffer text, int x, int y, int anchor) {
      if(text != null) {
         if((anchor & 2) != 0) {
            y -= TextRenderer.getMaxLines() >> 1;
            anchor ^= 2;
         }

         TextRenderer.drawText(text, x, y, anchor);
      }

   }

   /**
    * Reads the header resource into a temporary 2600-byte buffer to compute headerChecksum, sets
    * mode 0 and language 0, then frees the buffer and collects.
    */
   public void loadResources() {
      resourceBuffer = new byte[2600];
      byte[] header = this.readResource("/hdr");
      this.headerChecksum = TextRenderer.checksum(header);
      this.mode = 0;
      this.setLanguage(0);
      resourceBuffer = null;
      collectGarbage();
   }

   public void setLanguage(int language) {
      TextRenderer.setLanguage(language);
   }

   /**
    * Only works while resourceBuffer is allocated. Reading stops when the stream returns no bytes
    * or the buffer is full, because a read with zero room returns 0, so content past 2600 bytes is
    * not read. Returns null if the resource is missing or an IOException occurs.
    */
   private byte[] readResource(String path) {
      byte[] result = null;

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         if(in != null) {
            int read = in.read(resourceBuffer);

            int total;
            for(total = 0; read > 0; read = in.read(resourceBuffer, total, 2600 - total)) {
               total += read;
            }
            in.close();

            result = new byte[total];
            System.arraycopy(resourceBuffer, 0, result, 0, total);
         }
      } catch (IOException e) {
         ;
      }

      return result;
   }

   /**
    * Minutes and zero-padded seconds: 65000 ms gives 1:05, and a negative time gives 0:00.
    */
   public static TextBuffer formatTime(long millis) {
      int seconds = Math.max(0, (int)(millis / 1000L));
      int minutes = seconds / 60;
      int rest = seconds % 60;
      return TextBuffer.ofText((new StringBuffer()).append(minutes).append(":").append(rest < 10?"0":"").append(rest).toString(), 0);
   }

   public int getStringWidth(int textId) {
      return TextRenderer.textWidth(TextRenderer.getText(textId, null));
   }

   public int getTextLineCount() {
      return this.textLineCount;
   }

   /**
    * Wraps text textId to maxWidth into lineBreaks and returns the line count. An id of 0 or less
    * returns 0 and leaves currentString unchanged.
    */
   public int loadString(int textId, int maxWidth) {
      System.out.println((new StringBuffer()).append("StringID======").append(textId).toString());
      this.textLineCount = 0;
      if(textId <= 0) {
         return 0;
      } else {
         currentString = TextRenderer.getText(textId, null);
         if(textId == 62) {
            this.app.getAppProperty("MIDlet-Version");
         }

         TextRenderer.wrapText(currentString, lineBreaks, maxWidth, (short)124);
         this.textLineCount = lineBreaks[0];
         return this.textLineCount;
      }
   }

   /**
    * Needs an earlier loadString with a positive id because it extends currentString; the whole
    * combined string is wrapped again.
    */
   public int appendString(int textId, int maxWidth) {
      TextBuffer extra = TextRenderer.getText(textId, null);
      currentString = currentString.concat(extra);
      TextRenderer.wrapText(currentString, lineBreaks, maxWidth, (short)124);
      this.textLineCount = lineBreaks[0];
      return this.textLineCount;
   }

   public int appendStringText(String text, int maxWidth) {
      // The new text takes the codec of the current string so the two can be joined.
      TextBuffer extra = TextBuffer.ofText(text, currentString.getCodec());
      currentString = currentString.concat(extra);
      TextRenderer.wrapText(currentString, lineBreaks, maxWidth, (short)124);
      this.textLineCount = lineBreaks[0];
      return this.textLineCount;
   }

   /**
    * Draws every wrapped line, starting from entry stringBase + 1 of lineBreaks.
    */
   public void drawStringRange(Graphics g, int index, int x, int y, int anchor) {
      TextRenderer.drawWrapped(currentString, lineBreaks, stringBase + 1, this.textLineCount, x, y, anchor);
   }

   /**
    * Draws up to lineCount lines from the 0-based firstLine, offset by one because lineBreaks
    * entries start at index 1. With anchor bit 2 set, y moves up by half of lineCount times the
    * font height plus ascent. A last page may be short: with 25 lines, firstLine 20 and lineCount
    * 10 draw 5.
    */
   public void drawStringSegment(Graphics g, int index, int x, int y, int anchor, int firstLine, int lineCount) {
      if((anchor & 2) != 0) {
         y -= lineCount * (TextRenderer.getFontHeight() + TextRenderer.getAscent()) >> 1;
         anchor ^= 2;
      }

      int count = Math.min(this.textLineCount - firstLine, lineCount);
      TextRenderer.drawWrapped(currentString, lineBreaks, firstLine + 1, count, x, y, anchor);
   }

   /**
    * fadeLevel starts at 16777215 and falls to 0.
    */
   public void startFadeToBlack() {
      this.fadeLevel = 16777215;
      this.fadeDirection = -1;
      this.fading = true;
   }

   /**
    * fadeLevel starts at 0 and rises to 16777215.
    */
   public void startFadeFromBlack() {
      this.fadeLevel = 0;
      this.fadeDirection = 1;
      this.fading = true;
   }

   /**
    * Stops any fade and leaves values at which isFadeDone reports true.
    */
   public void clearFade() {
      this.fadeLevel = 16777215;
      this.fadeDirection = -1;
      this.fading = false;
   }

   /**
    * True once the level has reached the bound it is moving toward.
    */
   public boolean isFadeDone() {
      return this.fadeDirection > 0 && this.fadeLevel >= 16777215 || this.fadeDirection < 0 && this.fadeLevel <= 0;
   }

   public boolean isFading() {
      return this.fading;
   }

   public boolean isFadingToBlack() {
      return this.isFading() && this.fadeDirection == -1;
   }

   public void setFadeStep(int step) {
      this.fadeStep = step;
   }

   public int getFadeStep() {
      return this.fadeStep;
   }

   /**
    * Covers the whole canvas with the fade bars at the current fadeLevel.
    */
   void drawFade(Graphics g) {
      this.fadeBars.setBounds(0, 0, this.getWidth(), this.getHeight());
      this.fadeBars.setProgress(0);
      this.fadeBars.setAlpha(this.fadeLevel);
      this.fadeBars.drawBars(g);
   }

   void drawFadeRect(Graphics g, int x, int y, int width, int height, int level) {
      this.fadeBars.setBounds(x, y, width, height);
      this.fadeBars.setProgress(0);
      this.fadeBars.setAlpha(level);
      this.fadeBars.drawBars(g);
   }

   /**
    * Draws black one-pixel lines on every other row, stopping 20 px above the bottom.
    */
   void drawScanlines(Graphics g) {
      g.setColor(0);
      int bottom = this.getHeight() - 20;
      int width = this.getWidth();

      for(int y = 0; y < bottom; y += 2) {
         g.fillRect(0, y, width, 1);
      }

   }

   /**
    * The bar is 100 px wide, centred, 40 px above the bottom edge. The fill scales progress by
    * 41/4096, close to 1/100: progress 100 gives 100*100*41 >> 12 = 100 px, and progress 50 gives
    * 50 px.
    */
   public final void drawProgress(Graphics g, int progress) {
      this.animations.applyPaletteColor(g, 6);
      int barWidth = 100;
      byte barHeight = 3;
      int frameWidth = barWidth + 4;
      byte bottomMargin = 20;
      int x = this.getWidth() - barWidth >> 1;
      int y = this.getHeight() - bottomMargin - 20;
      int fill = barWidth * progress * 41 >> 12;
      g.drawRect(x - 2, y - 2, frameWidth - 1, barHeight + 4 - 1);
      g.fillRect(x, y, fill, barHeight);
   }

   /**
    * Runs the collector, then yields and sleeps 10 ms to give it time to work.
    */
   public static final void collectGarbage() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * Immediate mode collects now; otherwise updateFrame collects at the end of the next frame.
    */
   public void requestGc(boolean immediate) {
      if(immediate) {
         collectGarbage();
         this.gcPending = false;
      } else {
         this.gcPending = true;
      }

   }

   public void startScene(int scene) {
      this.switchScene(scene, -1);
   }

   /**
    * The old scene exits and is dropped before the collection so its memory can be reclaimed
    * before the new scene is built. Scene 1 is a MenuScreen and scene 2 a GameScreen, each given
    * param. One frame runs at once, and the keys are cleared so presses from the old scene do not
    * reach the new one.
    */
   public void switchScene(int scene, int param) {
      if(this.currentScene != null) {
         this.currentScene.onExit();
      }

      this.currentScene = null;
      this.clearFade();
      this.requestGc(true);
      switch(scene) {
      case 1:
         this.currentScene = new MenuScreen(this, param);
         break;
      case 2:
         this.currentScene = new GameScreen(this, param);
      }

      this.currentScene.runFrame();
      this.clearAllKeys();
      this.clearAuxKey();
      this.repaint();
   }

   public static void log(String message) {
   }

   public void setSoftKeys(int rightKey, int leftKey) {
      if(rightKey != this.rightSoftKey) {
         this.rightSoftKey = rightKey;
      }

      if(leftKey != this.leftSoftKey) {
         this.leftSoftKey = leftKey;
      }

   }

   public int getRightSoftKey() {
      return this.rightSoftKey;
   }

   public int getLeftSoftKey() {
      return this.leftSoftKey;
   }

   /**
    * Tiles frame 0 of animations 61 and 62 across the width, in steps of 62's frame width, to form
    * a 20 px bottom bar. The left label is drawn 9 px from the left edge (anchor 20) and the right
    * label 9 px from the right edge (anchor 24), both 5 px below the bar's top. An id of -1 skips
    * that label.
    */
   public void drawHud(Graphics g, int rightTextId, int leftTextId) {
      AnimationResource res = this.getCache();
      int width = this.getWidth();
      int height = this.getHeight();
      int tileWidth = res.getFrameWidth(62, 0);
      int tileHeight = res.getFrameHeight(62, 0);

      for(int x = 0; x < width; x += tileWidth) {
         res.drawAnimation(g, 61, 0, x, height - 20 + tileHeight);
         res.drawAnimation(g, 62, 0, x, height - 20);
         res.drawAnimation(g, 62, 0, x, height - tileHeight);
      }

      int margin = 9;
      int textOffset = 5;
      if(leftTextId != -1) {
         TextRenderer.getHeaderText(TextRenderer.getLanguage(), leftTextId, tempText);
         TextRenderer.drawText(tempText, margin, height - 20 + textOffset, 20);
      }

      if(rightTextId != -1) {
         TextRenderer.getHeaderText(TextRenderer.getLanguage(), rightTextId, tempText);
         TextRenderer.drawText(tempText, width - margin, height - 20 + textOffset, 24);
      }

   }

   /**
    * Each table pair is an image id and a group mask, and an image loads when its mask shares a
    * bit with group; a mask of 40, for example, matches group 8 and group 32. A failed acquire
    * triggers a collection and a retry, so this blocks until every matching image is held.
    */
   void preloadImages(int group) {
      ResourceLoader loader = this.getResourceLoader();
      AnimationResource res = this.getCache();

      for(int i = 0; i < imageGroupCount; ++i) {
         if((imageGroupTable[(i << 1) + 1] & group) != 0) {
            while(!res.acquireImage(loader, imageGroupTable[i << 1])) {
               collectGarbage();
            }
         }
      }

      collectGarbage();
   }

   /**
    * Releases the images selected the same way as in preloadImages.
    */
   void unloadImages(int group) {
      AnimationResource res = this.getCache();

      for(int i = 0; i < imageGroupCount; ++i) {
         if((imageGroupTable[(i << 1) + 1] & group) != 0) {
            res.releaseImage(imageGroupTable[i << 1]);
         }
      }

      collectGarbage();
   }

   /**
    * The text area is the canvas height minus 90 px of bars and margins. A height of 320 with a 16
    * px font gives (230 - 10) / 16 = 13 lines per page, and a width of 240 gives 202 px lines.
    */
   private void layoutPages() {
      int available = this.getHeight() - 20 - 17 - 18 - 17 - 18;
      this.pageWidth = this.getWidth() - 26 - 12;
      this.linesPerPage = (available - 10) / TextRenderer.getFontHeight();
      this.leftArrow = new Cursor(this.getCache());
      this.rightArrow = new Cursor(this.getCache());
   }

   /**
    * Each of these pages opens on page 1 with a fresh page count for the wrapped text.
    */
   public void showHelpPage() {
      this.loadString(61, this.pageWidth);
      this.updatePageCount();
      this.currentPage = 1;
   }

   public void showAboutPage() {
      this.loadString(62, this.pageWidth);
      this.updatePageCount();
      this.currentPage = 1;
   }

   public void showMoreGamesPage() {
      try {
         if(MenuScreen.backgroundImage == null) {
            MenuScreen.backgroundImage = Image.createImage("/exit.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.loadString(189, this.pageWidth);
      this.updatePageCount();
      this.currentPage = 1;
   }

   public void showExitPage() {
      this.loadString(190, this.pageWidth);
      this.updatePageCount();

      try {
         if(MenuScreen.backgroundImage == null) {
            MenuScreen.backgroundImage = Image.createImage("/exit.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.currentPage = 1;
   }

   /**
    * Rounds up: 25 lines at 10 per page give 3 pages, 20 lines give 2, and no text gives 0.
    */
   private void updatePageCount() {
      int lines = this.getTextLineCount();
      this.pageCount = 1 + lines / this.linesPerPage;
      if(lines % this.linesPerPage == 0) {
         --this.pageCount;
      }

   }

   /**
    * With a background image loaded, only that image and the current page of text, centred, are
    * drawn. Otherwise a menu panel is drawn with arrows, which animate while their Cursor plays
    * and otherwise appear only when a page exists in that direction.
    */
   public void drawTextPages(Graphics g, int titleId) {
      if(MenuScreen.backgroundImage != null) {
         g.drawImage(MenuScreen.backgroundImage, 0, 0, 20);
         int pageOffset = (this.currentPage - 1) * this.linesPerPage;
         this.drawStringSegment(g, 0, this.getWidth() >> 1, this.getHeight() >> 1, 33, pageOffset, this.linesPerPage);
         return;
      }

      AnimationResource res = this.getCache();
      MenuScreen.layoutPanel(g, titleId, 17, 13, 17, 13, true);
      int arrowY = MenuScreen.MENU_TOP + MenuScreen.MENU_HEIGHT + 1;
      int ANIM_LEFT = 389;
      int ANIM_RIGHT = 391;
      int arrowW = res.getFrameWidth(ANIM_LEFT, 0);
      int leftArrowX = MenuScreen.MENU_LEFT + arrowW;
      int rightArrowX = MenuScreen.MENU_LEFT + MenuScreen.MENU_WIDTH - arrowW;
      if(this.leftArrow.isPlaying()) {
         this.leftArrow.draw(g, leftArrowX, arrowY);
      } else if(this.currentPage > 1) {
         res.drawAnimation(g, ANIM_LEFT, 0, leftArrowX, arrowY);
      }

      if(this.rightArrow.isPlaying()) {
         this.rightArrow.draw(g, rightArrowX, arrowY);
      } else if(this.currentPage < this.pageCount) {
         res.drawAnimation(g, ANIM_RIGHT, 0, rightArrowX, arrowY);
      }

      int pageOffset = (this.currentPage - 1) * this.linesPerPage;
      int textY = MenuScreen.MENU_TOP + 5;
      this.drawStringSegment(g, 0, MenuScreen.MENU_LEFT + 3, textY, 20, pageOffset, this.linesPerPage);
   }

   /**
    * Mask 32784 is LEFT (32768) or digit 4 (16) and moves back a page; 65600 is RIGHT (65536) or
    * digit 6 (64) and moves forward. The keys are cleared from the held mask so one press turns
    * one page, and the matching arrow plays animation 390 or 392.
    */
   public void handlePagerKey(int keys, int softKey) {
      if((keys & 32784) != 0) {
         this.clearKeys(32784);
         if(this.currentPage > 1) {
            --this.currentPage;
            this.leftArrow.select(390, true, false);
         }
      } else if((keys & 65600) != 0) {
         this.clearKeys(65600);
         if(this.currentPage < this.pageCount) {
            ++this.currentPage;
            this.rightArrow.select(392, true, false);
         }
      }

   }

   /**
    * Both arrow cursors advance by the elapsed time so their page-turn animations play.
    */
   public void updatePager(int elapsed) {
      this.leftArrow.tick(elapsed);
      this.rightArrow.tick(elapsed);
   }

   public String getAppProperty(String key) {
      return this.app.readProperty(key);
   }

   public void openProductUrl(String url) {
      this.app.openUrl(url);
   }

   public final boolean isReady() {
      return this.ready;
   }

   /**
    * These static accessors expose the private flags to other classes in the package.
    */
   static boolean getRunningFlag(GameCanvas canvas) {
      return canvas.running;
   }

   static boolean getPausedFlag(GameCanvas canvas) {
      return canvas.paused;
   }

   static boolean isRepaintPending(GameCanvas canvas) {
      return canvas.repaintPending;
   }

   static boolean setRepaintPending(GameCanvas canvas, boolean value) {
      canvas.repaintPending = value;
      return value;
   }

   static {
      // The table ends with a 0, 0 pair, which no group matches.
      imageGroupTable = new int[]{1, 5120, 2, 512, 3, 33024, 4, 32768, 5, 2048, 6, 128, 7, 128, 8, 128, 9, 128, 10, 128, 29, 40, 91, 4, 83, 4, 84, 4, 85, 4, 86, 4, 87, 4, 88, 4, 89, 4, 90, 4, 94, 64, 95, 64, 96, 64, 97, 64, 98, 64, 99, 64, 100, 64, 101, 64, 102, 64, 103, 64, 104, 64, 105, 64, 106, 64, 142, 64, 143, 64, 144, 64, 145, 64, 146, 64, 147, 64, 141, 64, 19, 64, 18, 1088, 31, 64, 114, 8, 115, 8, 116, 8, 117, 8, 118, 8, 119, 8, 120, 8, 121, 8, 122, 8, 123, 8, 20, 8, 21, 8, 22, 8, 113, 8, 115, 8, 108, 65536, 109, 65552, 110, 65552, 111, 65552, 107, 65552, 124, 65552, 125, 32, 126, 32, 127, 32, 128, 32, 129, 32, 131, 32, 132, 32, 130, 32, 133, 32, 134, 32, 135, 32, 136, 32, 137, 32, 138, 32, 139, 32, 32, 32, 33, 32, 92, 139264, 93, 131072, 12, 131072, 37, 131072, 23, 131072, 24, 131072, 25, 131072, 26, 131072, 27, 131072, 30, 131072, 28, 512, 72, 256, 73, 128, 74, 128, 75, 512, 81, 512, 76, 256, 71, 640, 70, 640, 68, 640, 79, 128, 80, 512, 78, 640, 77, 256, 69, 33024, 41, 16384, 17, 33024, 112, 256, 11, 4352, 67, 1024, 35, 1, 65, 2, 38, 2, 148, 2, 149, 2, 0, 0};
      // The pair count is half the array length.
      imageGroupCount = (byte)(imageGroupTable.length >> 1);
   }
}
