package draberel;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

// Main gem-drop game engine applet.
// Handles board state, gem falling & matching, chain scoring,
// keyboard/mouse input and game-mode transitions.
public class DrabeRelApplet extends AppletBase {

    // ===== constants =====
    private final int spriteCount = 99;

    // ===== members =====
    public String language;
    private String playerName, authorName; // local player and game author
    private boolean gemHeld, comboPending, musicOn, chaining; // held-gem/combo/music/chain flags
    private GemGame game; // reference to the game wrapper
    private boolean suspended; // suspended mode
    private long lastMsgTime; // time of last score-popup message

    private int pendingPts, chainLen, dropSpeed; // scoring and gem physics
    private int boardX, boardY, gemsLeft, markerOffsetX, markerOffsetY, scoreStep, speedUpInterval, placeTime; // board position and counters
    private int queueX, queueY, level, score, cellSize, dropDelay; // queue position and level state
    /**
     * Values used here: 1 shows the menu, 2 is play, 3 counts down to the next level, 4 is paused,
     * 5 counts down after game over, 6 and 8 wait on the confirm dialog (after game over and
     * between levels).
     */
    private volatile int mode = 1;
    private int modeTimer;
    private DiceRoller dice; // random number generator
    private Sprite pressSprite; // pressed sprite

    // constructor
    public DrabeRelApplet() {
        musicOn = true; placeTime = 0; comboPending = false; chainLen = 0; chaining = false;
        dice = new DiceRoller(); pressSprite = null;
    }

    // apply parameters
    public void initApplet(Applet applet, URL dataBase, String language, int screenWidth) {
        super.setup(dataBase, language, screenWidth);
        this.language = applet.getParameter("language"); // also used for language-specific keys
        if (this.language == null)
            this.language = "";
        if (language == null || language.length()==0)
            if (this.language.length()>0 && applet.getParameter("country") != null && applet.getParameter("country").length()>0)
                super.propertiesPath = "properties/draberel_"+applet.getParameter("language")+"-"+applet.getParameter("country")+".dat";
            else
                super.propertiesPath = "properties/draberel_en-US.dat";
        // The sprite table has fixed slots: 0 background, 1 score, 2 level, 3 column marker, 4
        // chain popup, 5 pause button, 10..75 the 11x6 board, 82..86 the queue, 87..97 panels,
        // banners and buttons.
        super.sprites = new Sprite[spriteCount];
        this.loadProperties(dataBase);
    }

    // set pointer to game owner
    public void setGame(GemGame game) {
        this.game = game;
    }

    // slide the held gem into place horizontally
    private void slideHeldGem() {
        // Only the head of the queue is handled; it moves sideways until it reaches the marker's
        // column.
        FallingGem p = getQueueGem(0);
        if (p.posX != queueX && p.isVisible() && !gemHeld) {
            ImageSprite cursor = (ImageSprite) sprites[3];
            // cursor.posX - markerOffsetX is the board x of the marked column, since handleDrag
            // draws the marker markerOffsetX to the right of it. The gem is held once posX +
            // slide speed + cellSize/2 reaches that x.
            if (p.posX + p.getSlideSpeed() + cellSize / 2 >= cursor.posX - markerOffsetX) {
                p.setPosition(cursor.posX - markerOffsetX, p.posY); // when close enough, hold it
                gemHeld = true;
            }
        }
    }

    // check if any rows or columns are to be emptied
    private void resolveMatches() {
        // code to check for combinations
        FallingGem p = null;
        boolean redraw = false;
        int basePts = 0;
        // First pass: find a resting gem with at least two resting neighbours of the same frame,
        // then fade out its whole group and score it. Gems already fading are skipped, so each
        // group scores once.
        for (int y = 0; y < 11; y++)
            for (int x = 0; x < 6; x++) {
                p = (FallingGem)sprites[cellIndex(y, x)];
                if (p.isVisible() && !p.fadingOut)
                    if (!isUnsupported(p, y, x)) {
                        // p is reused for the neighbours below, so after these checks it no longer
                        // refers to the centre gem; frame keeps the centre's colour.
                        int conns = 0; // number of matching neighbours
                        int frame = p.frame; // gem colour (frame)
                        if (x < 5) { // right
                            p = (FallingGem)sprites[cellIndex(y, x + 1)];
                            if (p.isVisible() && !p.fadingOut && p.frame == frame && !isUnsupported(p, y, x + 1)) {
                                conns++;
                            }
                        }
                        if (x > 0) { // left
                            p = (FallingGem)sprites[cellIndex(y, x - 1)];
                            if (p.isVisible() && !p.fadingOut && p.frame == frame && !isUnsupported(p, y, x - 1)) {
                                conns++;
                            }
                        }
                        if (y < 10) { // below
                            p = (FallingGem)sprites[cellIndex(y + 1, x)];
                            if (p.isVisible() && !p.fadingOut && p.frame == frame && !isUnsupported(p, y + 1, x)) {
                                conns++;
                            }
                        }
                        if (y > 0) { // above
                            p = (FallingGem)sprites[cellIndex(y - 1, x)];
                            if (p.isVisible() && !p.fadingOut && p.frame == frame && !isUnsupported(p, y - 1, x)) {
                                conns++;
                            }
                        }
                        // Two matching neighbours mean three in a line or an L through this cell;
                        // a pair alone never scores.
                        if (conns >= 2) {
                            redraw = true;
                            // increase score as a function of level etc
                            // This local score shadows the field; the running total is this.score.
                            // The base is 10*(6+level), e.g. 70 on level 1.
                            int score = 10 * (6 + level);
                            basePts = score;
                            int count = collectConnected(frame, y, x);
                            int multiplier = 6;
                            if (level > 2)
                                multiplier = 12;
                            // further increase score for each gem beyond three
                            for (int i = 3; i < count; i++)
                                score *= 5;
                            // further increase score for the special gem (frame 8)
                            if (frame == 8)
                                score *= 10;
                            // further increase score if this is a second (or third) round
                            if (!chaining)
                                chainLen++;
                            // Chain factor: rounds 2 and 3 multiply by 6 (12 after level 2),
                            // rounds 4 and 5 by 4, later rounds by 1.5. Example, level 1, three
                            // gems, chainLen 3: 70*6*6 = 2520.
                            for (int i = 1; i < chainLen; i++) {
                                if (i < 3)
                                    score *= multiplier;
                                else if (i < 5)
                                    score *= 4;
                                else
                                    score = (score * 3) / 2;
                            }
                            // Cap of one million points per gem in the group.
                            if (score > 1000000 * count)
                                score = 1000000 * count; // don't get too big
                            // The score exceeds the base only when a size, special-gem or chain
                            // factor applied; then the points add to the popup amount, otherwise
                            // they replace it.
                            if (score > basePts) {
                                playSound(2);
                                pendingPts += score; // set this to be changed gradually
                                showChainScore();
                            } else {
                                playSound(1);
                                pendingPts = score; // score should change immediately
                            }
                            // update score
                            this.score += score;
                        }
                    }
            }
        // Second pass: move unsupported gems down and finish landings. A -1 gem that stops
        // bouncing clears its colour beneath.
        for (int y = 0; y < 11; y++)
            for (int x = 0; x < 6; x++) {
                p = (FallingGem)sprites[cellIndex(y, x)];
                if (p.isVisible() && !p.fadingOut) {
                    if (isUnsupported(p, y, x)) {
                        redraw = true;
                        settleGem(p, y, x);
                    } else if (p.bounces) {
                        p.setBounces(false); // gem has come to rest
                        // if a -1 gem has settled, clear all gems of the colour beneath it
                        if (p.frame == -1)
                            clearLinkedGems(p, y, x);
                    }
                }
                // see if anything is being faded out
                if (p.isVisible() && p.fadingOut) {
                    // Fading gems keep redraw true, so the level cannot end while a clear is still
                    // animating.
                    redraw = true;
                }
            }
        // adjust board on the basis of this
        if (!redraw && chaining)
            chaining = false;
        // The level ends only when no gem moved or faded this frame and no gems are left to drop.
        if (!redraw && gemsLeft == 0) {
            modeTimer = 0; sprites[5].setVisible(false);
            setMusic(false);
            sprites[91].setVisible(true);
            // show confirm exit dialog if necessary
            if (this.game.confirmInterval != 0 && this.game.confirmEnabled) {
                // Every confirmInterval-th level shows the dialog (mode 8) first; other levels go
                // straight to the level-complete count (mode 3).
                if ((this.level % this.game.confirmInterval) == 0) {
                    sprites[93].setVisible(true);
                    ((TimedSwitch)sprites[96]).setOn(true);
                    ((TimedSwitch)sprites[97]).setOn(true);
                    mode = 8;
                } else
                    mode = 3;
            } else
                mode = 3;
        }
    }

    // check if timeout expired whilst dragging gem
    private void checkDragTimeout() {
        // drop if no movement within timeout period
        if (gemHeld && placeTime != 0) {
            // Ticks since the last drop. With dropDelay 70, ticks 51..70 mark the held gem with
            // setHeld(true) and tick 71 drops it.
            int delta = super.ticks - placeTime;
            if (delta > dropDelay)
                dropHeldGem();
            else if (delta > dropDelay - 20)
                getQueueGem(0).setHeld(true);
        }
    }

    // slide the queue downwards
    private void advanceQueue() {
        FallingGem first = getQueueGem(0);
        // The shift runs only once gem 1 has slid up to the top slot and the head gem has been
        // dropped (hidden).
        if (getQueueGem(1).posY == queueY) {
            if (!first.isVisible()) {
                gemsLeft--;
                // Every speedUpInterval gems dropDelay shrinks by one, never below 20; dropSpeed
                // follows by integer division, 4 at dropDelay 70 and 6 at 20.
                if (gemsLeft % speedUpInterval == 0 && dropDelay > 20) {
                    dropDelay--; // update as game progresses
                    dropSpeed = 40 / dropDelay + 4;
                }
                int i;
                // Frames move down one slot and positions snap back, so each slot keeps its
                // sprite; only gemsLeft gems stay visible, so the queue empties as the level runs
                // out.
                for (i = 0; i < 4; i++) {
                    FallingGem d = getQueueGem(i);
                    d.setVisible(gemsLeft > i);
                    d.setFrame(getQueueGem(i + 1).frame);
                    placeInQueue(d, i, 0);
                }
                // add additional gem
                FallingGem d = getQueueGem(4);
                d.setVisible(gemsLeft > 4);
                d.setFrame(randomGemKind());
                placeInQueue(d, 4, 0);
                // update remaining-gem counter
                ((ScoreDisplay)sprites[88]).setValue(gemsLeft);
            }
        }
        // refillQueue starts the next slide, but not while a gem is held.
        if (!gemHeld) {
            refillQueue();
        }
    }

    // count gems of same color linked in a given position
    private int countConnected(int frame, int y, int x) {
        // Counts the group of this frame through (y, x), including the cell itself. Each cell is
        // hidden while visited so the recursion never returns to it, then shown again, so the
        // board is unchanged on return. Empty, fading or different-colour cells count 0.
        FallingGem p = (FallingGem)sprites[cellIndex(y, x)];
        if (p.isVisible() && !p.fadingOut) {
            if (p.frame != frame)
                return 0;
            int result = 1;
            p.setVisible(false);
            if (y > 0)
                result += countConnected(frame, y - 1, x);
            if (x > 0)
                result += countConnected(frame, y, x - 1);
            if (y < 10)
                result += countConnected(frame, y + 1, x);
            if (x < 5)
                result += countConnected(frame, y, x + 1);
            p.setVisible(true);
            return result;
        }
        return 0;
    }

    // show chain score
    private void showChainScore() {
        ScoreDisplay sd = (ScoreDisplay)sprites[4];
        sd.setValue(pendingPts);
        sd.setVisible(true);
        // animate hides the popup 3000 ms after this time.
        lastMsgTime = System.currentTimeMillis();
    }

    // clear all gems of the colour found beneath the given cell
    private void clearLinkedGems(FallingGem p, int y, int x) {
        // first fade out the triggering gem
        if (p != null)
            p.startFadeOut();
        // first get the frame beneath
        if (y + 1 >= 11)
            return;
        // Reached only when a row lies beneath; on the bottom row only the triggering gem fades.
        FallingGem lower = (FallingGem)sprites[cellIndex(y + 1, x)];
        int frame = lower.frame;
        // then find all resting gems of that frame
        int score = 0;
        // While chaining is set, resolveMatches does not raise chainLen, so matches that follow
        // this clear score without the chain factor until the board settles.
        chainLen = 1;
        chaining = true;
        for (y = 0; y < 11; y++)
            for (x = 0; x < 6; x++) {
                p = (FallingGem)sprites[cellIndex(y, x)];
                // Only resting gems are cleared; gems still bouncing keep their colour.
                if (p.isVisible() && !p.bounces && !p.fadingOut && p.frame == frame) {
                    score++; // variable to collate score
                    p.startFadeOut();
                }
            }
        playSound(4);
        // 15 points per gem, scaled by level
        score *= 15 * (6 + level);
        this.score += score;
        pendingPts = score;
    }

    // drop the held gem into place
    private synchronized void dropHeldGem() {
        if (!gemHeld)
            return;
        FallingGem p = getQueueGem(0);
        // Column of the gem's centre: boardX 100, cellSize 20, posX 140 gives (140+10-100)/20 = 2.
        int x = (p.posX + cellSize / 2 - boardX) / cellSize;
        int y = findColumnStop(x);
        p.setHeld(false);
        int transfer = p.frame;
        // -1 means the top cell of the column is taken. An ordinary gem ends the game; a -1 gem
        // instead clears the colour of that top cell.
        if (y == -1) {
            if (transfer != -1) {
                placeSprite(p, -1, x, 0);
                endGame();
            } else {
                clearLinkedGems(null, -1, x);
                p.setVisible(false);
            }
        } else {
            // place first sprite in the queue into an empty sprite slot in the grid
            int i = cellIndex(y, x); // offset within array
            // The queue sprite is not moved into the board; its frame is copied into the board
            // slot of the stop row, which starts at row -1 above the board and falls into place
            // via settleGem.
            p = (FallingGem)sprites[i]; // intermediate sprite
            p.setBounces(true); // up to now, sprite was still
            p.setFrame(transfer);
            placeSprite(p, -1, x, 0);
            p.setVisible(true);
            getQueueGem(0).setVisible(false);
            // One point per placed gem.
            this.score++;
        }
        playSound(0);
        // Restarts the drop timeout in checkDragTimeout.
        placeTime = super.ticks;
        gemHeld = false;
    }

    // make confirm exit and/or play again dialog visible
    public boolean showConfirm() {
        // Returns false when the dialog sprites were not created in loadSprites, so callers fall
        // back to the menu.
        if (sprites[93] != null) {
            sprites[93].setVisible(true);
            ((TimedSwitch)sprites[96]).setOn(true);
            ((TimedSwitch)sprites[97]).setOn(true);
            mode = 6;
            return true;
        }
        return false;
    }

    // collect an array of connected cells which are of the same color
    // return the number of cells collected
    private int collectConnected(int frame, int y, int x) {
        // Like countConnected, but marks visited cells by starting their fade-out and never undoes
        // it, so every counted gem is removed.
        FallingGem p = (FallingGem)sprites[cellIndex(y, x)];
        if (p.isVisible() && !p.fadingOut) {
            if (p.frame != frame) // a different color
                return 0;
            // skip gems that are still falling into place
            int limit = boardY + cellSize * y;
            // A gem still above its row and bouncing is in the air and does not join the group.
            if (p.posY < limit && p.bounces) {
                return 0;
            }
            // A landed but still bouncing gem means the match came from a fresh drop, so the chain
            // resets.
            if (p.bounces) {
                // cancel chain scoring due to a dropped gem
                pendingPts = 0;
                chainLen = 0;
                chaining = false;
            }
            int result = 1;
            // check four sides
            p.startFadeOut();
            if (y > 0)
                result += collectConnected(frame, y - 1, x);
            if (x > 0)
                result += collectConnected(frame, y, x - 1);
            if (y < 10)
                result += collectConnected(frame, y + 1, x);
            if (x < 5)
                result += collectConnected(frame, y, x + 1);
            return result;
        }
        return 0;
    }

    // move a gem towards its row and let it settle
    private void settleGem(FallingGem p, int y, int x) {
        // Gems fall one cell at a time: fall to this row's y, then if the cell below is empty and
        // not fading, copy into that slot and hide this one. This keeps sprite slot and row in
        // step.
        int limit = boardY + cellSize * y;
        if (p.posY < limit) {
            p.fall(dropSpeed, limit); // drop further until sprite on ground
            if (p.posY < limit)
                return; // not yet, so exit
        }
        if (y < 10) {
            FallingGem next = (FallingGem)sprites[cellIndex(y + 1, x)];
            if (!next.isVisible() && !next.fadingOut) {
                next.copyFrom(p);
                p.setVisible(false);
                next.setVisible(true);
                return; // moved this gem one row down
            }
        }
        // Supported, so the gem comes to rest here.
        p.release();
    }

    // terminate the game
    private void endGame() {
        modeTimer = 0; mode = 5; sprites[5].setVisible(false);
        sprites[92].setVisible(true);
        sprites[88].setVisible(false);
        setMusic(false);
        game.menuPanel.deactivate();
        // pass the result to the menu panel
        game.menuPanel.setResult(score, level);
        game.menuPanel.showScoreEntry();
    }

    // search for the column's lower limit (bottom of grid, top of obstruction)
    private int findColumnStop(int x) {
        int i, offset = cellIndex(0, x);
        // Returns the row above the first occupied cell, or -1 if row 0 is taken. A fading gem
        // blocks everywhere except in row 0. Slot offsets step by 6, one row per iteration.
        for (i = 0; i < 11; i++, offset += 6)
            if (sprites[offset].isVisible() && (i > 0 || !((FallingGem)sprites[offset]).fadingOut)) // a fading top gem doesn't block
                return i - 1;
        return 10; // no obstruction at all, natural bottom
    }

    // get a queue gem
    private FallingGem getQueueGem(int y) {
        // Queue slot 0 is the next gem to drop; slots 1..4 follow.
        return (FallingGem)sprites[82 + y];
    }

    // generate random gem kind
    private int randomGemKind() {
        // The special-gem divisor falls with level: 18 on level 1, floor 12 from level 13.
        int rnd = (38 - level) / 2; // the higher the level, the more likely the special gem
        if (rnd < 12)
            rnd = 12;
        if (dice.roll(rnd) == 0)
            return 8; // special gem
        // 100 on level 1, floor 40 from level 7.
        rnd = 110 - (level * 10);
        if (rnd < 40)
            rnd = 40; // the higher the level, the more likely a -1 gem
        if (dice.roll(rnd) == 0)
            return -1;
        // Two more colours from level 3 onward.
        rnd = ((level > 2) ? 8 : 6);
        int kind = dice.roll(rnd);
        // Keeps ordinary gems off the special frame if roll returns 8.
        if (kind == 8) // frame 8 is reserved for the special gem
            ++kind;
        return kind;
    }

    // index for the array
    private int cellIndex(int y, int x) {
        // Board slots 10..75, row by row, six per row: (y 2, x 3) is 25, (10, 5) is 75.
        return 10 + y * 6 + x;
    }

    // handle mouse click
    private boolean handleClick(Event event) {
        if (mode == 1) {
            if (sprites[94].contains(event.x, event.y)) {
                // start new game sequence if start button pressed
                sprites[90].setVisible(false);
                ((TimedSwitch)sprites[94]).setOn(false);
                if (sprites[95] != null)
                    ((TimedSwitch)sprites[95]).setOn(false);
                // A new game always starts at level 1 with zero score.
                this.score = 0; level = 1; scoreStep = 0; placeTime = 0;
                refreshScore();
                startLevel();
                game.menuPanel.clear();
                game.menuPanel.activate();
            } else if (sprites[95] != null && sprites[95].contains(event.x, event.y)) {
                // high scores
                setWaitCursor();
                game.showHighScores();
                setDefaultCursor();
            }
        } else if (mode == 2) {
            // Clicks inside the queue-and-board area (one cell of margin) drop the held gem at the
            // click column; with no gem held they speed up the head gem.
            if (sprites[5].contains(event.x, event.y)) {
                togglePause();
            } else if (event.x > queueX - cellSize && event.x < boardX + 8 * cellSize &&
                       event.y > queueY - cellSize && event.y < boardY + 11 * cellSize) {
                // hit a gem sprite
                if (gemHeld) {
                    this.handleDrag(event);
                    dropHeldGem();
                } else {
                    boostDrop();
                }
            }
        } else if (mode == 4) {
            // resume from the pause button
            if (sprites[5]!=null && sprites[5].contains(event.x, event.y))
                togglePause();
        } else if (mode == 6) {
            // check exit buttons
            game.menuPanel.deactivate();
            // Button 97 closes the dialog; mode 6 then returns to the menu, mode 8 goes on to the
            // level-complete count. Button 96 posts an action event carrying playerName.
            if (sprites[97] != null && sprites[97].contains(event.x, event.y)) {
                // cancel game over dialog
                sprites[92].setVisible(false);
                ((TimedSwitch)sprites[97]).setOn(false);
                ((TimedSwitch)sprites[96]).setOn(false);
                sprites[93].setVisible(false);
                resetToMenu();
                game.menuPanel.activate();
            } else if (sprites[96] != null && sprites[96].contains(event.x, event.y)) {
                setWaitCursor();
                postEvent(new Event(this, Event.ACTION_EVENT, this.playerName));
                setDefaultCursor();
            }
        } else if (mode == 8) {
            // check exit buttons
            game.menuPanel.deactivate();
            if (sprites[97] != null && sprites[97].contains(event.x, event.y)) {
                // cancel dialog
                sprites[92].setVisible(false);
                ((TimedSwitch)sprites[97]).setOn(false);
                ((TimedSwitch)sprites[96]).setOn(false);
                sprites[93].setVisible(false);
                // continue to the level-complete sequence
                mode = 3;
                game.menuPanel.activate();
            } else if (sprites[96] != null && sprites[96].contains(event.x, event.y)) {
                setWaitCursor();
                postEvent(new Event(this, Event.ACTION_EVENT, this.playerName));
                setDefaultCursor();
            }
        }
        return true;
    }

    // track the mouse: move the marker and highlight buttons
    private synchronized boolean handleDrag(Event event) {
        boolean overButton = false;
        if (mode == 2) {
            // move marker with mouse
            ImageSprite marker = (ImageSprite)sprites[3];
            // The marker snaps to a column 0..5: boardX 100, cellSize 20, x 147 gives column 2,
            // drawn at 140.
            int targetX = (event.x - boardX) / cellSize;
            if (targetX < 0)
                targetX = 0;
            if (targetX > 5)
                targetX = 5;
            targetX = boardX + targetX * cellSize;
            // move held sprite with cursor
            if (gemHeld) {
                FallingGem p = getQueueGem(0);
                p.setPosition(targetX, p.posY);
            }
            marker.setPosition(targetX + markerOffsetX, marker.posY);
        } else if (mode == 6) {
            overButton = false;
            // In dialog modes click() reports whether the pointer is over an active switch; 97 is
            // tested only when 96 missed.
            if (((TimedSwitch)sprites[96]).isActive()) {
                overButton = ((TimedSwitch)sprites[96]).click(event.x, event.y);
            }
            if (((TimedSwitch)sprites[97]).isActive() && !overButton) {
                overButton = ((TimedSwitch)sprites[97]).click(event.x, event.y);
            }
            if (overButton)
                setHandCursor();
            else
                setDefaultCursor();
        } else if (mode != 8) {
            // check moves on start and high score buttons
            for (int i = 94; i <= 97; i++) {
                TimedSwitch button = (TimedSwitch)sprites[i];
                if (button != null && button.isActive()) {
                    if (button.contains(event.x, event.y)) {
                        button.setState(2);
                        overButton = true;
                    } else
                        button.setState(1);
                }
            }
        } else if (mode == 8) {
            overButton = false;
            if (((TimedSwitch)sprites[96]).isActive()) {
                overButton = ((TimedSwitch)sprites[96]).click(event.x, event.y);
            }
            if (((TimedSwitch)sprites[97]).isActive() && !overButton) {
                // check move on exit button
                overButton = ((TimedSwitch)sprites[97]).click(event.x, event.y);
            }
            if (overButton)
                setHandCursor();
            else
                setDefaultCursor();
        }
        // check move on pause button
        AnimatedSprite pauseButton = (AnimatedSprite)sprites[5];
        // Hovering the pause button overrides the cursor choice above.
        if (pauseButton.isVisible() && pauseButton.contains(event.x, event.y))
            overButton = true;
        if (overButton) {
            setHandCursor();
        } else
            setDefaultCursor();
        return true;
    }

    // hint that this is ready
    public boolean isReady() {
        return true;
    }

    // return to display mode from game over
    private void resetToMenu() {
        modeTimer = 0; mode = 1;
        sprites[92].setVisible(false);
        sprites[90].setVisible(true);
        ((TimedSwitch)sprites[94]).setOn(true);
        if (sprites[95] != null)
            ((TimedSwitch)sprites[95]).setOn(true);
        setMusic(false);
    }

    // true if the sprite has yet to reach its row or the cell below it is empty
    private boolean isUnsupported(AnimatedSprite p, int y, int x) {
        // A null p means the board sprite at (y, x).
        if (p == null)
            p = (AnimatedSprite)sprites[cellIndex(y, x)];
        int limit = boardY + cellSize * y;
        // Stuck means still above its row's y, or over an empty cell that is not fading; a fading
        // gem below supports it until it vanishes.
        if (p.posY < limit) // not on bottom
            return true;
        if (y < 10) {
           FallingGem next = (FallingGem)sprites[cellIndex(y + 1, x)]; // gem not visible below
           if (!next.isVisible() && !next.fadingOut)
               return true;
        }
        return false;
    }

    // handle keypress
    public boolean keyDown(Event event, int key) {
        if (!super.running)
            return false;
        // In Swedish ("sv") l, and in Dutch ("nl") g, also toggle sound. These are checked first
        // and return only on a match, so other keys fall through.
        boolean swedish = this.language.equalsIgnoreCase("sv");
        boolean dutch = this.language.equalsIgnoreCase("nl");
        if (swedish) {
            switch (key) {
            case 76:
            case 108: // l
                setSound(!super.soundOn); // toggle sound
                // Music restarts only during play and only when both music and sound are on.
                if (musicOn && super.soundOn && mode == 2)
                    setMusic(true);
                return true;
            }
        } else if (dutch) {
            switch (key) {
            case 71:
            case 103: // g
                setSound(!super.soundOn); // toggle sound
                if (musicOn && super.soundOn && mode == 2)
                    setMusic(true);
                return true;
            }
        }
        switch (key) {
            case 77:
            case 109: // m
                musicOn = !musicOn;
                setMusic(musicOn && mode == 2);
                return true;
            case 115: // s
            case 83:
                setSound(!super.soundOn); // toggle sound
                if (musicOn && super.soundOn && mode == 2)
                    setMusic(true);
                return true;
        }
        switch (mode) {
            case 2:
                switch (key) {
                    case 112: // p
                    case 80:
                        togglePause();
                        return true;
                }
                break;
            // While paused, any key not handled above resumes.
            case 4:
                // any key resumes from pause
                togglePause();
                return true;
        }
        return false;
    }

    // slide the queue up into place once the head gem has left
    private synchronized void refillQueue() {
        if (gemsLeft == 0)
            return;
        FallingGem p = getQueueGem(0);
        // A new slide starts only once the head gem is back at queueX. Slide speed 10 is its
        // normal value; boostDrop raises it to 50.
        if (p.posX == queueX) {
            p.setSlideSpeed(10);
            for (int i = 1; i <= 4; i++) {
                FallingGem b = getQueueGem(i);
                // Each gem slides up one slot; advanceQueue shifts the frames back once gem 1
                // reaches the top.
                placeInQueue(b, i - 1, 6);
            }
        }
    }

    // handle mouse move or drag
    public boolean mouseMove(Event event, int x, int y) {
        if (!super.running)
            return false;
        handleDrag(event); // move sprite
        return true;
    }

    // add or remove music sample
    private void setMusic(boolean play) {
        if (play)
            playLoop(3);
        else
            stopLoop(3);
    }

    // progress sprite animation
    public synchronized void animate() {
        // add to score in gradual steps
        ScoreDisplay sd = (ScoreDisplay)sprites[1];
        // The displayed score climbs toward this.score with a growing step, halved whenever it
        // would overshoot. From step 1 the steps are 1, 2, 3, 4, 5, 7, ...
        int currentScore = sd.value;
        if (this.score>currentScore) {
            while (currentScore+scoreStep > this.score)
                scoreStep = scoreStep / 2;
            if (scoreStep == 0)
                scoreStep = 1;
            currentScore += scoreStep;
            scoreStep += 1 + scoreStep / 5;
            sd.setValue(currentScore);
        } else
            scoreStep = 1; // reset for next time
        if (sprites[4].isVisible()) {
            long now = System.currentTimeMillis();
            if (now - lastMsgTime > 3000)
                sprites[4].setVisible(false);
        }
        if (mode == 2) {
            slideHeldGem();
            advanceQueue();
            resolveMatches();
            checkDragTimeout();
        } else if (mode == 4) {
            // Keeps ticks - placeTime from growing while paused, as long as ticks advances once
            // per frame.
            if (placeTime != 0)
                placeTime++;
            slideHeldGem();
        } else if (mode == 3) {
            modeTimer++;
            // One level bonus, at frame 50: 1000 per level.
            if (modeTimer == 50) {
                // add level bonus
                this.score += level * 1000;
            }
            if (modeTimer >= 120) {
                nextLevel();
            }
        } else if (mode == 5) {
            modeTimer++;
            if (modeTimer >= 100) {
                // After 100 frames show the dialog; without one, return to the menu as resetToMenu
                // does.
                if (!this.showConfirm()) {
                    modeTimer = 0; mode = 1;
                    sprites[92].setVisible(false);
                    sprites[90].setVisible(true);
                    ((TimedSwitch)sprites[94]).setOn(true);
                    if (sprites[95] != null)
                        ((TimedSwitch)sprites[95]).setOn(true);
                    setMusic(false);
                }
            }
        }
        // check if sprites have finished sliding
        if (super.waitingForSlide) {
            // Wait until no AnimatedSprite is moving, then wake threads waiting for the slide.
            // notifyAll needs this object's monitor, which the synchronized method holds.
            boolean stillMoving = false;
            for (int i = 0; i < sprites.length; i++)
                if (sprites[i] != null)
                    if (sprites[i] instanceof AnimatedSprite) {
                        AnimatedSprite ans = (AnimatedSprite)sprites[i];
                        if (ans.moving)
                            stillMoving = true;
                    }
            if (!stillMoving && super.waitingForSlide) {
                super.waitingForSlide = false;
                notifyAll();
            }
        }
        super.animate();
    }

    // if last level was completed, move to next
    private void nextLevel() {
        this.level++;
        startLevel();
    }

    // handle event from the queue
    public boolean processPendingEvent() {
        if (super.pendingEvent != null) {
            Event event = super.pendingEvent;
            if (event.id == Event.MOUSE_DOWN) {
                setWaitCursor();
                handleClick(event);
                setDefaultCursor();
                pressSprite = null;
            } else if (event.id != Event.MOUSE_MOVE && event.id != Event.MOUSE_DRAG) {
                if (event.id == Event.ACTION_EVENT && event.arg instanceof String) {
                    String name = (String)event.arg;
                    game.menuPanel.sendScore(name, score, level);
                }
            } else {
                handleDrag(event);
            }
        }
        return true;
    }

    // set player and author names
    public void setNames(String player, String author) {
        this.playerName = player; this.authorName = author;
    }

    // turn suspended mode on/off
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    // load in any additional components
    public void loadSprites(Image img[], Object params[]) {
        super.objectParams = params;
        // img and intParams are read in one fixed order, with i and j as the next entries, so
        // adding or moving a sprite shifts every later value.
        Rectangle r = bounds();
        initBuffer(r.width, r.height);
        int i = 0;
        int j = 0;
        // code for board
        cellSize = super.intParams[j++];
        // create sprites
        ImageSprite bg = new ImageSprite(); // from the background
        i++;
        bg.setImage(img[i - 1]);
        sprites[0] = bg;
        // initialize items
        ScoreDisplay display = new ScoreDisplay(false, false);
        display.setImage(img[i++]);
        display.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        display.setAlign(super.intParams[j++]);
        display.setValue(0);
        display.setVisible(true);
        sprites[1] = display;
        // duplicate() copies the previous display; the settings after it apply to the copy now
        // stored in the slot.
        display = (ScoreDisplay)display.duplicate();
        sprites[2] = display;
        display.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        display.setAlign(super.intParams[j++]);
        display.setValue(1);
        display.setVisible(true);
        display = (ScoreDisplay)display.duplicate();
        sprites[4] = display;
        display.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        display.setAlign(super.intParams[j++]);
        display.setVisible(false);
        display = (ScoreDisplay)display.duplicate();
        sprites[88] = display;
        display.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        display.setAlign(super.intParams[j++]);
        display.setVisible(false);
        // coordinates of queue and board
        queueX = super.intParams[j++];
        queueY = super.intParams[j++];
        boardX = super.intParams[j++];
        boardY = super.intParams[j++];
        // now create cell images for level board
        AnimatedSprite gem = new FallingGem(img[i++], 1, 19);
        // loop through cells initializing gem for each
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 6; x++) {
                int k = cellIndex(y, x);
                sprites[k] = gem.duplicate();
                ((FallingGem)sprites[k]).setFrame(randomGemKind()); // change color
                placeSprite(((FallingGem)sprites[k]), y, x, 0);
            }
        }
        // then next gems for queue
        for (int k = 82; k <= 86; k++) {
            sprites[k] = gem.duplicate();
            ((FallingGem)sprites[k]).setFrame(randomGemKind());
            placeInQueue(((FallingGem)sprites[k]), k - 82, 1);
        }
        // marker for level grid
        markerOffsetX = super.intParams[j++];
        markerOffsetY = super.intParams[j++];
        ImageSprite cursor = new ImageSprite();
        cursor.setImage(img[i++]);
        cursor.setVisible(false); // until the level starts
        cursor.setPosition(boardX + markerOffsetX, queueY + markerOffsetY);
        sprites[3] = cursor;
        // background for panel
        ImageSprite panel = new ImageSprite();
        panel.setImage(img[i++]);
        panel.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        sprites[87] = panel;
        // the big banner for the menu
        ImageSprite big = new ImageSprite();
        big.setImage(img[i++]);
        big.setPosition(super.intParams[j], super.intParams[j + 1]);
        j+=2;
        sprites[90] = big;
        // level complete overlay
        ImageSprite cover = new ImageSprite();
        cover.setImage(img[i++]);
        cover.setPosition(super.intParams[j], super.intParams[j + 1]);
        cover.setVisible(false);
        j+=2;
        sprites[91] = cover;
        // and the big banner for the game over
        ImageSprite gameover = new ImageSprite();
        gameover.setImage(img[i++]);
        gameover.setPosition(super.intParams[j], super.intParams[j + 1]);
        gameover.setVisible(false);
        j+=2;
        sprites[92] = gameover;
        // game paused overlay
        ImageSprite paused = new ImageSprite();
        paused.setImage(img[i++]);
        paused.setPosition(super.intParams[j], super.intParams[j + 1]);
        paused.setVisible(false);
        j+=2;
        sprites[89] = paused;
        // pause button
        AnimatedSprite pauseButton = new AnimatedSprite(img[i++], 1, 2, null);
        pauseButton.setState(0);
        pauseButton.setPosition(super.intParams[j], super.intParams[j + 1]);
        pauseButton.setVisible(false);
        sprites[5] = pauseButton;
        j+=2;
        TimedSwitch option = new TimedSwitch(img[i++], super.intParams[j], super.intParams[j + 1], super.intParams[j + 2], super.intParams[j + 3], super.intParams[j + 4]);
        sprites[94] = option;
        option.setPosition(super.intParams[j + 5], super.intParams[j + 6]);
        option.setOn(true);
        j+=7;
        // The high-score button, with its image and seven ints, exists only when scoreMaster is
        // non-empty; otherwise slot 95 stays null, and the null checks elsewhere cover that.
        if (scoreMaster.length>0) {
            option = new TimedSwitch(img[i++], super.intParams[j], super.intParams[j + 1], super.intParams[j + 2], super.intParams[j + 3], super.intParams[j + 4]);
            sprites[95] = option;
            option.setPosition(super.intParams[j + 5], super.intParams[j + 6]);
            option.setOn(true);
            j+=7;
        }
        // The dialog needs three images and 16 ints (2 for the panel, 7 per switch). Without them
        // slots 93, 96 and 97 stay null, and the counters skip the same amounts.
        if (img.length >= i + 3 && super.intParams.length >= j + 16) {
            // confirm exit and/or play again
            ImageSprite exit = new ImageSprite();
            exit.setImage(img[i++]);
            exit.setPosition(super.intParams[j], super.intParams[j + 1]);
            exit.setVisible(false);
            j+=2;
            sprites[93] = exit;
            option = new TimedSwitch(img[i++], super.intParams[j], super.intParams[j + 1], super.intParams[j + 2], super.intParams[j + 3], super.intParams[j + 4]);
            option.setOn(false);
            sprites[96] = option;
            option.setPosition(super.intParams[j + 5], super.intParams[j + 6]);
            j+=7;
            option = new TimedSwitch(img[i++], super.intParams[j], super.intParams[j + 1], super.intParams[j + 2], super.intParams[j + 3], super.intParams[j + 4]);
            option.setOn(false);
            sprites[97] = option;
            option.setPosition(super.intParams[j + 5], super.intParams[j + 6]);
            j+=7;
        } else {
            i+=3;
            j+=16;
        }
        mode = 1;
        super.loadSprites(img, params);
    }

    // code for giving a gem a starting position
    private void placeSprite(AnimatedSprite p, int y, int x, int anim) {
        // anim 0 sets the position at once; other values slide.
        if (anim == 0)
            p.setPosition(boardX + x * cellSize, boardY + y * cellSize);
        else
            p.slideTo(boardX + x * cellSize, boardY + y * cellSize, anim);
    }

    // add sprite to the queue
    private void placeInQueue(AnimatedSprite p, int y, int anim) {
        if (anim == 0)
            p.setPosition(queueX, queueY + y * cellSize);
        else
            p.slideTo(queueX, queueY + y * cellSize, anim);
    }

    // force the queue to move down
    private synchronized void boostDrop() {
        if (gemsLeft == 0)
            return;
        FallingGem force = getQueueGem(0);
        // Only a gem already moving (slide speed above 0) can be boosted.
        if (force.getSlideSpeed() > 0)
            force.setSlideSpeed(50); // high value if mouse button pushed
    }

    // initialize this level
    private void startLevel() {
        sprites[3].setVisible(true);
        // Hide the whole board (slots 10..75) before refilling.
        for (int d = 10; d <= 75; d++)
            sprites[d].setVisible(false);
        sprites[91].setVisible(false);
        for (int i = 0; i <= 4; i++) {
            FallingGem queue = getQueueGem(i);
            queue.setVisible(true);
            placeInQueue(queue, i, 0);
            queue.setFrame(randomGemKind());
        }
        // dropHeight[x] is the number of pre-filled gems in column x counted from the bottom.
        // height limits the rows scanned, so larger values have no effect.
        int height = 6;
        int dropHeight[] = new int[6];
        for (int i = 0; i < 6; i++)
            dropHeight[i] = 0;
        // level-specific features
        switch (level) {
            case 1:
                dropSpeed = 4; dropDelay = 70; speedUpInterval = 5;
                gemsLeft = 100;
                height = 6;
                dropHeight[0] = 6; dropHeight[5] = 6;
                break;
            case 2:
                dropSpeed = 5; dropDelay = 60; gemsLeft = 200;
                speedUpInterval = 10; height = 5;
                dropHeight[0] = 5; dropHeight[5] = 5;
                for (int j = 1; j < 5; j++)
                    dropHeight[j] = 2;
                break;
            case 3:
                dropSpeed = 6; dropDelay = 55; gemsLeft = 220;
                speedUpInterval = 12; height = 3;
                for (int j = 0; j < 6; j++)
                    dropHeight[j] = 3;
                break;
            case 4:
                dropSpeed = 6; dropDelay = 50; gemsLeft = 220;
                speedUpInterval = 13; height = 8;
                for (int j = 0; j < 6; j++)
                    dropHeight[j] = 4;
                dropHeight[2] = 8; dropHeight[3] = 8;
                break;
            case 5:
                dropSpeed = 6; dropDelay = 47; gemsLeft = 220;
                speedUpInterval = 13; height = 6;
                dropHeight[2] = 6; dropHeight[3] = 6; dropHeight[1] = 3; dropHeight[4] = 3; dropHeight[0] = 1; dropHeight[5] = 1;
                break;
            case 6:
                dropSpeed = 6; dropDelay = 45; gemsLeft = 250;
                speedUpInterval = 12; height = 8;
                dropHeight[2] = 2; dropHeight[3] = 2; dropHeight[1] = 5; dropHeight[4] = 5; dropHeight[0] = 8; dropHeight[5] = 8;
                break;
            case 7:
                dropSpeed = 7; dropDelay = 42; gemsLeft = 250;
                speedUpInterval = 11; height = 4;
                for (int j = 0; j < 6; j++)
                    dropHeight[j] = 4;
                break;
            case 8:
                dropSpeed = 7; dropDelay = 40; gemsLeft = 250;
                speedUpInterval = 11; height = 6;
                for (int j = 0; j < 6; j++)
                    dropHeight[j] = 6;
                break;
            default:
                dropSpeed = 8; dropDelay = 37;
                // Level 9 gives 260 gems and speedUpInterval 13.
                gemsLeft = 250 + 5 * (level - 7);
                speedUpInterval = gemsLeft / 20;
                height = 6;
                for (int j = 0; j < 6; j++)
                    dropHeight[j] = dice.roll(6);
                break;
        }
        for (int y = 11 - height; y < 11; y++)
            for (int x = 0; x < 6; x++)
                if (dropHeight[x] >= 11 - y) {
                    FallingGem gem = (FallingGem)sprites[cellIndex(y, x)];
                    gem.setVisible(true);
                    placeSprite(gem, y, x, 0);
                    int frame;
                    // Rerolls -1 gems and any frame that would make a group of three. Cells below
                    // and to the right are still hidden, so only gems above and to the left count.
                    do { // pick frames that do not form a group of three
                        frame = randomGemKind();
                        gem.setFrame(frame);
                    } while (frame == -1 || countConnected(frame, y, x) >= 3);
                }
        // set variables
        chainLen = 0; chaining = false; pendingPts = 0; placeTime = 0; comboPending = false; gemHeld = false;
        mode = 2; sprites[5].setVisible(true);
        ((ScoreDisplay)sprites[88]).setValue(gemsLeft); sprites[88].setVisible(true);
        ((ScoreDisplay)sprites[2]).setValue(level);
        refillQueue();
        requestFocus(); // begin listening for keys
        setMusic(musicOn);
    }

    // toggle the pause in progress
    private void togglePause() {
        // Pausing stops music and disables the menu panel; resuming restores both and the button
        // frame.
        if (mode == 2) {
            mode = 4; setMusic(false);
            sprites[89].setVisible(true); ((AnimatedSprite)sprites[5]).setState(1);
            game.menuPanel.deactivate();
        } else if (mode == 4) {
            mode = 2; sprites[89].setVisible(false);
            setMusic(musicOn); ((AnimatedSprite)sprites[5]).setState(0);
            game.menuPanel.activate();
        }
    }

    // update the displayed score
    private void refreshScore() {
        ((ScoreDisplay)sprites[1]).setValue(this.score);
    }

}
