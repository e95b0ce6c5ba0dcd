/*
 * Draws and animates a dialog box that is built from a sprite set shared by every box. loadSprites
 * fills that shared set once, so it must run before a box is constructed. setText lays the text
 * out, either as wrapped rows for kinds 1 and 3 or as one line that can scroll. setState and
 * advanceFrame step a small state machine: state 0 reveals the sprite after ten ticks and passes
 * to state 1, and state 6 counts down, hides it, and ends in state 7. draw renders from these
 * fields and also moves the slide and scroll offsets itself, so every call advances those effects.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox implements Renderable {

	// Sprite-based dialog box with slide animation and text display.

    /** Set false to skip the slide-in entrance animation */
    public boolean animating = true;

    /**
     * Cleared by setState, so the next draw restarts the slide from its starting offsets.
     */
    private boolean slideStarted = false;
    private int slideOffsetX = 0;
    private int slideOffsetY = 0;
    /**
     * With a step of 8, the slide starts 10 * 8 = 80 pixels above posY and 80 pixels to one side.
     */
    private int slideStep = 8;            // pixels per frame of slide
    /**
     * Copied from globalDirection when a slide starts; a value of 1 puts the box's starting X at
     * -80.
     */
    private int slideDirection = 1;        // +1 or -1, alternates

    /** Global toggle — flips every time a slide starts */
    private static int globalDirection = 1;

    /**
     * Indexes frameSequences, so it must stay between 0 and 9. The starting value 7 is the closed
     * state, with the sprite not yet shown.
     */
    public byte state = 7;
    public int posX;
    public int posY;

    public String title;
    private String caption;
    public String[] lines;

    // Sprite assets (shared across all instances)
    public static Animation sprites;
    public static Animation captionIcon;
    public static Picture lineImage;

    private int width;
    public int height;
    public Animation sprite;
    private int gap;
    public int visibleLines;
    /**
     * Any value other than 0 left-aligns the text at textX, but only align 1 also shifts the body
     * past the caption width.
     */
    public int align;           // 0=center, otherwise left
    private int textX;
    private int textTopOffset;

    public boolean selected;
    public boolean hidden;
    public boolean compact;
    public boolean highlighted;

    /** Pixel scroll offset for horizontally-scrolling single-line text */
    public int scrollOffset;
    private boolean scrolling;

    /** Y offset added to the text draw position */
    public int lineOffset;

    /**
     * Kinds 1 and 3 are full-width wrapped boxes sized by the caller; other kinds take the
     * sprite's size and one line. Kind 0 draws the sprite itself, and kind 3 adds a portrait.
     */
    private byte kind;          // box type

    /**
     * Set to 0 on entering states 0 and 7, counted up in state 0 and down in state 6. The sequence
     * frame shown is frame - 10, so the first ten ticks show nothing.
     */
    private int frame;          // current animation frame counter

    /** Fixed-position card layout */
    public boolean fixedLayout;

    /** Alternate layout for card-style boxes */
    public boolean inverted;
    /** Set on GameData.panel to narrow the text of the boxes; nothing sets it. */
    public boolean wide;

    // Animation frame sequences, indexed by state
    private static byte[][] frameSequences = new byte[][] {
        { 2 },
        { 2 },
        { 5 },
        { 4 },
        { 3, 3, 3, 3, 3, 3,
          2, 2, 2, 2, 2, 2 },
        { 3 },
        { 2 },
        { 0 },
        { 4, 4, 4, 4, 4, 4,
          2, 2, 2, 2, 2, 2 },
        { 4 }
    };

    /**
     * These three tables are indexed by the value taken from frameSequences, not by the state, and
     * those values run from 0 to 5. stateIcons holds only zeros, so the caption icon always shows
     * frame 0.
     */
    private static int[] stateColors = new int[] { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0x000000, 0xFFFFFF };
    private static int[] stateHighlights = new int[] { 0xF2BC0E, 0xF2BC0E, 0xF2BC0E, 0xFFFFFF, 0xFFFFFF, 0xF2BC0E };
    private static byte[] stateIcons = new byte[] { 0, 0, 0, 0, 0, 0 };

    /**
     * First wrapped row drawn; draw shows visibleLines rows from here and stops early at
     * lines.length.
     */
    public int firstLine;

    // -----------------------------------------------------------------------
    // Construction / asset loading
    // -----------------------------------------------------------------------

    public MessageBox(String title, String text, int x, int y, int align, byte type, int height, Options options) {
        // The x argument is not stored; posX is set to 0 further down.
        this.lineOffset = 1;
        this.fixedLayout = false;
        this.inverted = false;
        this.align = align;
        this.kind = type;
        // Each box gets its own Animation built from the shared sprites, which is why loadSprites
        // must run before any construction.
        this.sprite = new Animation(sprites);

        // Width and height are set before setText because the kind 1 and 3 layout divides this
        // height into rows and wraps the text to this width.
        if (type == 1 || type == 3) {
            this.width = BaseCanvas.drawWidth;
            this.height = height;
        } else {
            this.visibleLines = 1;
            this.width = this.sprite.getWidth();
            this.height = this.sprite.getHeight();
        }

        setText(title, text, 0);

        this.posX = 0;
        this.posY = y;
        this.sprite.setPosition(this.posX, this.posY);

        // Left margin for the caption and for left-aligned text. For example, an icon 20 pixels
        // wide gives 16 + 20 + 4 = 40.
        this.textX = 16 + captionIcon.getWidth() + 4;
    }

    public static void loadSprites() {
        // The null check makes repeated calls cheap: the set is loaded once and shared by every
        // box.
        if (sprites != null) {
            return;
        }

        // No text table, or a first text other than "0", selects the classic set with lozengeStyle
        // 1. fontForSlot then always returns 4, and draw never uses the selected frame 6.
        if (GameCanvas.texts == null) {
            sprites = new Animation("lozenge_classic");
            GameData.lozengeStyle = 1;
        } else if (GameCanvas.texts[0].equals("0")) {
            sprites = new Animation("lozenge");
            GameData.lozengeStyle = 0;

            // Replace parts 2-6
            sprites.parts[2] = null;
            sprites.parts[2] = new Picture(
                GameCanvas.replacePngPalette(
                    ResourceLoader.loadResource(65590),
                    ResourceLoader.loadResource(65630)));

            sprites.parts[3] = null;
            sprites.parts[3] = new Picture(
                GameCanvas.replacePngPalette(
                    ResourceLoader.loadResource(65590),
                    ResourceLoader.loadResource(65631)));

            // Part 4 is the only part in this branch loaded without a palette swap.
            sprites.parts[4] = new Picture(ResourceLoader.loadResource(65590));

            sprites.parts[5] = null;
            sprites.parts[5] = new Picture(
                GameCanvas.replacePngPalette(
                    ResourceLoader.loadResource(65590),
                    ResourceLoader.loadResource(65633)));

            sprites.parts[6] = null;
            sprites.parts[6] = new Picture(
                GameCanvas.replacePngPalette(
                    ResourceLoader.loadResource(65610),
                    ResourceLoader.loadResource(65634)));

            GameData.lozengeStyle = 0;
        } else {
            // Any other style uses the classic lozenge
            sprites = new Animation("lozenge_classic");
            GameData.lozengeStyle = 1;
        }

        // Runs in every branch; lineImage draws the card edges and the opening and closing line
        // effect.
        lineImage = new Picture("line.png");
    }

    // -----------------------------------------------------------------------
    // Sprite part replacement
    // -----------------------------------------------------------------------

    public static void setSprite(int index, int type) {
        // Replaces one part of the shared set, so every box changes at once. The set must already
        // be loaded, and a type outside 0 to 4 leaves the part unchanged.
        switch (type) {
            case 0:
                sprites.parts[index] = new Picture(
                    GameCanvas.replacePngPalette(
                        ResourceLoader.loadResource(65590),
                        ResourceLoader.loadResource(65630)));
                break;
            case 1:
                sprites.parts[index] = new Picture(
                    GameCanvas.replacePngPalette(
                        ResourceLoader.loadResource(65610),
                        ResourceLoader.loadResource(65631)));
                break;
            case 2:
                sprites.parts[index] = new Picture(ResourceLoader.loadResource(65610));
                break;
            case 3:
                sprites.parts[index] = new Picture(
                    GameCanvas.replacePngPalette(
                        ResourceLoader.loadResource(65590),
                        ResourceLoader.loadResource(65633)));
                break;
            case 4:
                sprites.parts[index] = new Picture(
                    GameCanvas.replacePngPalette(
                        ResourceLoader.loadResource(65590),
                        ResourceLoader.loadResource(65632)));
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Position & text helpers
    // -----------------------------------------------------------------------

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // The sprite keeps its own position because draw renders it at offset 0, 0.
        this.sprite.setPosition(this.posX, this.posY);
    }

    /**
     * Set display text.  Handles title-colon formatting, text wrapping,
     * and scroll-mode detection for single-line boxes.
     */
    public final void setText(String title, String body, int selectedRow) {
        // The plain title is kept, while caption gets the colon suffix that draw actually renders.
        this.title = title;
        this.caption = title;

        if (this.caption != null) {
            // Reads text 102 only when a title is given, so a titled box needs the text table
            // loaded.
            if (GameCanvas.texts[102].equals("fr")) {
                // French: space before colon
                this.caption += " : ";
            } else {
                this.caption += ":";
            }
        }

        // A null body clears the rows, but visibleLines, gap and textTopOffset keep their earlier
        // values. The caption is still drawn.
        if (body == null) {
            this.lines = null;
            return;
        }

        if (this.kind == 1 || this.kind == 3) {
            int usableHeight = this.height;

            // In game state 6 with modeActive, the height of the corner icon plus 2 pixels is kept
            // clear of text.
            if (GameCanvas.cornerIcons != null && GameData.gameState == 6 && GameData.modeActive) {
                usableHeight -= GameCanvas.cornerIcons[0].height + 2;
            }

            this.gap = 4;

            // First counts how many rows fit, then spreads the leftover pixels over visibleLines +
            // 1 gaps. For example, a usable height of 100 with 12-pixel lines fits (100 - 4) / 16
            // = 6 rows, and the gap becomes (100 - 72) / 7 = 4.
            this.visibleLines = (usableHeight - this.gap) / (Font.getLineHeight(4) + this.gap);
            this.gap = (usableHeight - (this.visibleLines * Font.getLineHeight(4))) / (this.visibleLines + 1);

            if (GameData.gameState == 6 && GameData.modeActive) {
                // The 8 + 52 + 20 + 20 pixels taken off match the 52-pixel portrait drawn at x 20
                // and the text placed at x 92.
                this.lines = GameCanvas.wrapText(body, this.width - 8 - 52 - 20 - 20, 4);
            } else if (GameCanvas.gameScreen.panel != null && GameCanvas.gameScreen.panel.wide) {
                this.lines = GameCanvas.wrapText(
                    body, this.width - 8 - (GameCanvas.statusSprites[0].width << 1) - 20, 4);
            } else if (this.kind == 3) {
                this.lines = GameCanvas.wrapText(body, this.width - 8 - 52 - 20 - 20, 4);
            } else {
                this.lines = GameCanvas.wrapText(body, this.width - 8, 4);
            }

            // Fewer wrapped rows shrink the block, but gap is not recomputed, so the spacing stays
            // as it was for the larger count.
            if (this.lines.length < this.visibleLines) {
                this.visibleLines = this.lines.length;
            }

            // Centres a block of n*lineHeight + (n-1)*gap. For example, 3 rows of 12 with a gap of
            // 4 in 100 pixels gives (100 - 48 + 4) / 2 = 28.
            this.textTopOffset =
                (usableHeight - this.visibleLines * (Font.getLineHeight(4) + this.gap) + this.gap) / 2;
        } else {
            // Single line, scrolls when wider than the box
            this.lines = new String[1];
            // The text is measured in font 0 against width - 32, which matches the 16-pixel
            // margins of the scroll clip in draw.
            this.lines[0] = body;

            this.scrolling = false;
            this.scrollOffset = 0;
            if (Font.stringWidth(0, this.lines[0]) > this.width - 32) {
                this.scrolling = true;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Animation state machine
    // -----------------------------------------------------------------------

    /** Switches to the state-9 frame sequence. */
    public final void playEntrance(byte select) {
        // Changes only the frame sequence; frame and visibility keep their values, and
        // advanceFrame has no case for state 9.
        this.state = 9;
        this.sprite.setFrames(frameSequences[this.state]);
        this.sprite.setFrame(0);
    }

    public final void setState(byte newState) {
        // Cleared even when the request below is ignored, so the next draw flips direction and
        // restarts the slide.
        this.slideStarted = false;

        // Already hidden: ignore a request to close
        if (this.state == 7 && newState == 6) {
            return;
        }

        // newState indexes frameSequences directly, so it must be between 0 and 9.
        this.state = newState;
        this.sprite.setFrames(frameSequences[this.state]);
        this.sprite.setFrame(0);

        switch (this.state) {
            // Both states hide the sprite. In state 0 advanceFrame then counts up from 0 and shows
            // the sprite at frame 10.
            case 0:
            case 7:
                this.frame = 0;
                this.sprite.visible = false;
                break;

            case 6:
                // With a one-frame sequence this starts at 11, so the first tick of advanceFrame
                // shows sequence frame 0 and the second hides the sprite.
                this.frame = 10 + frameSequences[6].length;
                this.sprite.setFrame(frameSequences[6].length - 1);
                break;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /** Advance the animation by one tick. */
    public final void advanceFrame() {
        // The sprite advances before the state logic, so setFrame below overrides the frame it
        // just stepped to.
        this.sprite.advance();

        switch (this.state) {
            default:
                break;

            case 0: {
                this.frame++;
                int seqFrame = this.frame - 10;

                if (seqFrame == 0) {
                    this.sprite.visible = true;
                }

                int seqLen = frameSequences[0].length;

                // With the one-frame sequence 0, frames 1 to 9 do nothing, and tick 10 gives
                // seqFrame 0: the sprite is shown and the box moves straight to state 1, so
                // opening takes 10 ticks.
                if (seqFrame >= seqLen - 1) {
                    setState((byte) 1);
                } else if (seqFrame >= 0) {
                    this.sprite.setFrame(seqFrame);
                }
                break;
            }

            case 6: {
                this.frame--;
                int seqFrame = this.frame - 10;

                if (seqFrame == -1) {
                    this.sprite.visible = false;
                } else if (seqFrame >= 0) {
                    this.sprite.setFrame(seqFrame);
                }

                // Traced from 11: the sprite shows frame 0 at 10, is hidden at 9, stays idle from
                // 8 to 0, and reaches state 7 at -1, so closing takes 12 ticks.
                if (this.frame < 0) {
                    setState((byte) 7);
                }
                break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    public final void draw(Graphics g) {
        int centerY = posY + (height >> 1);
        // The sequence value at the sprite's position picks the height from BaseCanvas.sizes and,
        // further down, the colours and fonts.
        int frameIdx = frameSequences[state][sprite.frameIndex];
        int frameHeight = BaseCanvas.sizes[frameIdx];
        int heightCut = 0;

        // --- Slide-in entrance effect ---
        if (animating && kind != 1) {
            if (!slideStarted) {
                // Start animation from off-screen, directly above target Y
                slideOffsetY = posY - (slideStep * 10);

                // Flip direction every time another slide-in starts
                globalDirection = -globalDirection;
                // globalDirection is static, so each slide that starts flips the side the next one
                // comes from.
                slideDirection = globalDirection;
                slideOffsetX = 10 * slideStep * -slideDirection;

                slideStarted = true;
            }

            // Line animation while closing
            if (state == 6 && frame > 0 && frame <= 10) {
                // The line grows from the centre as frame rises. For example, a width of 200 at
                // frame 5 gives expandW 100 drawn from posX + 50. The clip is one pixel tall, so
                // only that slice of lineImage shows.
                int expandW = (width * frame) / 10;
                int lineX = posX + (width - expandW) / 2;
                g.setClip(lineX, centerY, expandW, 1);
                lineImage.draw(g, posX, centerY);
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }

            // Slide-in effect: draw a grey bar under the sliding box
            if (state == 0 && slideOffsetY < centerY) {
                // Runs only while the box is opening and the slide has not reached the centre. The
                // shared part 2 is drawn directly because the box's own sprite is still hidden.
                int barY = slideOffsetY + 10;
                g.setColor(0x9B9A99);
                g.fillRect(0, barY, BaseCanvas.screenWidth, 3);

                // Draw the sliding box at its current offset
                sprites.parts[2].draw(g, slideOffsetX, slideOffsetY - ((height - frameHeight) >> 1));

                // Decelerating slide: fast → medium → slow
                if (frame <= 1) {
                    // Fast start
                    slideOffsetY += (slideStep << 1);
                    // The speed is chosen by the tick counter, not by distance: 16 pixels per draw
                    // up to frame 1, 8 for frames 2 to 6, then 4.
                    slideOffsetX += (slideStep << 1) * slideDirection;
                } else if (frame > 6) {
                    // Slow end
                    slideOffsetY += slideStep / 2;
                    slideOffsetX += (slideStep / 2) * slideDirection;
                } else {
                    // Medium speed
                    slideOffsetY += slideStep;
                    slideOffsetX += slideStep * slideDirection;
                }
            }

        } else if (state == 0 || state == 6) {
            // Non-animated expand/contract (for INFO boxes etc.)
            if (frame > 0 && frame <= 10) {
                // Same centred line as above, used here for both opening and closing when there is
                // no slide.
                int expandW = (width * frame) / 10;
                int lineX = posX + (width - expandW) / 2;
                g.setClip(lineX, centerY, expandW, 1);
                lineImage.draw(g, posX, centerY);
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
        }

        // --- Draw the box content ---
        GameCanvas.applyColor(g, 0xFFFFFF);

        // Everything below is skipped while the sprite is hidden, which covers the first nine
        // opening ticks and the end of closing.
        if (this.sprite.visible) {
            if (kind == 0) {
                // === Lozenge (dialog box) style ===
                if (!this.hidden) {
                    // Only the style-0 set has a dedicated selected frame 6.
                    if (this.selected && GameData.lozengeStyle == 0) {
                        this.sprite.drawFrame(g, 6, 0, 0);
                    } else {
                        this.sprite.draw(g, 0, 0);
                    }
                }
            } else {
                // === Card / status-bar / info-box style ===
                frameHeight = (frameHeight * height) / BaseCanvas.sizes[2];
                int cardY = posY + (height - frameHeight) / 2;

                // Fixed layout: card shortened by 105 and moved to y 43
                if (fixedLayout) {
                    // heightCut shortens only the non-inverted fill and the portrait centring; the
                    // clip further down still uses the full frameHeight.
                    heightCut = 105;
                    cardY = 43;
                }

                // Choose background color based on type/state
                if (kind == 2) {
                    GameCanvas.applyColor(g, 0);
                } else if (state == 2) {
                    GameCanvas.applyColor(g, 2654392);
                } else if (state == 3) {
                    GameCanvas.applyColor(g, 15705088);
                } else {
                    // Integer.parseInt throws if text 1 is not a number. A scheme outside 0 to 5
                    // leaves the white set earlier.
                    int scheme = Integer.parseInt(GameCanvas.getText(1));

                    switch (scheme) {
                        case 0: GameCanvas.applyColor(g, 0);        break;
                        case 1: GameCanvas.applyColor(g, 11259189); break;
                        case 2: GameCanvas.applyColor(g, 16298259); break;
                        case 3: GameCanvas.applyColor(g, 36820);    break;
                        case 4: GameCanvas.applyColor(g, 18571);    break;
                        case 5: GameCanvas.applyColor(g, 3942758);  break;
                    }
                }

                if (!inverted) {
                    g.fillRect(posX, cardY, width, frameHeight - heightCut);
                    lineImage.draw(g, posX, cardY);
                    lineImage.draw(g, posX, cardY + frameHeight - heightCut);
                    // The clip keeps the body rows inside the card until the reset at the end of
                    // draw.
                    g.setClip(posX, posY + (height - frameHeight) / 2, width, frameHeight);
                } else {
                    // Inverted style: only the two lines
                    lineImage.draw(g, posX, 47);
                    lineImage.draw(g, posX, 48 + GameCanvas.gameScreen.selectedItem.height);
                }
            }

            // === Draw text ===
            int textDrawX = this.posX;
            int textDrawY = (kind == 1 || kind == 3)
                ? posY + textTopOffset
                : centerY - Font.getLineHeight(4) / 2;
            int drawX;
            int drawAnchor;

            // The cases below override one another in order: align first, then compact, then kind
            // 1 in mode 6, then kind 3 at x 92, just right of the portrait.
            if (align == 0) {
                drawX = textDrawX + width / 2;
                drawAnchor = Graphics.TOP | Graphics.HCENTER;
            } else {
                drawX = textDrawX + this.textX;
                drawAnchor = Graphics.TOP | Graphics.LEFT;
            }

            if (compact) {
                drawX = this.posX + width - 20;
                drawAnchor = Graphics.TOP | Graphics.RIGHT;
            }

            if (kind == 1 && GameData.gameState == 6 && GameData.modeActive) {
                drawX = (GameCanvas.cornerIcons == null)
                    ? 40
                    : 20 + GameCanvas.cornerIcons[GameCanvas.gameScreen.selectedRow].width + 20;
                drawAnchor = Graphics.TOP | Graphics.LEFT;
            }

            if (kind == 3) {
                drawX = 92;
                drawAnchor = Graphics.TOP | Graphics.LEFT;
            }

            if (kind == 2) {
                // No icon is loaded for type-2 boxes; this dereferences null
                ((Picture) null).drawAnchored(g, drawX, centerY, 3);
            }

            // Draw title caption
            if (caption != null) {
                // The caption always starts at posX + textX and is left-aligned, whatever align
                // is.
                int stateIdx = frameSequences[state][sprite.frameIndex];

                if (!compact) {
                    captionIcon.drawFrame(g, stateIcons[stateIdx],
                        this.posX + 16, posY + (height - captionIcon.getHeight()) / 2 + 1);
                }

                GameCanvas.applyColor(g, stateHighlights[stateIdx]);
                Font.drawString(
                    fontForSlot(stateIdx, true), g, caption,
                    this.posX + this.textX, textDrawY + this.lineOffset,
                    Graphics.TOP | Graphics.LEFT);

                if (align == 1) {
                    // The caption is measured in font 4 even though it is drawn in the font chosen
                    // by fontForSlot.
                    drawX += Font.stringWidth(4, caption) + 4;
                }
            }

            // Draw body text lines
            if (lines != null) {
                int stateIdx = frameSequences[state][sprite.frameIndex];
                GameCanvas.applyColor(g, stateColors[frameSequences[state][sprite.frameIndex]]);

                // The fixed and inverted layouts ignore the computed text Y and place the rows at
                // positions derived from the icon or the selected item.
                if (fixedLayout && GameCanvas.cornerIcons != null) {
                    textDrawY = 61 + GameCanvas.cornerIcons[0].height + 53;
                }

                if (inverted && GameCanvas.gameScreen.selectedItem != null) {
                    textDrawY = 48 + GameCanvas.gameScreen.selectedItem.height + 10;
                }

                int bodyFont = fontForSlot(stateIdx, false);
                if (this.selected) {
                    // A selected box uses the body font of slot 6.
                    bodyFont = fontForSlot(6, false);
                }

                int end = firstLine + visibleLines;

                for (int i = firstLine; i < end && i < lines.length; i++) {
                    if (NameEntry.current != null) {
                        // scrollOffset grows by 3 for each row drawn on each draw call and resets
                        // near twice the text width. For example, text 150 pixels wide resets at
                        // 295. The text enters from the right edge inside the 16-pixel margins.
                        if (scrolling) {
                            // Horizontal scroll for text wider than the box
                            scrollOffset += 3;
                            if (scrollOffset >= (Font.stringWidth(0, lines[0]) << 1) - 8 + 3) {
                                scrollOffset = 0;
                            }
                            g.setClip(16, textDrawY - 1, width - 32, frameHeight);
                            Font.drawString(
                                bodyFont, g, lines[i],
                                BaseCanvas.drawWidth - 16 - scrollOffset,
                                textDrawY + lineOffset,
                                Graphics.TOP | Graphics.LEFT);
                        } else if (!scrolling) {
                            Font.drawString(
                                bodyFont, g, lines[i],
                                drawX, textDrawY + lineOffset,
                                drawAnchor);
                        }
                    } else {
                        Font.drawString(
                            bodyFont, g, lines[i],
                            drawX, textDrawY + lineOffset,
                            drawAnchor);
                    }

                    // Portrait thumbnail inside portrait-type box
                    if (kind == 3) {
                        int portraitTop = posY + (height - frameHeight) / 2;
                        // This reduces to portraitTop + (frameHeight - heightCut - 70)/2, which centres
                        // the 70-pixel-high portrait in the card.
                        int portraitOffset = portraitTop
                            + ((portraitTop + frameHeight - heightCut - portraitTop - 70) / 2);
                        // The portrait frame is 52 by 70 at x 20, the same space that setText
                        // reserves when wrapping kind 3. It is drawn again for each row in the
                        // loop.
                        NameEntry.drawFrame(g, 20, portraitOffset, 52, 70);
                        NameEntry.getSprite(0).draw(g, 20, portraitOffset);
                    }

                    // Each row moves down one font-4 line height plus the spacing worked out in
                    // setText.
                    textDrawY += Font.getLineHeight(4) + this.gap;
                }
            }

            // Restores the full-screen clip after the card and scroll clips.
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    public final int getRowFont() {
        // Body font for slot 5, for callers that draw rows matching these boxes.
        return fontForSlot(5, false);
    }

    private int fontForSlot(int slot, boolean isCaption) {
        int result = 0;

        // Without a text table, fixed fonts are returned; slot 6, or any slot not listed, falls
        // through to 0.
        if (GameCanvas.texts == null) {
            // Fallback when no string table loaded
            switch (slot) {
                case 0: case 1: case 2: case 5:
                    result = 4; break;
                case 3:
                    result = 6; break;
                case 4:
                    result = 5; break;
            }
            return result;
        }

        if (GameData.lozengeStyle == 1) {
            result = 4;
            return result;
        }

        int scheme = 0;
        // Slots 0 to 2 read scheme text 1, and slots 3 to 6 read texts 2 to 5. Any other slot
        // returns 0, and a non-numeric text makes parseInt throw.
        switch (slot) {
            case 0: case 1: case 2:
                scheme = Integer.parseInt(GameCanvas.getText(1));
                result = fontForScheme(scheme, isCaption);
                break;
            case 3:
                scheme = Integer.parseInt(GameCanvas.getText(2));
                result = fontForScheme(scheme, isCaption);
                break;
            case 4:
                scheme = Integer.parseInt(GameCanvas.getText(3));
                result = fontForScheme(scheme, isCaption);
                break;
            case 5:
                scheme = Integer.parseInt(GameCanvas.getText(4));
                result = fontForScheme(scheme, isCaption);
                break;
            case 6:
                scheme = Integer.parseInt(GameCanvas.getText(5));
                result = fontForScheme(scheme, isCaption);
                break;
        }

        return result;
    }

    private static int fontForScheme(int scheme, boolean isCaption) {
        int font;

        // Schemes 3 to 5 give the same font for body and caption, and any unknown scheme falls
        // back to 4.
        if (!isCaption) {
            // Body text
            switch (scheme) {
                case 0:  font = 4;  break;
                case 1:  font = 6;  break;
                case 2:  font = 5;  break;
                case 3: case 4: font = 7; break;
                case 5:  font = 15; break;
                default: font = 4;  break;
            }
        } else {
            // Caption
            switch (scheme) {
                case 0:  font = 8;  break;
                case 1:  font = 10; break;
                case 2:  font = 9;  break;
                case 3: case 4: font = 7; break;
                case 5:  font = 15; break;
                default: font = 4;  break;
            }
        }

        return font;
    }
}
