/*
 * Draws one frame of a 15-level question round and keeps the answer buttons and the row of item
 * targets in the right states. paintFrame is the per-frame entry point: it reads the static
 * gameState and the lifeline-style flags (fiftyUsed, gameOver, paused, phoneUsed) and hands off to
 * drawScreen, drawAnswers, drawMoneyLadder, drawLevelInfo, paintGame and drawSoftKey. The other
 * helpers change button states between frames. State is shared through static fields such as
 * gameState, currentLevel and lastKey. needsRepaint gates the background and text, and paintFrame
 * clears it at the end, so a caller must set it again whenever those parts change.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Fields marked static, such as gameState, currentLevel, lastKey and several sprites, are shared
 * by every instance and read by name from other classes in this file.
 */
public final class GameData extends Options implements Renderable, CommandListener {
    /**
     * The four answer buttons. Slots 5 to 8 used by setItemState, resetRound and getSelectedSlot
     * map to indices 0 to 3 here.
     */
    private MessageBox[] menuItems = new MessageBox[4];
    private MessageBox answerBar;
    private MessageBox bottomBar;
    private MessageBox moneyTreeItem;
    private MessageBox backItem;
    private MessageBox[] bottomButtons;
    private MessageBox[] allButtons;
    private MessageBox[] chequeItems;
    /**
     * Starts empty, so the loops over it in paintFrame, setAllItemStates and resetActiveStates do
     * nothing until it is filled.
     */
    private MessageBox[] activeItems = new MessageBox[0];
    private Animation frame;
    private Animation noLabel;
    private Animation centerSprite;
    private Animation ellipseSprite;
    private Animation handSprite;
    public static Animation cursorSprite;
    private Animation[] itemTargets;
    public Picture backgroundImage;
    private Picture barImage;
    private Picture[] barImages;
    private Picture cursorImage;
    private Picture iconImage;
    public Picture displayState;
    public static Animation confirmLabel;
    private static Animation lampSprite;
    public static Animation detailItem;
    /**
     * A slot number, not an index: 5 selects menuItems[0], so resetRound needs it to stay in the
     * range 5 to 8.
     */
    private int selectedIndex = 5;
    private byte lifelineMode;
    private boolean hasExtraLifeline;
    private boolean needsReset;
    private int extraLives;
    public static byte gameState;
    private int itemCount;
    private int itemIndex;
    /**
     * levelNames has MAX_LEVEL + 1 entries so it can be indexed directly by level 1..15.
     * paintFrame reads levelNames[currentLevel + 1] only while currentLevel != 15.
     */
    public static int MAX_LEVEL = 15;
    public static String[] levelNames = new String[MAX_LEVEL + 1];
    private int cursorX2;
    private int cursorY2;
    private boolean scrollEnabled = false;
    public static int currentLevel = 0;
    /**
     * Percentages from 0 to 100. The chart turns each one into a bar height as barHeight * value /
     * 100.
     */
    private int[] playerScores = new int[4];
    private int[] counters = new int[4];
    private String[] answerTexts = new String[4];
    private boolean paused;
    private boolean gameOver;
    private boolean fiftyUsed;
    private boolean phoneUsed;
    private boolean flipped;
    private int frameCounter2;
    private static boolean finishedFlag;
    private static boolean busyFlag;
    private int ringY;
    private int count;
    private boolean answerLocked;
    public int score;
    private boolean hardMode;
    public static MessageBox gameCanvas;
    private static MessageBox helpMenuItem;
    private int lifelineGap = 0;
    /**
     * Starts true so the first paintFrame draws the background. paintFrame resets it to false
     * after every frame.
     */
    public boolean needsRepaint = true;
    private static Animation bonusItem;
    public static Animation chequeSprite;
    private static int chequeStage;
    private static Animation[] chequeDigits;
    private Picture activeMenu;
    private int endFlag;
    private static int currentPlayerIndex;
    private MessageBox arrowButton;
    public byte[] mapData;
    private boolean isBusy;
    private static boolean exitingFlag;
    private byte moneyTreeMode;
    private boolean hintShown = false;
    private boolean allPlayersReady;
    private boolean active;
    public static int[] levelThresholds;
    public int chosenIndex = 0;
    private int[][] highScoreScores;
    public Animation glowSprite;
    public Animation glowSpriteTwo;
    /**
     * -1 means no answer key is chosen. Otherwise it is a menuItems index from 0 to 3.
     */
    private static int lastKey;
    private static boolean busy;

    /**
     * Puts the selected answer button into state 3, where setItemState refuses to change it. It
     * sets itemCount to 30, or to 30 + 15 = 45 once currentLevel is above 8, then moves to
     * gameState 3 and locks the answer. selectedIndex must be 5..8 or the menuItems lookup fails.
     */
    private void resetRound() {
        finishedFlag = false;
        itemIndex = 0;
        menuItems[selectedIndex - 5].setState((byte) 3);
        itemCount = 30;
        if (currentLevel > 8) {
            itemCount += itemCount >> 1;
        }
        gameState = 3;
        answerLocked = true;
        needsRepaint = true;
    }

    /**
     * Also clears allPlayersReady and active, so the gameState 13 check in paintFrame no longer
     * chooses Timeline.draw for the background.
     */
    private void setAllItemStates(byte state) {
        allPlayersReady = false;
        active = false;
        for (int i = 0; i < activeItems.length; i++) {
            activeItems[i].setState(state);
        }
    }

    /**
     * Every active item first gets state 7. answerBar and bottomBar are then overwritten with 0,
     * so they end in a different state from the rest. The method finishes in gameState 15 with
     * currentPlayerIndex reset to 0.
     */
    private void resetActiveStates() {
        allPlayersReady = false;
        active = false;

        new StringBuffer().append("setActiveLozengeState ").append(activeItems.length).toString();
        for(int i=0;i<activeItems.length;i++) {
            activeItems[i].setState((byte)7);
            if(activeItems[i]==answerBar || activeItems[i]==bottomBar) {
                activeItems[i].setState((byte)0);
            }
        }

        gameState = 15;
        currentPlayerIndex = 0;
    }

    /**
     * Returns a slot number from 5 to 8. An explicit lastKey wins, so lastKey 2 gives 7. Otherwise
     * it picks the first button that has a title, and falls back to 5 even when no button has one.
     */
    private int getSelectedSlot() {
        if(lastKey!=-1) {
            return 5+lastKey;
        }
        for(int i=0;i<menuItems.length;i++) {
            if(menuItems[i].title!=null) {
                return i+5;
            }
        }
        return 5;
    }

    /**
     * Slots 4 and up are answer buttons: slot 4 is answerBar, which only works in hardMode, and
     * 5..8 are menuItems. Indices below 4 are itemTargets, which are shown with frame 1 when
     * highlighted and frame 0 when not. The method returns false when it changed nothing, so
     * callers can skip targets that cannot be selected.
     */
    private boolean setItemState(int index, boolean highlight) {
        if (index >= 4) {
            int state;
            if (highlight) {
                state = 2;
            } else {
                state = 1;
            }
            if (index == 4) {
                if (!hardMode) {
                    return false;
                }
                answerBar.setState((byte) state);
            } else {
                index -= 5;
                // Buttons without a title, or already in state 3 after resetRound, cannot be
                // highlighted.
                if (menuItems[index].title == null || menuItems[index].state == 3) {
                    return false;
                }
                menuItems[index].setState((byte) state);
                // When the chosen answer loses its highlight, its entrance animation 9 is
                // restarted rather than left in the plain state.
                if (!highlight && index == lastKey && lastKey != -1) {
                    menuItems[lastKey].playEntrance((byte) 9);
                }
            }
            return true;
        }
        // At the top level no target can be selected at all. drawAnswers also skips the row at
        // this level.
        if (currentLevel == 15) {
            return false;
        }
        // Target 3 is blocked only while all of these hold together: the extra lifeline exists,
        // currentLevel is below extraLives, gameState is 2 and lifelineMode is 0.
        if (hasExtraLifeline && currentLevel < extraLives && gameState == 2 && index == 3 && lifelineMode == 0) {
            return false;
        }
        if (index < itemTargets.length) {
            Animation slot;
            // A target in state 2 keeps its look and refuses selection.
            if ((slot = itemTargets[index]).state == 2) {
                return false;
            }
            if (highlight) {
                itemTargets[index].setFrame(1);
            } else {
                itemTargets[index].setFrame(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Lays the targets out side by side, 1 px apart, centred on the width of the first target. For
     * example, with screenWidth 176, four targets 30 px wide: x = (176 - 120 - 2) / 2 = 27, so the
     * targets sit at 27, 58, 89 and 120. With the extra lifeline, the row is shifted left by half
     * of cursorSprite's width.
     */
    public final void drawAnswers(Graphics graphics, int unused) {
        if (exitingFlag || currentLevel == 15) {
            return;
        }
        int top = 0 + lifelineGap;
        int x = (screenWidth - itemTargets[0].getWidth() * itemTargets.length - 2) / 2;
        if (hasExtraLifeline) {
            x -= cursorSprite.getWidth() >> 1;
        }
        for (int k = 0; k < itemTargets.length; k++) {
            itemTargets[k].draw(graphics, x, top);
            x += itemTargets[k].getWidth() + 1;
        }
    }

    /**
     * When there is no background, it fills with a plain colour. When activeMenu is set and 3D is
     * not supported, activeMenu replaces the background.
     */
    public final void drawScreen(Graphics graphics) {
        if (backgroundImage == null) {
            GameCanvas.fillScreen(graphics, 0x4F6D);
            return;
        }
        if (activeMenu != null && !GameCanvas.supports3D) {
            activeMenu.draw(graphics, 0, 0);
            return;
        }
        backgroundImage.draw(graphics, 0, 0);
    }

    /**
     * Linear scan. levelThresholds must be assigned before the ladder is drawn.
     */
    private static boolean isLevelThreshold(int level) {
        for (int index = 0; index < levelThresholds.length; index++) {
            if (levelThresholds[index] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws levels MAX_LEVEL down to 1 as rows of number, marker and name, centred as a block and
     * scrolled by cursorY2. The column widths come from the top level's name and the number
     * MAX_LEVEL, on the assumption that every other row fits inside them. The current level gets a
     * highlight bar, a hand and a colour change. Levels reached so far get an ellipse marker, and
     * scroll indicators appear when scrollEnabled is set.
     */
    private void drawMoneyLadder(Graphics graphics) {
        String levelName;
        // The "pl" locale keeps names in their own case. Every other locale upper-cases them, and
        // the rows below and the level name in paintFrame do the same.
        if (GameCanvas.locale.equals("pl")) {
            levelName = levelNames[MAX_LEVEL];
        } else {
            levelName = levelNames[MAX_LEVEL].toUpperCase();
        }
        int labelWidth = Font.stringWidth2(11, levelName);
        int numberWidth = Font.stringWidth2(11, new StringBuffer().append("").append(MAX_LEVEL).toString());
        int totalWidth = labelWidth + numberWidth + ellipseSprite.getWidth() + 4;
        int startX = (screenWidth - totalWidth) / 2;
        int top = cursorY2;
        drawAnswers(graphics, 0);
        // The first row starts below the target row drawn just before it, offset by the scroll
        // position cursorY2.
        int y = top + (itemTargets[0].getHeight() + lifelineGap + BaseCanvas.rightKey - 10);
        // Levels are listed from the top prize down to the first question
        for (int level = MAX_LEVEL; level > 0; level--) {
            // The clip top sits just above the first row, so rows scrolled upward vanish under the
            // target row instead of drawing over it. It is reapplied on every row because the
            // sprite draws may change the clip.
            graphics.setClip(0, itemTargets[0].getHeight() + lifelineGap + BaseCanvas.rightKey - 10 - 4, screenWidth, screenHeight);
            // Rows only move further down, so the first row past the bottom ends the loop.
            if (y >= screenHeight) {
                break;
            }
            // Rows entirely above the screen are not drawn, but y still advances for them.
            if (y - 1 + BaseCanvas.rightKey >= 0) {
                if (level == currentLevel) {
                    GameCanvas.setColor2(graphics, 0xF2BC0E);
                    int markY = y + 1;
                    // In mode 0 the current row is marked by moneyTreeItem, with glowSprite and
                    // glowSpriteTwo centred vertically on it and placed side by side from x 0. In
                    // other modes it is a filled rectangle 5 px wider than the block on each side.
                    if (moneyTreeMode == 0) {
                        moneyTreeItem.setPosition(0, markY - 4);
                        moneyTreeItem.draw(graphics);
                        if (glowSprite != null && moneyTreeItem.state == 1) {
                            glowSprite.setPosition(0, markY - 4 - (glowSprite.getHeight() - moneyTreeItem.getHeight() >> 1));
                            glowSprite.draw(graphics, 0, 0);
                            glowSpriteTwo.setPosition(glowSprite.getWidth(), markY - 4 - (glowSpriteTwo.getHeight() - moneyTreeItem.getHeight() >> 1));
                            glowSpriteTwo.draw(graphics, 0, 0);
                        }
                    } else {
                        graphics.fillRect(startX - 5, markY, totalWidth + 10, BaseCanvas.rightKey + BaseCanvas.leftKey - 1);
                    }
                }
                // Font 13 is used for ordinary rows, 12 for the current row and 11 for threshold
                // levels. The current row's text colour is set to 0 when texts[12] is "1".
                int fontSize = 13;
                int color = 0xF2BC0E;
                if (level == currentLevel) {
                    GameCanvas.setColor2(graphics, 0xFFFFFF);
                    color = 0xFFFFFF;
                    fontSize = 12;
                    if (GameCanvas.texts[12].equals("1")) {
                        color = 0;
                    }
                } else if (isLevelThreshold(level)) {
                    fontSize = 11;
                    color = 0xFFFFFF;
                } else {
                    GameCanvas.setColor2(graphics, 0xF2BC0E);
                }
                graphics.setClip(0, itemTargets[0].getHeight() + lifelineGap + BaseCanvas.rightKey - 10 - 4, screenWidth, screenHeight);
                // The number ends at startX + numberWidth, and the name starts at startX +
                // totalWidth - labelWidth. The 2 px after the number, plus the ellipse width, lie
                // between them.
                Font.drawStringColor(fontSize, graphics, new StringBuffer().append("").append(level).toString(), startX + numberWidth, y, 24, color);
                if (GameCanvas.locale.equals("pl")) {
                    Font.drawStringColor(fontSize, graphics, levelNames[level], startX + totalWidth - labelWidth, y, 20, color);
                } else {
                    Font.drawStringColor(fontSize, graphics, levelNames[level].toUpperCase(), startX + totalWidth - labelWidth, y, 20, color);
                }
                if (level <= currentLevel) {
                    ellipseSprite.draw(graphics, 0, startX + numberWidth + 2, BaseCanvas.leftKey + y + (Font.getBaseline(11) - ellipseSprite.getHeight()) / 2);
                }
                if (level == currentLevel) {
                    // The hand is centred horizontally over the first frame of the ellipse marker
                    // and vertically on the font-11 baseline.
                    handSprite.draw(graphics, startX + numberWidth + 2 + ellipseSprite.frames[0].width / 2 - handSprite.frames[0].width / 2, BaseCanvas.leftKey + y + (Font.getBaseline(11) - handSprite.getHeight()) / 2);
                }
            }
            if (moneyTreeMode == 0) {
                y += moneyTreeItem.getHeight();
            } else {
                y += BaseCanvas.rightKey;
            }
        }
        // The clip is restored to the whole screen before the scroll indicators, which lie above
        // the ladder's clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (scrollEnabled) {
            if (this.cursorY2 < 0) {
                GameCanvas.hudSprites[3].draw(graphics, screenWidth - GameCanvas.hudSprites[3].width - 1, 0);
            }
            // The lower indicator appears once cursorY2 passes the bottom limit: the screen height
            // minus cursorX2, minus detailItem's height, minus 5. It is stacked under the upper
            // indicator's height.
            int limit = screenHeight - cursorX2 - detailItem.getHeight() - 5;
            if (this.cursorY2 > limit) {
                GameCanvas.hudSprites[2].draw(graphics, screenWidth - GameCanvas.hudSprites[2].width - 1, GameCanvas.hudSprites[3].height);
            }
        }
    }

    public final void paintFrame(Graphics graphics) {
        // The chosen answer restarts its entrance animation 9 on every frame while it is in state
        // 1.
        if(lastKey!=-1) {
            if(this.menuItems[lastKey].state==1) {
                this.menuItems[lastKey].playEntrance((byte) 9);
            }
        }
        // In state 0 nothing is drawn, and needsRepaint is not cleared.
        if (gameState == 0) {
            return;
        }
        // The timer ring is placed 1 px in from the right edge.
        int cursorX = (screenWidth - cursorSprite.getWidth()) - 1;
        if (needsRepaint) {
            if (GameCanvas.supports3D && gameState == 13 && (allPlayersReady || active)) {
                Timeline.draw(graphics);
            } else {
                drawScreen(graphics);
            }
        }
        // The targets, timer and next-level caption are hidden while the ladder is shown and in
        // states 10 to 13 and 17.
        if (!fiftyUsed && gameState != 10 && gameState != 11 && gameState != 12 && gameState != 13 && gameState != 17) {
            if (currentLevel == 15 && arrowButton != null) {
                arrowButton.draw(graphics);
            }
            if (!paused && currentLevel != 15) {
                drawAnswers(graphics, 0);
            }
            if (exitingFlag && (gameState == 1 || gameState == 2 || gameState == 3)) {
                backItem.draw(graphics);
            }
            if (gameState != 8 && gameState != 4 && gameState != 9) {
                if (!paused && needsRepaint) {
                    int textOffset = 0;
                    // Narrow screens of 132 px or less lift the caption by 1 px instead of 3.
                    if (BaseCanvas.width <= 132) {
                        textOffset = 2;
                    }
                    textOffset -= 3;
                    if (currentLevel != 15 && !exitingFlag) {
                        if (GameCanvas.locale.equals("pl")) {
                            // Shows the name of the level being played for, one above
                            // currentLevel, centred at the bottom.
                            GameCanvas.drawWhiteText(graphics, levelNames[currentLevel + 1], screenWidth >> 1, (screenHeight - 1) + textOffset, 33);
                        } else {
                            GameCanvas.drawWhiteText(graphics, levelNames[currentLevel + 1].toUpperCase(), screenWidth >> 1, (screenHeight - 1) + textOffset, 33);
                        }
                    }
                }

                if (!paused) {
                    Animation cursor;
                    // Chooses a ring frame from elapsed time. For example, with ringY 30000, count
                    // 15000 and 9 frames, the frame is 15000 * 8 / 30000 = 4. Frame 0 is drawn
                    // first as the base, and the chosen frame goes on top. ringY must not be 0.
                    int fillWidth = (ringY - count) * ((short) (cursor = cursorSprite).frames.length - 1) / ringY;
                    int barOffset = 0;
                    cursorSprite.draw(graphics, 0, cursorX, 4);
                    cursorSprite.draw(graphics, fillWidth, cursorX, 4);
                    // The seconds shown round up: count 1500 shows 2, count 1 shows 1 and count 0
                    // shows 0.
                    Font.drawString(4, graphics, new StringBuffer().append("").append((count + 999) / 1000).toString(), cursorX + (cursorSprite.getWidth() >> 1), 4 + (cursorSprite.getHeight() >> 1), 3);
                    // Once the running clock has gone past limit * 1300 ms plus its offset, simple
                    // action 1 runs and the clock restarts with 3. This check is made only while
                    // the timer is being drawn.
                    if (Clock.isRunning() && Clock.limit > 0L && System.currentTimeMillis() - Clock.startTime > (Clock.limit * 1300L) + Clock.offset) {
                        BaseCanvas.runSimpleAction(1);
                        Clock.start(3);
                    }
                }
            }
        }
        if (gameState == 13) {
            Animation sprite;
            // While chequeSprite is still left of the right edge, the screen is filled with a
            // solid colour for endFlag frames, counting down. After that it draws the 3D timeline
            // or activeMenu behind the cheque.
            if (activeMenu != null && (sprite = chequeSprite).x < screenWidth) {
                if (endFlag > 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    endFlag--;
                } else {
                    if (GameCanvas.supports3D) {
                        Timeline.draw(graphics);
                    } else if (activeMenu != null) {
                        activeMenu.draw(graphics, 0, 0);
                    }
                }
            }
            int unusedOffset = 0;
            chequeSprite.draw(graphics, 0, 0);
            if (gameCanvas != null) {
                gameCanvas.draw(graphics);
            }
            drawLevelInfo(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // In chequeStage 1 an overlay goes on top: Timeline.drawAlt on 3D devices, bonusItem
            // otherwise.
            if (chequeStage == 1) {
                if (GameCanvas.supports3D) {
                    Timeline.drawAlt(graphics);
                } else {
                    bonusItem.draw(graphics, 0, 0);
                }
            }
            if (hintShown) {
                GameCanvas.drawHud(graphics, 8);
            }
        }
        // Only one of the ladder, the two-line message or the chart is drawn in a frame, in that
        // order of priority. Each also needs needsRepaint.
        if (fiftyUsed && needsRepaint) {
            drawMoneyLadder(graphics);
        } else if (gameOver && needsRepaint) {
            if (flipped) {
                Font.drawString(0, graphics, GameCanvas.texts[50], centerX, Font.getLineHeight(0), 17);
            }
            // The caption is centred over the first cheque item, one line above it.
            Font.drawString(0, graphics, GameCanvas.texts[49], chequeItems[0].posX + (chequeItems[0].getWidth() / 2), (chequeItems[0].posY - Font.getLineHeight(0)) - 1, 17);
        } else if (paused && needsRepaint) {
            // Audience poll chart, in one of two layouts
            if (GameCanvas.texts[10].equals("0")) {
                if (helpMenuItem != null) {
                    helpMenuItem.draw(graphics);
                }
                int step;
                // step is the bar image width minus 4, and the chart is 8 steps wide, with bar k
                // centred at (2k + 1) * step. For example, a width of 14 gives step 10 and
                // barWidth 80, with bars centred 10, 30, 50 and 70 px from startX.
                int barWidth = (step = barImage.width - 4) << 3;
                int barHeight = barImage.height;
                int startX = (screenWidth - barWidth) / 2;
                // Places the chart above whichever bottom reserve is taller: confirmLabel or a
                // font-4 line plus 4 px.
                int startY = (screenHeight - Math.max(confirmLabel.getHeight(), Font.getBaseline(4) + 4)) - barHeight - step;
                int offsetA = 0;
                int offsetB = 0;
                // The framed box starts 2 steps above the bars and is barHeight + 3 * step - 1
                // tall. The fills cover its body and edges, and barImages 0 to 3 draw its four
                // corners.
                int boxHeight = barHeight + (step * 3) - 1;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GameCanvas.setColor2(graphics, 0);
                graphics.fillRect(startX + (barImages[0].width / 2), (startY - (step << 1)) + (barImages[0].width / 2), barWidth - barImages[0].height, boxHeight - barImages[0].height);
                graphics.fillRect(startX + barImages[0].width, startY - (step << 1), barWidth - (barImages[0].width << 1), barImages[0].height);
                graphics.fillRect(startX + barImages[0].width, (startY - (step << 1)) + boxHeight - barImages[0].height, barWidth - (barImages[0].width << 1), barImages[0].height);
                graphics.fillRect(startX, (startY - (step << 1)) + barImages[0].height, 20, boxHeight - (barImages[0].height << 1));
                graphics.fillRect((startX + barWidth) - barImages[0].width, (startY - (step << 1)) + barImages[0].height, barImages[0].width, boxHeight - (barImages[0].height << 1));
                barImages[0].draw(graphics, startX, startY - (step << 1));
                barImages[1].draw(graphics, (startX + barWidth) - barImages[0].width, startY - (step << 1));
                barImages[2].draw(graphics, startX, (startY - (step << 1)) + boxHeight - barImages[0].height);
                barImages[3].draw(graphics, (startX + barWidth) - barImages[0].width, (startY - (step << 1)) + boxHeight - barImages[0].height);
                GameCanvas.setColor2(graphics, 0x58595B);
                int lineY = startY;
                // Eleven grid lines, barImage.height / 10 apart, from the top to the bottom of the
                // bar area.
                for (int row = 0; row < 11; row++) {
                    graphics.fillRect(startX, lineY, barWidth - 1, 1);
                    lineY += barImage.height / 10;
                }
                GameCanvas.setColor2(graphics, 0x9AD2C3);
                graphics.fillRect(startX + barImages[0].width, startY - (step << 1), barWidth - (barImages[0].width << 1), 2);
                graphics.fillRect(startX + barImages[0].width, ((startY - (step << 1)) + boxHeight) - 2, barWidth - (barImages[0].width << 1), 2);
                graphics.fillRect(startX, (startY - (step << 1)) + barImages[0].height, 2, (boxHeight - (barImages[0].height << 1)) + 1);
                graphics.fillRect((startX + barWidth) - 2, (startY - (step << 1)) + barImages[0].height, 2, (boxHeight - (barImages[0].height << 1)) + 1);
                for (int row = 0; row < 4; row++) {
                    // Each bar is the full barImage clipped to its bottom fill pixels. For
                    // example, barHeight 50 at 40 % shows the lowest 20 px. The clip is restored
                    // before the cap and icon, which lie outside the bar.
                    int fill = (barHeight * counters[row]) / 100;
                    int barX = startX + (row * 2 * step) + step - (barImage.width / 2);
                    graphics.setClip(barX, (startY + barHeight) - fill, barImage.width, fill);
                    barImage.draw(graphics, barX, startY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    cursorImage.draw(graphics, barX, ((startY + barHeight) - fill) - cursorImage.height);
                    iconImage.draw(graphics, barX, startY + barHeight);
                    GameCanvas.setColor2(graphics, 0xF2BC0E);
                    int labelX = barX + (barImage.width / 2);
                    Font.drawString(4, graphics, answerTexts[row], labelX, (startY + barHeight) + 4, 17);
                    GameCanvas.setColor2(graphics, 0xFFFFFF);
                    // Percent labels appear only when itemIndex is 2, so the bars can be shown
                    // before the numbers.
                    if (itemIndex == 2) {
                        Font.drawString(4, graphics, new StringBuffer().append("").append(counters[row]).append("%").toString(), labelX, (startY - 2) - cursorImage.height, 33);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            else {
                int step;
                int barWidth = (step = barImage.width - 4) << 3;
                int barHeight = barImage.height;
                int startX = (screenWidth - barWidth) / 2;
                // This layout sits 2 px lower than the other one. Its box is widened by one 'W'
                // width on each side and grows with two text lines.
                int startY = ((((screenHeight - Math.max(confirmLabel.getHeight(), Font.getBaseline(4) + 4)) - barHeight) - step) + 3) - 5;
                int lineX = (startX + step) - 1;
                int lineYv = ((startY + (barImage.height / 10)) - 1);
                int wWidth = Font.charWidth2(0, 'W');
                int wWidth2 = Font.charWidth2(0, 'W') << 1;
                int boxH = barHeight + (Font.getLineHeight(0) << 1) + 4;
                int labelY = ((startY + (step << 1)) - Font.getLineHeight(0)) - 1;
                int boxWidth = barWidth + wWidth2;
                int baseX = startX - wWidth;
                Graphics graphicsInternal = graphics;
                GameData selfThis = this;
                GameData selfThis1 = selfThis;
                int stepB = step;
                int boxHeight = boxH;
                int baseXVal = baseX;
                int baseYVal = labelY;
                int boxWidthInternal = boxWidth;
                GameCanvas.setColor2(graphicsInternal, 0);
                graphicsInternal.fillRect(baseXVal + (selfThis1.barImages[0].width / 2), (baseYVal - (stepB << 1)) + (selfThis1.barImages[0].width / 2), boxWidthInternal - selfThis1.barImages[0].height, boxHeight - selfThis1.barImages[0].height);
                graphicsInternal.fillRect(baseXVal + selfThis1.barImages[0].width, baseYVal - (stepB << 1), boxWidthInternal - (selfThis1.barImages[0].width << 1), selfThis1.barImages[0].height);
                graphicsInternal.fillRect(baseXVal + selfThis1.barImages[0].width, (baseYVal - (stepB << 1)) + boxHeight - selfThis1.barImages[0].height, boxWidthInternal - (selfThis1.barImages[0].width << 1), selfThis1.barImages[0].height);
                graphicsInternal.fillRect(baseXVal, (baseYVal - (stepB << 1)) + selfThis1.barImages[0].height, 20, boxHeight - (selfThis1.barImages[0].height << 1));
                graphicsInternal.fillRect((baseXVal + boxWidthInternal) - selfThis1.barImages[0].width, (baseYVal - (stepB << 1)) + selfThis1.barImages[0].height, selfThis1.barImages[0].width, boxHeight - (selfThis1.barImages[0].height << 1));
                selfThis1.barImages[0].draw(graphicsInternal, baseXVal, baseYVal - (stepB << 1));
                selfThis1.barImages[1].draw(graphicsInternal, (baseXVal + boxWidthInternal) - selfThis1.barImages[0].width, baseYVal - (stepB << 1));
                selfThis1.barImages[2].draw(graphicsInternal, baseXVal, (baseYVal - (stepB << 1)) + boxHeight - selfThis1.barImages[0].height);
                selfThis1.barImages[3].draw(graphicsInternal, (baseXVal + boxWidthInternal) - selfThis1.barImages[0].width, (baseYVal - (stepB << 1)) + boxHeight - selfThis1.barImages[0].height);
                GameCanvas.setColor2(graphicsInternal, 0x9AD2C3);
                graphicsInternal.fillRect(baseXVal + selfThis1.barImages[0].width, baseYVal - (stepB << 1), boxWidthInternal - (selfThis1.barImages[0].width << 1), 2);
                graphicsInternal.fillRect(baseXVal + selfThis1.barImages[0].width, ((baseYVal - (stepB << 1)) + boxHeight) - 2, boxWidthInternal - (selfThis1.barImages[0].width << 1), 2);
                graphicsInternal.fillRect(baseXVal, (baseYVal - (stepB << 1)) + selfThis1.barImages[0].height, 2, (boxHeight - (selfThis1.barImages[0].height << 1)) + 1);
                graphicsInternal.fillRect((baseXVal + boxWidthInternal) - 2, (baseYVal - (stepB << 1)) + selfThis1.barImages[0].height, 2, (boxHeight - (selfThis1.barImages[0].height << 1)) + 1);
                GameCanvas.setColor2(graphics, 0x7497D1);
                // Seven vertical lines, one step apart, split the 8-step width into columns.
                for (int i = 1; i < 8; i++) {
                    graphics.fillRect(lineX, startY, 2, barHeight);
                    lineX += step;
                }
                for (int i = 1; i < 11; i++) {
                    graphics.fillRect(startX, lineYv, barWidth, 2);
                    lineYv += barImage.height / 10;
                }
                graphics.drawRect(startX, startY, barWidth - 1, barHeight - 1);
                // Uses playerScores instead of counters. The bars are clipped as in the other
                // layout, and frame 1 of the ellipse is drawn between neighbouring columns.
                for (int col = 0; col < 4; col++) {
                    int fill = (barHeight * playerScores[col]) / 100;
                    int barX = startX + (col * 2 * step) + step - (barImage.width / 2);
                    graphics.setClip(barX, (startY + barHeight) - fill, barImage.width, fill);
                    barImage.draw(graphics, barX, startY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.setColor2(graphics, 0xF2BC0E);
                    int labelX = barX + (barImage.width / 2);
                    int labelYr = (startY + barHeight) + 2;
                    Font.drawString(0, graphics, answerTexts[col], labelX, labelYr, 17);
                    if (col != 0) {
                        ellipseSprite.draw(graphics, 1, (startX + (2 * col * step)) - (ellipseSprite.getWidth() / 2), labelYr + ((Font.getBaseline(4) - ellipseSprite.getHeight()) / 2));
                    }
                    GameCanvas.setColor2(graphics, 0xFFFFFF);
                    Font.drawString(0, graphics, new StringBuffer().append(playerScores[col]).append("%").toString(), labelX, startY, 33);
                }
            }
        }
        if (phoneUsed && needsRepaint) {
            if (!gameOver) {
                Font.drawString(0, graphics, GameCanvas.texts[48], chequeItems[0].posX + (chequeItems[1].getWidth() / 2), (chequeItems[0].posY - Font.getLineHeight(0)) - 1, 17);
            }
            Picture picture = null;
            // The centred picture is the selected entry's preview when it has one. Otherwise it is
            // one of three sprite variants: 1 when score is non-zero, busy is unset and hintShown
            // or isBusy is set; 0 when score is non-zero and busy is unset without those; 2 when
            // score is 0 or busy is set.
            if(NameEntry.hasImage[NameEntry.selected]) {
                picture = NameEntry.previews[NameEntry.selected];
            } else if (score != 0 && !busy) {
                if (hintShown || isBusy) {
                    if(!NameEntry.hasImage[NameEntry.selected]) {
                        picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][1];
                    }
                } else if(!NameEntry.hasImage[NameEntry.selected]) {
                    picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][0];
                }
            } else {
                if(!NameEntry.hasImage[NameEntry.selected]) {
                    picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][2];
                }
            }
            if (picture != null) {
                int left = (BaseCanvas.width - picture.width) / 2;
                int top = (BaseCanvas.height - picture.height) / 2;
                NameEntry.drawFrameWithHud(graphics, left, top, picture.width, picture.height, false);
                picture.draw(graphics, left, top);
            }
            Font.drawString(0, graphics, GameCanvas.texts[42], chequeItems[1].posX + (chequeItems[1].getWidth() / 2), (chequeItems[1].posY - Font.getLineHeight(0)) - 1, 17);
        }
        // The whole-screen clip is restored so no clip left from the drawing above cuts the active
        // items.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < activeItems.length; index++) {
            if (index != 4 && gameState == 14 && activeItems[index].state != 3) {
                activeItems[index].draw(graphics);
            } else {
                activeItems[index].draw(graphics);
            }
        }
        // Overlays for some states: the frame and noLabel in state 5, and in state 6 the icon
        // picked through mapData for the game screen's chosenIndex.
        if (gameState == 5) {
            frame.draw(graphics, 0, 0);
            noLabel.draw(graphics, 0, 0);
        } else if (gameState == 6) {
            if (itemIndex == 2) {
                menuItems[lastKey].playEntrance((byte) 9);
            }
            if (!needsReset && GameCanvas.cornerIcons != null) {
                NameEntry.drawFrame(graphics, 20, 70, 52, 70);
                GameCanvas.cornerIcons[mapData[GameCanvas.gameScreen.chosenIndex]].draw(graphics, 20, 70);
            }
        } else if (gameState == 17) {
            if (GameCanvas.supports3D) {
                Timeline.draw(graphics);
            }
            if (needsRepaint) {
                paintGame(graphics);
            }
        }
        // The confirm soft key is hidden in state 3 and in state 6 when itemIndex is 2, even when
        // finishedFlag is set.
        if (finishedFlag && (gameState != 6 || itemIndex != 2) && gameState != 3) {
            drawSoftKey(graphics, 64, confirmLabel);
        }
        if (busyFlag) {
            drawSoftKey(graphics, 128, lampSprite);
        }
        // Clearing this means the next frames skip the background and text until something sets it
        // again.
        needsRepaint = false;
    }

}
