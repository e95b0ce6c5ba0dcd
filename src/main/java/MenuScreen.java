/*
 * Runs one scrolling menu or message screen built from MessageBox rows, with an optional title,
 * info rows, footer and a submenu. One of the init methods lays the screen out. After that, update
 * is called each frame and drives the state byte: 0 plays the rows' entry animation, 1 takes keys
 * and touches, 2 counts down after a choice, and 3 plays the exit animation and then reports the
 * choice to the Options callback. paint draws the background, the header rows and the visible
 * rows, then the scroll arrows, the soft-key feedback and the side labels. A child menu linked
 * through subMenu and parentMenu is updated and painted by its parent and only reads keys while
 * the parent's subMenuFocused is set. Action codes passed to the callback are 0 confirm, 1 back, 2
 * and 3 the left and right labels, and 4 the repeat tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Options implements ScreenListener {
   /**
    * Shared by every menu: the screen drawn behind the rows unless noBackground is set, also read
    * for its score on screenC.
    */
   public static GameData background;
   /**
    * The three feedback animations are static, so any menu changing their state changes it for
    * every menu. Each is set to 1 when its key acts and back to 0 when the menu leaves state 2.
    */
   public static Animation confirmFeedback;
   public static Animation backFeedback;
   public static Animation toggleFeedback;
   /**
    * Index into items of the highlighted row; only moved when selectable is set.
    */
   public int cursor;
   /**
    * In a list, the index of the first visible row. In message mode it is the first shown text
    * line, copied into items[0].firstLine.
    */
   public int scrollOffset;
   public MessageBox[] items;
   private MessageBox[] infoItems;
   public MessageBox titleItem;
   public MessageBox footerItem;
   private String[] infoTexts;
   /**
    * In a list, the number of rows that fit. In message mode, the number of text lines the box can
    * show.
    */
   public int visibleCount;
   private int itemSpacing;
   /**
    * Row count for lists, or the message's line count in message mode; scrolling is bounded
    * against it.
    */
   private int itemCount;
   /**
    * Top of the row area in pixels. The up arrow is drawn and hit-tested just above it.
    */
   public int contentY;
   /**
    * Bottom of the row area, where the down arrow is drawn and hit-tested.
    */
   private int bottomY;
   /**
    * Receives onAction for each choice, each label tap and each repeat tick; may be null, and
    * every call site checks this first.
    */
   private Options callback;
   private GameData gameInfo;
   /**
    * Screen switched to when a back choice finishes its exit animation, then cleared so it is used
    * once.
    */
   public Options overlay;
   /**
    * Frames left in state 2 before the exit animation starts; 6 after a touch, 4 after a key.
    */
   private int countdown;
   /**
    * When false, Up and Down scroll the view rather than moving the cursor, and tapping a row does
    * nothing.
    */
   private boolean selectable;
   /**
    * Compact lists show up to 10 rows with no spacing, and draw their arrows 12 pixels further
    * out.
    */
   public boolean compact;
   public static boolean hintShown;
   /**
    * How far one scroll step moves scrollOffset when the rows are not selectable; twoColumn sets
    * it to 2.
    */
   public int rowStep;
   /**
    * needsRedraw, scrolled and stateChanged are raised by update and cleared at the end of every
    * paint.
    */
   public boolean needsRedraw;
   public boolean scrolled;
   public boolean stateChanged;
   public MenuScreen subMenu;
   public MenuScreen parentMenu;
   public boolean noBackground;
   /**
    * Set on the parent while its submenu owns the keys; the parent then updates the submenu and
    * returns before handling keys itself.
    */
   public boolean subMenuFocused;
   /**
    * Keeps the cursor still, turns on the side labels, and makes paint send action 4 every 30
    * frames.
    */
   public boolean noCancel;
   public boolean showHintView;
   /**
    * Extra pixels added to a message box's height when initMessageBox shrinks it to its text.
    */
   public int padding;
   /**
    * Position of the left side label, recomputed in paint and reused by update to hit-test taps on
    * both labels.
    */
   private int arrowY;
   private int arrowX;
   public int repeatCounter;
   /**
    * -1 means initList takes its height from the screen minus topOffset; any other value is used
    * as the available height.
    */
   public int fixedHeight;
   /**
    * Message mode with a fixed text layout, a centred corner icon and side labels placed at fixed
    * offsets.
    */
   public boolean infoMode;
   /**
    * Board screen mode: confirm reports action 0 at once without leaving the menu, and the board
    * is painted over the menu in state 1.
    */
   public boolean listInfo;
   public boolean helpAllowed;
   /**
    * Shows two lines at a time and scrolls by two, with both arrows always drawn.
    */
   public boolean twoColumn;
   public static boolean touchMode;
   /** Raised by GameData while the delete-profile question is open; no drawing depends on it. */
   public static boolean skipDraw;
   /** Raised on the name-entry screen while SoftKeys draws the typed name into it; nothing reads it. */
   public boolean inputActive;
   private boolean bottomAligned;
   public boolean centered;
   /**
    * Y where the title area ends and the content area begins; the name-entry portrait is centred
    * between it and contentY.
    */
   private int titleBottom;
   /**
    * 0 entering, 1 idle and taking input, 2 counting down after a choice, 3 leaving; see update.
    */
   public byte state;
   /**
    * Per row: whether its option is on; written by setOptionState and showOptionState.
    */
   public boolean[] optionChecked;
   /**
    * Per row: whether a confirm on it runs the exit animation. initList sets every row to true.
    */
   public boolean[] optionEnabled;
   /**
    * 0 for a list of rows, 1 for a single scrollable message box.
    */
   private byte listMode;
   /**
    * Action recorded when a choice starts: 0 for confirm, 1 for back. It is passed to the
    * callback.
    */
   private byte pendingAction;
   /**
    * Index 0 enables confirm and its soft key, index 1 enables back and its soft key. Both start
    * off.
    */
   private boolean[] actionEnabled;

   public MenuScreen(GameCanvas canvas) {
      super(canvas);
      this.rowStep = 1;
      this.subMenu = null;
      this.parentMenu = null;
      this.noBackground = false;
      this.subMenuFocused = false;
      this.noCancel = false;
      this.showHintView = false;
      this.padding = 0;
      this.fixedHeight = -1;
      this.infoMode = false;
      this.listInfo = false;
      this.helpAllowed = false;
      this.twoColumn = false;
      this.bottomAligned = false;
      this.centered = false;
      this.titleBottom = 0;
      this.actionEnabled = new boolean[]{false, false};
   }

   /**
    * Puts the title, info rows, rows and footer back to item state 0 and the menu to state 0.
    * update then replays the entry sequence until every row reaches state 1.
    */
   public final void releaseItems() {
      if (this.titleItem != null) {
         this.titleItem.setState((byte)0);
      }

      int index;
      if (this.infoItems != null) {
         for(index = 0; index < this.infoItems.length; ++index) {
            this.infoItems[index].setState((byte)0);
         }
      }

      if (this.items != null) {
         for(index = 0; index < this.items.length; ++index) {
            this.items[index].setState((byte)0);
         }
      }

      if (this.footerItem != null) {
         this.footerItem.setState((byte)0);
      }

      this.state = 0;
      this.needsRedraw = true;
   }

   /**
    * Does nothing; paint draws from the menu's fields alone.
    */
   public final void setVisible(boolean visible) {
   }

   /**
    * A menu shown again after a choice would still wait in state 3 and repeat that choice; it
    * plays its entry sequence anew instead, its submenu too.
    */
   public final void show() {
      this.releaseItems();
      if (this.subMenu != null) {
         this.subMenu.releaseItems();
      }
   }

   /** paint redraws the whole menu on every frame, so coming back into view needs nothing. */
   public final void onShow() {
   }

   /**
    * Rewrites the row's text as the label plus text 34 when checked or text 35 when not. It also
    * gives the row item state 2, the state the cursor row gets.
    */
   public final void setOptionState(int index, String label, boolean checked) {
      this.optionChecked[index] = checked;
      if (this.optionChecked[index]) {
         this.items[index].setText(null, label + " " + GameCanvas.texts[34], 0);
      } else {
         this.items[index].setText(null, label + " " + GameCanvas.texts[35], 0);
      }

      this.items[index].setState((byte)2);
   }

   /**
    * Same text update as setOptionState, but leaves the row's item state alone, so the highlight
    * does not move.
    */
   public final void showOptionState(int index, String label, boolean checked) {
      this.optionChecked[index] = checked;
      if (this.optionChecked[index]) {
         this.items[index].setText(null, label + " " + GameCanvas.texts[34], 0);
      } else {
         this.items[index].setText(null, label + " " + GameCanvas.texts[35], 0);
      }

   }

   public final void setActionEnabled(byte action, boolean enabled) {
      this.actionEnabled[action] = enabled;
   }

   /**
    * Only stores the overlay. A non-null overlay turns on back, and finishing a back choice then
    * switches to it; the Displayable is not used.
    */
   public final void attachOverlay(Options overlay, Displayable displayable) {
      this.overlay = overlay;
      if (overlay != null) {
         this.actionEnabled[1] = true;
      }

   }

   public final void initMessage(String title, String message, Options listener) {
      this.initMessageBox(title, message, listener, false);
   }

   /**
    * Lays out one message item between the title and the back feedback, with a 4 pixel margin
    * at each end.
    */
   public final void initMessageBox(String title, String message, Options listener, boolean fitToText) {
      // Any title is placed at y 4, and the content then starts below the title sprite height plus
      // 8 and one arrow height.
      this.callback = listener;
      if (title != null) {
         this.titleItem = new MessageBox(null, title, 0, 4, 0, (byte)0, 0, this);
         this.contentY = MessageBox.sprites.getHeight() + 8;
         this.titleItem.setState((byte)0);
         this.titleItem.animating = false;
      }

      this.contentY += GameCanvas.hudSprites[3].height;
      // Room is left below the text for the back feedback and one arrow sprite.
      this.bottomY = this.screenHeight - backFeedback.getHeight() - GameCanvas.hudSprites[3].height;
      this.visibleCount = 1;
      this.items = new MessageBox[1];
      // The box gets the full height between contentY + 4 and bottomY - 4; it reports how many
      // lines fit and how many the text needs.
      this.items[0] = new MessageBox(null, message, 0, this.contentY + 4, 0, (byte)1, this.bottomY - this.contentY - 8, this);
      this.items[0].animating = false;
      this.visibleCount = this.items[0].visibleLines;
      this.itemCount = this.items[0].lines.length;
      if (fitToText && this.visibleCount >= this.itemCount) {
         // shrink the box to the text and keep it centred on its old middle
         int centerY = this.items[0].posY + this.items[0].height / 2;
         // Example: line height 12, 3 lines, padding 0 gives (12 + 4) * 3 + 16 = 64 pixels. This
         // runs only when every line already fits.
         this.items[0].height = (Font.getLineHeight(4) + 4) * this.itemCount + 16 + this.padding;
         this.items[0].setText(null, message, 0);
         this.items[0].setPosition(this.items[0].posX, centerY - this.items[0].height / 2);
      }

      // centered and bottomAligned are read here, so they must be set before this call. When both
      // are set, bottomAligned wins because it runs last.
      if (this.centered) {
         this.items[0].setPosition(this.items[0].posX, GameCanvas.hudSprites[0].height << 1);
      }

      if (this.bottomAligned) {
         this.items[0].setPosition(this.items[0].posX, BaseCanvas.height - (GameCanvas.hudSprites[0].height << 1) - this.items[0].height);
      }

      this.rowStep = 1;
      this.state = 0;
      this.cursor = 0;
      this.scrollOffset = 0;
      this.listMode = 1;
   }

   /**
    * Lays out rows by computing how many fit between the title and the confirm feedback. Rows get
    * their positions later, when paint draws them. The rows start enabled and in item state 0, and
    * turning on selection also turns on confirm.
    */
   public final void initList(String title, String[] icons, String[] labels, boolean selectable, int topOffset, Options listener) {
      this.callback = listener;
      this.selectable = selectable;
      this.contentY = 0;
      int available = this.fixedHeight == -1 ? this.screenHeight - topOffset : this.fixedHeight;
      if (title != null) {
         this.titleItem = new MessageBox(null, title, 0, 4, 0, (byte)0, 0, this);
         this.contentY = MessageBox.sprites.getHeight() + 8;
         this.titleItem.setState((byte)0);
         available -= this.contentY;
         this.titleItem.animating = false;
      }

      this.contentY += topOffset;
      // The space left for rows loses one arrow height and the confirm feedback height. contentY
      // moves down one arrow height so the up arrow fits above it.
      int withoutArrow = available - GameCanvas.hudSprites[3].height;
      available = withoutArrow - confirmFeedback.getHeight();
      this.contentY += GameCanvas.hudSprites[3].height;
      this.titleBottom = this.contentY;
      int index;
      if (this.compact) {
         index = 0;
         this.visibleCount = 10;
         this.itemSpacing = 0;
      } else {
         // Example: 290 pixels available and a row height of 30 give (290 - 4) / 34 = 8 rows. A
         // 5-label list then keeps 5.
         this.visibleCount = (available - 4) / (MessageBox.sprites.getHeight() + 4);
         this.itemSpacing = 4;
      }

      if (this.visibleCount > labels.length) {
         this.visibleCount = labels.length;
      }

      if (this.twoColumn) {
         this.visibleCount = 2;
         this.rowStep = 2;
      }

      // Centres the rows in the leftover space. Continuing the example with 8 rows of 34: contentY
      // gains (290 - 272) / 2 = 9, and bottomY is contentY + 272 + 4.
      this.contentY += (available - this.visibleCount * (MessageBox.sprites.getHeight() + this.itemSpacing)) / 2;
      this.bottomY = this.contentY + this.visibleCount * (MessageBox.sprites.getHeight() + this.itemSpacing) + this.itemSpacing;
      // Moves the whole block so its bottom sits one hud bar above the screen bottom; compact
      // lists go up one more bar. bottomY shifts by the same amount.
      if (this.bottomAligned) {
         int oldContentY = this.contentY;
         this.contentY = BaseCanvas.height - (this.bottomY - this.contentY) - GameCanvas.hudSprites[0].height;
         if (this.compact) {
            this.contentY -= GameCanvas.hudSprites[0].height;
         }

         this.bottomY += this.contentY - oldContentY;
      }

      this.items = new MessageBox[labels.length];
      this.optionEnabled = new boolean[labels.length];

      for(index = 0; index < labels.length; ++index) {
         String icon = null;
         if (icons != null) {
            icon = icons[index];
         }

         this.items[index] = new MessageBox(icon, labels[index], 0, 0, 0, (byte)0, 0, this);
         this.items[index].setState((byte)0);
         this.optionEnabled[index] = true;
      }

      this.itemCount = this.items.length;
      if (selectable) {
         this.actionEnabled[0] = true;
      }

      this.state = 0;
      this.cursor = 0;
      this.scrollOffset = 0;
      this.listMode = 0;
      // A list whose first label is text 134 opens with the cursor on its second row.
      if (labels != null && GameCanvas.texts != null && labels[0].equals(GameCanvas.texts[134])) {
         this.cursor = 1;
      }

   }

   /**
    * Always builds a compact list with no icons, no selection and a zero top offset, whatever the
    * other arguments are.
    */
   public final void initCompactList(String title, String[] icons, String[] labels, boolean selectable, int topOffset, Options listener, boolean flag) {
      this.compact = true;
      this.initList(title, null, labels, false, 0, listener);
   }

   /**
    * Builds a list with two captioned info rows above it: the current level name and the score.
    * The rows are pushed down far enough to clear the header.
    */
   public final void initInfoScreen(String[] labels, GameData info, Options listener) {
      this.gameInfo = info;
      // The shift binds after the additions, so this is (caption line height + font height + 4) *
      // 2. With line height 10 and font height 14 it gives 56.
      int infoHeight = Font.getLineHeight(0) + MessageBox.sprites.getHeight() + 4 << 1;
      // Example: timer height 30 gives spriteSize 32, and with the 56 above totalHeight is 88. The
      // first row sits at 32 + 10 + 2 = 44.
      int spriteSize = GameData.timerAnim.getHeight() + 2;
      int totalHeight = spriteSize + infoHeight;
      int itemY = spriteSize + (Font.getLineHeight(0) + 2);
      // A taller header centres the info block in it instead. A headerHeight of 100 moves the
      // first row down by (100 - 30 - 2 - 56) / 2 = 6.
      if (headerHeight > totalHeight) {
         totalHeight = headerHeight;
         itemY += (headerHeight - GameData.timerAnim.getHeight() - 2 - infoHeight) / 2;
      }

      this.infoItems = new MessageBox[2];
      this.infoTexts = new String[2];
      this.infoTexts[0] = GameCanvas.texts[48];
      // Level 15 shows levelNames[0].
      if (GameData.currentLevel == 15) {
         this.infoItems[0] = new MessageBox(null, GameData.levelNames[0], 0, itemY, 0, (byte)0, 0, this);
      } else {
         this.infoItems[0] = new MessageBox(null, GameData.levelNames[GameData.currentLevel], 0, itemY, 0, (byte)0, 0, this);
      }

      this.infoTexts[1] = GameCanvas.texts[42];
      // The second row sits one row height plus a caption line plus 4 below the first, which
      // leaves room for its caption.
      itemY += MessageBox.sprites.getHeight() + Font.getLineHeight(0) + 4;
      this.infoItems[1] = new MessageBox(null, "" + info.score, 0, itemY, 0, (byte)0, 0, this);

      for(int index = 0; index < this.infoItems.length; ++index) {
         this.infoItems[index].setState((byte)0);
      }

      // The list starts 48 pixels above the bottom of the info block.
      this.initList(null, null, labels, true, totalHeight - 48, listener);
   }

   /**
    * Calls advanceFrame on every item, submenu rows included. update runs this every frame in states
    * 0 and 3, so items must not be null.
    */
   private void advanceItems() {
      int index;
      if (this.titleItem != null) {
         this.titleItem.advanceFrame();
      }

      if (this.infoItems != null) {
         for(index = 0; index < this.infoItems.length; ++index) {
            this.infoItems[index].advanceFrame();
         }
      }

      for(index = 0; index < this.items.length; ++index) {
         this.items[index].advanceFrame();
      }

      if (this.footerItem != null) {
         this.footerItem.advanceFrame();
      }

      if (this.subMenu != null) {
         for(index = 0; index < this.subMenu.items.length; ++index) {
            this.subMenu.items[index].advanceFrame();
         }
      }

   }

   /**
    * Advances the menu by one frame. After a choice it waits through the countdown and the exit
    * animation before telling the callback.
    */
   public final void update() {
      // The hint view animates in every state while it is shown.
      if (this.showHintView) {
         HintOverlay.hintView.advanceFrame();
      }

      int ready;
      int index;
      if (this.state == 0) {
         ready = 1;
         this.advanceItems();

         // Only rows are checked; the title, info rows and footer do not hold back the switch to
         // state 1.
         for(index = 0; index < this.items.length; ++index) {
            if (this.items[index].state != 1) {
               ready = 0;
            }
         }

         // The cursor gets its highlight only once all items have reached state 1. Until then
         // advanceItems runs every frame and the screen keeps redrawing.
         if (ready != 0) {
            if (this.selectable) {
               this.items[this.cursor].setState((byte)2);
            }

            for(index = 0; index < this.items.length; ++index) {
               // Rows marked highlighted get item state 5 once entry ends.
               if (this.items[index].highlighted) {
                  this.items[index].setState((byte)5);
               }
            }

            if (this.compact) {
               // In compact lists every second row, starting at row 0, is given the highlight
               // action and marked compact.
               for(index = 0; index < this.items.length; index += 2) {
                  this.items[index].setState((byte)2);
                  this.items[index].compact = true;
               }
            }

            this.state = 1;
         }

         this.needsRedraw = true;
      } else if (this.state == 3) {
         ready = 1;

         for(index = 0; index < this.items.length; ++index) {
            if (this.items[index].state != 7) {
               ready = 0;
            }
         }

         if (ready != 0) {
            if (this.pendingAction == 1 && this.overlay != null) {
               GameCanvas.setScreen(this.overlay);
               this.overlay = null;
            }

            if (this.callback != null) {
               // The callback receives the first text line of the chosen row.
               this.callback.onAction(this, this.cursor, this.items[this.cursor].lines[0], this.pendingAction);
            }
         }

         this.advanceItems();
         this.needsRedraw = true;
      } else if (this.state == 2) {
         // A back choice, any message, or a confirm on an enabled row runs the exit animation once
         // countdown reaches 0. A confirm on a disabled row instead tells the callback at once and
         // returns to state 1.
         if (this.pendingAction == 1 || this.listMode == 1 || this.listMode == 0 && this.optionEnabled[this.cursor]) {
            --this.countdown;
            if (this.countdown <= 0) {
               if (this.titleItem != null) {
                  this.titleItem.setState((byte)6);
               }

               if (this.infoItems != null) {
                  for(index = 0; index < this.infoItems.length; ++index) {
                     this.infoItems[index].setState((byte)6);
                  }
               }

               for(index = 0; index < this.items.length; ++index) {
                  this.items[index].setState((byte)6);
               }

               if (this.subMenu != null) {
                  for(index = 0; index < this.subMenu.items.length; ++index) {
                     this.subMenu.items[index].setState((byte)6);
                  }

                  // The submenu is put straight into state 3 with its rows, so both menus leave
                  // together.
                  this.subMenu.state = 3;
               }

               if (this.footerItem != null) {
                  this.footerItem.setState((byte)6);
               }

               this.state = 3;
               // The feedback animations, lamp sprite included, go back to state 0 both when
               // leaving and after a disabled-row choice.
               confirmFeedback.setState(0);
               toggleFeedback.setState(0);
               backFeedback.setState(0);
               GameData.lampSprite.setState(0);
               this.stateChanged = true;
               this.needsRedraw = true;
            }

            return;
         }

         if (this.callback != null) {
            this.callback.onAction(this, this.cursor, this.items[this.cursor].lines[0], this.pendingAction);
         }

         confirmFeedback.setState(0);
         toggleFeedback.setState(0);
         backFeedback.setState(0);
         GameData.lampSprite.setState(0);
         this.stateChanged = true;
         this.state = 1;
      } else {
         // State 1 and any other value: input handling.
         if (this.listInfo) {
            GameCanvas.gameScreen.updateCursor();
         }

         // The submenu gets its frame first. While it holds focus, the parent reads neither
         // touches nor keys.
         if (this.subMenu != null) {
            this.subMenu.update();
            if (this.subMenuFocused) {
               return;
            }
         }

         int arrowOffset;
         int visible;
         // Mask 16384 is a touch at Options.touchX and touchY. It is tested in order against the
         // scroll arrows, the visible rows, and then the side labels.
         if (GameCanvas.consumePendingKey(16384)) {
            if (this.items != null) {
               if (this.state == 1) {
                  // These tests match the arrows drawn in paint, with a margin of two arrow sizes.
                  // Example: arrows 10 wide give a hit area from centre - 20 to centre + 20.
                  arrowOffset = 0;
                  if (this.compact) {
                     arrowOffset = 12;
                  }

                  // touching the up or down scroll arrow acts like the number keys 2 and 8
                  if ((this.scrollOffset > 0 || this.twoColumn || this.listMode == 0 && this.visibleCount < this.itemCount) && Options.touchX > this.screenWidth / 2 - 2 * GameCanvas.hudSprites[3].width && Options.touchX < this.screenWidth / 2 + 2 * GameCanvas.hudSprites[3].width && Options.touchY > this.contentY - arrowOffset - 2 * GameCanvas.hudSprites[3].height && Options.touchY < this.contentY - arrowOffset + GameCanvas.hudSprites[3].height) {
                     GameCanvas.instance.keyPressed(Canvas.KEY_NUM2);
                     return;
                  }

                  if ((this.scrollOffset + this.visibleCount < this.itemCount || this.twoColumn || this.listMode == 0 && this.visibleCount < this.itemCount) && Options.touchX > this.screenWidth / 2 - 2 * GameCanvas.hudSprites[3].width && Options.touchX < this.screenWidth / 2 + 2 * GameCanvas.hudSprites[3].width && Options.touchY > this.bottomY + arrowOffset - GameCanvas.hudSprites[3].height && Options.touchY < this.bottomY + arrowOffset + 2 * GameCanvas.hudSprites[3].height) {
                     GameCanvas.instance.keyPressed(Canvas.KEY_NUM8);
                     return;
                  }
               }

               // Only the visible rows, from scrollOffset on, are hit-tested against their last
               // drawn position and size.
               visible = Math.min(this.itemCount, this.visibleCount);

               for(index = 0; index < visible; ++index) {
                  // A tap on a row moves the cursor there and starts a confirm with a 6-frame
                  // countdown, the same as the confirm key but without the toggle feedback.
                  if (this.selectable && Options.touchX > this.items[index + this.scrollOffset].posX && Options.touchX < this.items[index + this.scrollOffset].posX + this.items[index + this.scrollOffset].getWidth() && Options.touchY > this.items[index + this.scrollOffset].posY && Options.touchY < this.items[index + this.scrollOffset].posY + this.items[index + this.scrollOffset].height && this.actionEnabled[0]) {
                     GameCanvas.clearKeys();
                     confirmFeedback.setState(1);
                     this.stateChanged = true;
                     if (this.selectable) {
                        this.items[this.cursor].setState((byte)1);
                        this.cursor = index + this.scrollOffset;
                        this.items[this.cursor].setState((byte)3);
                     }

                     this.state = 2;
                     this.countdown = 6;
                     this.pendingAction = 0;
                  }
               }
            }

            if ((touchMode || this.infoMode || this.noCancel || this.helpAllowed) && this.state == 1) {
               // arrowX and arrowY are set in paint, so these soft label hit boxes use the
               // positions from the last drawn frame. Each box has a 10 pixel margin, and the
               // right one mirrors the left from the screen edge.
               if (Options.touchY > this.arrowY - 10 && Options.touchY < this.arrowY + GameCanvas.statusSprites[0].height + 10 && Options.touchX > this.arrowX - 10 && Options.touchX < this.arrowX + GameCanvas.statusSprites[0].width + 10 && this.callback != null) {
                  this.callback.onAction(this, this.cursor, " ", (byte)2);
                  return;
               }

               if (Options.touchY > this.arrowY - 10 && Options.touchY < this.arrowY + GameCanvas.statusSprites[0].height + 10 && Options.touchX > BaseCanvas.width - (GameCanvas.statusSprites[1].width + this.arrowX) - 10 && Options.touchX < BaseCanvas.width - (GameCanvas.statusSprites[1].width + this.arrowX) + GameCanvas.statusSprites[0].width + 10 && this.callback != null) {
                  this.callback.onAction(this, this.cursor, " ", (byte)3);
                  return;
               }
            }
         }

         // While text entry is active, no key moves or chooses anything here.
         if (SoftKeys.entryTarget == -1) {
            if (this.subMenu != null) {
               this.subMenu.update();
               if (this.subMenuFocused) {
                  return;
               }
            }

            // A submenu takes no keys until its parent sets subMenuFocused. The parent sets it when
            // Down goes past the end of its own list, and returns early after updating the submenu
            // while the flag is set. This way only one of the two menus reacts to a key.
            if (this.parentMenu != null && !this.parentMenu.subMenuFocused) {
               return;
            }

            // Mask 1 moves the cursor up. From row 0 it wraps to the last row and scrolls so the
            // last page shows. Example: 12 rows with 8 visible gives cursor 11 and scrollOffset 4.
            if (GameCanvas.consumePendingKey(1)) {
               if (this.selectable && !this.noCancel) {
                  this.items[this.cursor].setState((byte)1);
                  if (this.items[this.cursor].highlighted) {
                     this.items[this.cursor].setState((byte)5);
                  }

                  --this.cursor;
                  if (this.cursor < 0) {
                     this.cursor = this.items.length - 1;
                     if (this.items.length > this.visibleCount) {
                        this.scrollOffset = this.items.length - this.visibleCount;
                        if (this.scrollOffset < 0) {
                           this.scrollOffset = 0;
                        }

                        this.scrolled = true;
                     }

                     // Wrapping past the top of a submenu gives focus back to the parent, unless
                     // the parent shows all of its rows.
                     if (this.parentMenu != null && this.parentMenu.itemCount != this.parentMenu.visibleCount) {
                        this.parentMenu.subMenuFocused = false;
                     }
                  } else if (this.cursor < this.scrollOffset) {
                     this.scrollOffset = this.cursor;
                     this.scrolled = true;
                  }

                  this.items[this.cursor].setState((byte)2);
               } else if (this.scrollOffset > 0) {
                  if (this.twoColumn) {
                     this.items[this.scrollOffset].scrollOffset = 0;
                  }

                  this.scrollOffset -= this.rowStep;
                  if (this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }

                  this.scrolled = true;
               } else if (this.listMode == 0) {
                  this.scrollOffset = this.itemCount - this.visibleCount;
               }
            } else if (GameCanvas.consumePendingKey(2)) {
               if (this.selectable && !this.noCancel) {
                  this.items[this.cursor].setState((byte)1);
                  if (this.items[this.cursor].highlighted) {
                     this.items[this.cursor].setState((byte)5);
                  }

                  ++this.cursor;
                  if (this.cursor >= this.items.length) {
                     this.cursor = 0;
                     if (this.items.length > this.visibleCount) {
                        this.scrollOffset = 0;
                        this.scrolled = true;
                     }
                  } else if (this.cursor >= this.scrollOffset + this.visibleCount) {
                     this.scrollOffset = this.cursor - this.visibleCount + 1;
                     this.scrolled = true;
                  }

                  this.items[this.cursor].setState((byte)2);
               } else if (this.scrollOffset + this.visibleCount < this.itemCount) {
                  if (this.twoColumn) {
                     this.items[this.scrollOffset].scrollOffset = 0;
                  }

                  this.scrollOffset += this.rowStep;
                  if (this.scrollOffset + this.visibleCount > this.itemCount) {
                     this.scrollOffset = this.itemCount - this.visibleCount;
                  }

                  this.scrolled = true;
               } else {
                  if (this.listMode == 0) {
                     this.scrollOffset = 0;
                  }

                  if (this.subMenu != null) {
                     this.subMenuFocused = true;
                  }
               }
            } else if (!GameCanvas.consumePendingKey(16) && !GameCanvas.consumePendingKey(64)) {
               if (GameCanvas.consumePendingKey(128)) {
                  // With back off and help not allowed, this key only serves a pending hint: it
                  // either uses one in progress or shows one for the cursor row. The pending flag
                  // is then cleared.
                  if (!this.actionEnabled[1] && !this.helpAllowed) {
                     if (GameData.hintPending) {
                        if (HintOverlay.isHinting()) {
                           HintOverlay.useHint(2);
                        } else {
                           GameData.showHint(1, this.cursor);
                        }

                        GameData.hintPending = false;
                     }
                  } else {
                     // Starts a back choice with a 4-frame countdown. The back sprite becomes the
                     // lamp sprite while hints are on.
                     GameCanvas.clearKeys();
                     backFeedback.setState(1);
                     GameData.lampSprite.setState(1);
                     this.stateChanged = true;
                     this.state = 2;
                     this.countdown = 4;
                     this.pendingAction = 1;
                     // The pending cheats flag is cleared only when the named app property reads
                     // "true".
                     if ("true".equals(GameCanvas.getStringProperty("Glu-Cheats-Enable")) && GameData.cheatsPending) {
                        GameData.cheatsPending = false;
                     }
                  }
               } else if (GameCanvas.consumePendingKey(4)) {
                  if (this.callback != null) {
                     this.callback.onAction(this, this.cursor, " ", (byte)2);
                  }

                  return;
               } else if (GameCanvas.consumePendingKey(8)) {
                  if (this.callback != null) {
                     this.callback.onAction(this, this.cursor, " ", (byte)3);
                  }

                  return;
               }
            } else if (this.actionEnabled[0]) {
               // In board mode the confirm goes to the callback at once as action 0 and the menu
               // stays in state 1; the countdown is set but not read.
               if (this.listInfo) {
                  GameCanvas.clearKeys();
                  confirmFeedback.setState(1);
                  this.stateChanged = true;
                  this.countdown = 4;
                  this.callback.onAction(this, this.cursor, " ", (byte)0);
               } else if (GameData.hintPending) {
                  GameData.showHint(0, this.cursor);
               } else {
                  GameCanvas.clearKeys();
                  confirmFeedback.setState(1);
                  toggleFeedback.setState(1);
                  this.stateChanged = true;
                  if (this.selectable && !this.noCancel) {
                     this.items[this.cursor].setState((byte)3);
                  }

                  this.state = 2;
                  this.countdown = 4;
                  this.pendingAction = 0;
               }
            }

            // In message mode the box's first shown line follows scrollOffset. The change is
            // pushed only when they differ, so scrolled is raised once per step.
            if (this.listMode == 1 && this.items[0].firstLine != this.scrollOffset) {
               this.scrolled = true;
               this.items[0].firstLine = this.scrollOffset;
            }
         }
      }
   }

   /**
    * Draws the whole menu. Rows are positioned here, and the side-label position is saved here for
    * update's hit tests. The redraw flags are cleared at the end.
    */
   public final void paint(Graphics g) {
      // Forcing needsRedraw makes every frame draw the background, title and header rows in full.
      this.needsRedraw = true;

      int x;
      int y;
      int index;
      Picture icon;
      if (this.needsRedraw) {
         if (!this.noBackground && !GameData.hidden) {
            background.drawScreen(g);
         }

         if (this.showHintView) {
            HintOverlay.hintView.draw(g);
         }

         // A submenu never draws its title; only a top-level menu does.
         if (this.titleItem != null && this.parentMenu == null) {
            this.titleItem.draw(g);
         }

         if (this.gameInfo != null) {
            this.gameInfo.drawLifelines(g, 0);
         }

         if (this.footerItem != null) {
            this.footerItem.draw(g);
         }

         if (this.infoItems != null) {
            for(index = 0; index < this.infoItems.length; ++index) {
               // Captions show only in states 1 and 2; the info rows themselves draw in every
               // state.
               if (this.state == 1 || this.state == 2) {
                  // Each caption is centred above its info item. Captions show only while the menu
                  // is idle or counting down.
                  Font.drawString(0, g, this.infoTexts[index], this.centerX, this.infoItems[index].posY - Font.getLineHeight(0) - 2, Graphics.HCENTER | Graphics.TOP);
               }

               this.infoItems[index].draw(g);
            }
         }
      } else if (this.scrolled) {
         if (!this.noBackground) {
            g.setClip(0, this.contentY - GameCanvas.hudSprites[3].height, this.screenWidth, this.bottomY - this.contentY + (GameCanvas.hudSprites[3].height << 1));
            background.drawScreen(g);
         }

         g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      // On the name-entry screen, portrait sprite 0 is framed and centred in the gap between the
      // title and the rows.
      if (GameCanvas.currentScreen == GameData.nameInputMenu) {
         icon = NameEntry.getSprite(0);
         x = (BaseCanvas.width - icon.width) / 2;
         y = this.titleBottom + (this.contentY - this.titleBottom - icon.height) / 2;
         NameEntry.drawFrameWithBand(g, x, y, icon.width, icon.height, true);
         icon.draw(g, x, y);
      }

      int popupY;
      // A captured photo is centred in the area above the bottom hud bar.
      if (GameCanvas.cameraSupported && GameCanvas.currentScreen == GameData.photoChoiceMenu && GameCanvas.capturedPhoto != null) {
         x = (BaseCanvas.width - GameCanvas.capturedPhoto.width) / 2;
         popupY = (BaseCanvas.height - GameCanvas.hudSprites[0].height - GameCanvas.capturedPhoto.height) / 2;
         NameEntry.drawFrameWithBand(g, x, popupY, GameCanvas.capturedPhoto.width, GameCanvas.capturedPhoto.height, true);
         GameCanvas.capturedPhoto.draw(g, x, popupY);
      }

      // These four screens share one centred portrait. When no image is set for the selected
      // entry, screens B, C and D use sprite 1 or 2 instead. Screen C uses sprite 2 when the
      // background's score is 0 and sprite 1 otherwise.
      if (GameCanvas.currentScreen == GameData.avatarMenu || GameCanvas.currentScreen == GameData.screenB || GameCanvas.currentScreen == GameData.screenC || GameCanvas.currentScreen == GameData.screenD) {
         icon = NameEntry.getSprite(0);
         if (icon != null) {
            if (GameCanvas.currentScreen != GameData.avatarMenu) {
               if (GameCanvas.currentScreen == GameData.screenC) {
                  if (background.score == 0) {
                     if (!NameEntry.hasImage[NameEntry.selected]) {
                        icon = NameEntry.getSprite(2);
                     }
                  } else if (!NameEntry.hasImage[NameEntry.selected]) {
                     icon = NameEntry.getSprite(1);
                  }
               } else if (GameCanvas.currentScreen == GameData.screenD) {
                  if (!NameEntry.hasImage[NameEntry.selected]) {
                     icon = NameEntry.getSprite(1);
                  }
               } else if (GameCanvas.currentScreen == GameData.screenB && !NameEntry.hasImage[NameEntry.selected]) {
                  icon = NameEntry.getSprite(2);
               }
            }

            int iconX = (BaseCanvas.width - icon.width) / 2;
            int iconY = (BaseCanvas.height - GameCanvas.hudSprites[0].height - icon.height) / 2;
            y = iconY;
            if (this.compact) {
               y = (BaseCanvas.height - GameCanvas.hudSprites[0].height - icon.height) / 2;
            }

            if (GameCanvas.currentScreen == GameData.screenC) {
               y = (BaseCanvas.height - GameCanvas.hudSprites[0].height - icon.height) / 2;
            }

            NameEntry.drawFrameWithBand(g, iconX, y, icon.width, icon.height, false);
            icon.draw(g, iconX, y);
         }
      }

      // screenE draws the game view, the map and the hud over the menu background.
      if (GameCanvas.currentScreen == GameData.screenE) {
         GameData.prepare();
         if (GameCanvas.tipVisible) {
            TipView.update();
            TipView.render(g);
         }

         GameData.gameView.paint(g);
         GameData.mapView.draw(g, 0, 0);
         GameCanvas.drawHud(g, 8);
      }

      int arrowX;
      if (this.listMode == 0) {
         // Rows are stacked from contentY + itemSpacing by each row's own height plus spacing,
         // starting at scrollOffset. Example: contentY 19 and spacing 4 put the first row at 23;
         // with a row height of 30 the next is at 57.
         int itemY = this.contentY + this.itemSpacing;

         for(index = 0; index < this.visibleCount; ++index) {
            y = index + this.scrollOffset;
            if (y >= this.items.length) {
               break;
            }

            this.items[y].setPosition(0, itemY);
            this.items[y].draw(g);
            int itemHeight = this.items[y].getHeight();
            itemY += itemHeight + this.itemSpacing;
         }
      } else {
         if (this.infoMode) {
            this.items[0].fixedLayout = true;
         }

         if (this.listInfo) {
            this.items[0].inverted = true;
         }

         // With a submenu, the message sits just under the title, one arrow height plus 2 below
         // it.
         if (this.subMenu != null) {
            this.items[0].posY = this.titleItem.posY + this.titleItem.getHeight() + GameCanvas.hudSprites[3].height + 2;
         }

         this.items[0].draw(g);
      }

      int arrowOffset;
      if (this.needsRedraw || this.scrolled) {
         // Arrows are drawn only in state 1 and only on a menu that has neither a parent nor a
         // submenu. Their conditions and positions match the touch tests in update.
         if (this.state == 1 && this.parentMenu == null && this.subMenu == null) {
            arrowOffset = 0;
            if (this.compact) {
               arrowOffset = 12;
            }

            if (this.scrollOffset > 0 || this.twoColumn || this.listMode == 0 && this.visibleCount < this.itemCount) {
               arrowX = (this.screenWidth - GameCanvas.hudSprites[3].width) / 2;
               y = this.contentY - GameCanvas.hudSprites[3].height - arrowOffset;
               GameCanvas.hudSprites[3].draw(g, arrowX, y);
            }

            if (this.scrollOffset + this.visibleCount < this.itemCount || this.twoColumn || this.listMode == 0 && this.visibleCount < this.itemCount) {
               arrowX = (this.screenWidth - GameCanvas.hudSprites[3].width) / 2;
               y = this.bottomY + arrowOffset;
               GameCanvas.hudSprites[2].draw(g, arrowX, y);
            }
         }
      }

      int shift;
      // Soft-key feedback is drawn only in states 1 and 2, not while rows enter or leave.
      if ((this.needsRedraw || this.stateChanged || this.scrolled) && this.state != 0 && this.state != 3) {
         if (this.actionEnabled[0]) {
            if (GameData.hasFeedbackFlag) {
               GameData.drawSoftKey(g, 64, toggleFeedback);
            } else if (SoftKeys.entryTarget == -1) {
               GameData.drawSoftKey(g, 64, confirmFeedback);
            }
         }

         if (this.actionEnabled[1]) {
            GameData.drawSoftKey(g, 128, HintOverlay.hintOn ? GameData.lampSprite : backFeedback);
         }
      }

      if (this.subMenu != null) {
         // The submenu's rows start 3 pixels below the message box on every frame, so they follow
         // it as it moves.
         this.subMenu.contentY = this.items[0].posY + this.items[0].height + 3;
         this.subMenu.paint(g);
      }

      if (this.infoMode && this.state == 1 || touchMode && this.state == 1 || this.helpAllowed && this.state == 1) {
         // Side-label y starts at 8 scaled pixels, 2 less on screens 130 wide or narrower. Each
         // mode then sets its own position.
         this.arrowY = GameCanvas.scaleUp(8);
         if (BaseCanvas.width <= 130) {
            this.arrowY -= 2;
         }

         if (this.infoMode) {
            // In infoMode the labels are vertically centred on the corner icon drawn at y 61.
            this.arrowY = 61 + (GameCanvas.cornerIcons[GameCanvas.gameScreen.friendIndex].height - GameCanvas.statusSprites[0].height >> 1);
            this.arrowX = GameCanvas.scaleUp(38);
         } else if (this.noCancel) {
            this.arrowY -= 2;
            this.arrowX = GameCanvas.scaleUp(23);
         } else if (touchMode) {
            this.arrowY = (BaseCanvas.height - GameCanvas.hudSprites[0].height) / 2 - GameCanvas.statusSprites[0].height / 2;
            this.arrowX = GameCanvas.scaleUp(38);
         } else {
            this.arrowY += 99 - (this.titleItem.getHeight() >> 1);
            this.arrowX = GameCanvas.scaleUp(5);
         }

         shift = 0;
         // While right (mask 8) is held, both labels move outward by 2 scaled pixels.
         if (GameCanvas.isKeyHeld(8)) {
            shift = GameCanvas.scaleUp(2);
         }

         GameCanvas.statusSprites[0].draw(g, this.arrowX - shift, this.arrowY);
         // The right label mirrors the left: its gap from the right edge equals arrowX.
         GameCanvas.statusSprites[1].draw(g, shift + BaseCanvas.width - (GameCanvas.statusSprites[1].width + this.arrowX), this.arrowY);
         if (this.infoMode && GameCanvas.cornerIcons != null) {
            Picture menuIcon = GameCanvas.cornerIcons[GameCanvas.gameScreen.friendOrder[GameCanvas.gameScreen.friendIndex]];
            // The icon is centred using the width of corner icon 0, whichever icon is drawn.
            shift = (BaseCanvas.width >> 1) - (GameCanvas.cornerIcons[0].width >> 1);
            NameEntry.drawFrame(g, shift, 61, menuIcon.width, menuIcon.height);
            menuIcon.draw(g, shift, 61);
         }
      }

      // In noCancel mode the callback gets action 4 once every 30 painted frames. An exception it
      // throws is dropped, and the counter still resets.
      if (this.noCancel && ++this.repeatCounter >= 30) {
         try {
            if (this.callback != null) {
               this.callback.onAction(this, this.cursor, " ", (byte)4);
            }
         } catch (Exception e) {
         }

         this.repeatCounter = 0;
      }

      // In board mode the board is painted last, over the menu, while idle.
      if (this.listInfo && this.state == 1) {
         GameCanvas.gameScreen.paintBoard(g);
      }

      this.needsRedraw = false;
      this.scrolled = false;
      this.stateChanged = false;
   }

   /**
    * bottomAligned is read only by initList and initMessageBox, so it must be set before them.
    */
   public final void alignBottom() {
      this.bottomAligned = true;
   }

   public final void setBottomAligned(boolean enabled) {
      this.bottomAligned = enabled;
   }

   /**
    * centered is read only by initMessageBox.
    */
   public final void setCentered() {
      this.centered = true;
   }
}
