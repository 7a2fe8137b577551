/**
 * Runs the front-end screens picked by game.screen: sound prompt (0), logo (1), press-any-key (2),
 * main menu (3), settings (4), high scores (5), instructions (6) and about (7). start fills items
 * and title for the current screen. Each resume call advances tick and animates or repeats keys.
 * paint sends drawing to one painter per screen, and onPress sends keys to one handler per screen,
 * which move between screens through game.setMode. The painters and handlers share selected,
 * items, the menu scroll offsets and needsRedraw, so a key handler's changes show up on the next
 * paint.
 */
public final class MenuScreen implements GameAction {

    private GameScreen game;
    /**
     * Counts resume calls. The logo screen leaves after 40, the press-any screen wraps it to 0..9,
     * and the painters use it for wobble, arrow bob and soft-key slide-in.
     */
    private short tick = 0;

    /**
     * Lines shown on the current screen. Labels for the menu and settings, names for high scores,
     * wrapped text lines for instructions and about.
     */
    private String[] items;
    private String title;
    /**
     * Index of the highlighted item on the menu and settings screens. On screens 5 to 7 it is the
     * first visible line or entry instead.
     */
    private int selected;
    // -9999 means no key is held
    private int pendingKey;
    /**
     * Set to 5 by every onPress and counted down by resume. When it hits zero the held key is
     * pressed again, which sets it back to 5.
     */
    private int keyTimer;

    /**
     * Y of the first menu item. Starting at 176 puts item 0 inside the 166..188 band that
     * paintMenu draws.
     */
    private int scrollOffset = 176;
    /**
     * Set by handleMenuKey to 176 - selected * 13, so the selected item always ends at y 176. For
     * example, selected 2 gives 150, and item 2 then sits at 150 + 26.
     */
    private int targetOffset = scrollOffset;
    /**
     * On text screens this forces paintText to clear and redraw the body. On the menu, false means
     * a scroll step is under way, and resume snaps to the target only once it is true again.
     */
    private boolean needsRedraw = true;
    private byte blinkTimer;

    /**
     * Scratch coordinates shared by the painters. Each painter sets them before use.
     */
    private int textY = 0;
    private int textX = 0;

    public MenuScreen(GameScreen gameScreen) {
        game = gameScreen;
    }

    /**
     * Clears the overlay and resets tick and needsRedraw, then builds the item list and title for
     * the current screen.
     */
    public final void start() {
        game.overlay.clear();
        game.overlay.fillRegion(3, 464, 100, 255, 255, 0);
        game.overlay.fillRegion(3, 465, 100, 100, 100, 100);

        GameScreen.maxPriority = -1;
        needsRedraw = true;
        tick = 0;

switch (game.screen) {
    case 2:
        GameScreen.requestSound((byte) 0, false, GameScreen.menuPriority);
        return;

    case 3:
        // Mode 3 adds "Resume Game" as the first entry. handleMenuKey matches these exact strings,
        // so renaming one breaks its action.
        if (game.mode == 3) {
            items = new String[] {
                "Resume Game",
                "New Game",
                "Load Game",
                "High Score",
                "Settings",
                "Instructions",
                "About"
            };
        } else {
            items = new String[] {
                "New Game",
                "Load Game",
                "High Score",
                "Settings",
                "Instructions",
                "About"
            };
        }
        return;
    case 4:
        // Each label ends in " On" or " Off" from the live Music settings. handleSettingsKey later
        // compares these suffixes with Music to decide what to apply.
        items = new String[2];

        items[0] = "Sound";
        if (Music.isSoundOn()) {
            items[0] = new StringBuffer().append(items[0]).append(" On").toString();
        } else {
            items[0] = new StringBuffer().append(items[0]).append(" Off").toString();
        }

        items[1] = "Vibration";
        if (Music.isVibrationOn()) {
            items[1] = new StringBuffer().append(items[1]).append(" On").toString();
        } else {
            items[1] = new StringBuffer().append(items[1]).append(" Off").toString();
        }

        title = "Settings";
        return;

    case 5:
        // Shares game.names directly. paintHighScore reads game.scores with the same indexes.
        items = game.names;
        title = "High Score";
        return;

    case 6:
        // The wrapped lines become items, and handleScrollKey and paintLines scroll them one line
        // at a time.
        items = GameScreen.fontLarge.wrapText((
            "Complete the seven missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\n" +
            "The intelligencer, Nik will provide warfare information.\n\n" +
            "There are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n" +
            "1/7: Turn the turret in anti-clockwise manner\n\n" +
            "3/9: Turn the turret in clockwise manner\n\n" +
            "2/Up: Move Up\n\n" +
            "4/Left: Move Left\n\n" +
            "6/Right: Move Right\n\n" +
            "8/Down: Move Down\n\n" +
            "5/Fire: Bullet Firepower\n\n" +
            "0: Grenades Firepower\n\n" +
            "Left Soft Key: Back to Title\n\n" +
            "Right Soft Key: Paused"
        ).toCharArray(), GameScreen.boxWidth);

        title = "Instructions";
        return;

    case 7:
        StringBuffer sb;
        (sb = new StringBuffer()).append("Ironleaf Studio\nBattlefields of Tanks\n");
        // getVersionText may return an empty string, which leaves only the newline.
        sb.append(getVersionText()).append("\n");

        sb.append("\nProgram by Ironleaf Studio.\n");
        sb.append("(c) Ironleaf Studio 2006.\n");
        sb.append("All Rights Reserved.\n");
        sb.append("http://corp.ironleaf.example");

        items = GameScreen.fontLarge.wrapText(sb.toString().toCharArray(), GameScreen.boxWidth);

        title = "About";
        return;

    }

    }

    public final void stop() {
        Music.stop();
    }

    /**
     * Screens 0 and 1 do nothing. Every other screen asks for sound 0 at menu priority.
     */
    public final void pause() {
        switch (game.screen) {
            case 0:
            case 1:
                return;
            default:
                GameScreen.requestSound((byte) 0, false, GameScreen.menuPriority);
                return;
        }
    }

    /**
     * Adds one to tick on every call, then does per-screen work.
     */
    public final void resume() {
        tick++;
        switch (game.screen) {
            case 1:
                // The logo stays until the 41st call, then the press-any-key screen follows.
                if (tick > 40) {
                    game.setMode((byte) 2);
                }
                break;
            case 2:
                // Keeps tick in 0..9. paintPressAny shows its text for ticks 0 to 6, so the prompt
                // blinks on 7 of every 10 calls.
                tick %= 10;
                break;
            case 3:
                int diff;
                // Moves the menu 4 px per call toward targetOffset. Example, going from 176 to
                // 163: diffs of -13, -9 and -5 step the offset to 172, 168 and 164. Diff -1 still
                // steps to 160, because needsRedraw is false, and sets needsRedraw. Next call,
                // diff 3 is within 3, so it snaps to 163.
                if ((GameScreen.absValue(diff = targetOffset - scrollOffset) <= 3) && needsRedraw) {
                    scrollOffset = targetOffset;
                    return;
                }
                if (diff > 0) {
                    scrollOffset += 4;
                } else if (diff < 0) {
                    scrollOffset -= 4;
                }
                if (GameScreen.absValue(diff) < 4) {
                    needsRedraw = true;
                }
                break;
            case 5:
            case 6:
            case 7:
                // repeat a held key every five ticks
                if (pendingKey != -9999 && keyTimer > 0 && --keyTimer == 0) {
                    onPress(pendingKey);
                }
                break;
        }
    }

    public final void paint(Graphics gr) {
        switch (game.screen) {
            case 0:
                paintEnableSound(gr);
                break;
            case 1:
                paintLogo(gr);
                break;
            case 2:
                paintPressAny(gr);
                break;
            case 3:
                paintMenu(gr);
                break;
            case 4:
                paintSettings(gr);
                break;
            case 5:
                paintHighScore(gr);
                break;
            case 6:
            case 7:
                paintText(gr);
                break;
        }
    }

    /**
     * Because - binds tighter than >>, the text y is (208 - height) >> 1. A 16 px font gives 96.
     */
    private void paintEnableSound(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);

        GameScreen.fontLarge.drawAligned(graphics, 88, 208 - GameScreen.fontLarge.height >> 1, "Enable Sound?", (byte) 1);

        paintSoftKeys(graphics, "Yes", "No");
    }

    private void paintLogo(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);

        // Centres sprite 0 on the 176x208 screen. Each coordinate is (screen size - image size) >>
        // 1.
        textX = 176 - graphics.imageWidth(0) >> 1;
        textY = 208 - graphics.imageHeight(0) >> 1;

        // the logo wobbles line by line during the first ten ticks
        if (tick < 10) {
            // The angle steps 36 per tick (0..324), and the amplitude uses half of it. Each row i
            // is shifted sideways by an extra phase of i * 360 / sprite height, so the rows form a
            // wave that moves with tick.
            int angle = tick * 360 / 10;
            int radius = 5 * MissionScene.sinDegrees(angle >> 1) >> 10;

            for (int i = 0; i < GameScreen.spriteHeights[0]; i++) {
                graphics.drawRegion(0, textX + (radius * MissionScene.sinDegrees(i * 360 / GameScreen.spriteHeights[0] + angle) >> 10), textY + i,
                        GameScreen.spriteWidths[0], 1, 0, -i);
            }
        } else {
            graphics.drawSprite(0, textX, textY);
        }
    }

    private void paintPressAny(Graphics graphics) {
        graphics.drawSprite(2, 0, 0);

        if (tick <= 6) {
            GameScreen.fontLarge.drawAligned(graphics, 88, 156, "Press Any Key", (byte) 1);
        }
    }

    /**
     * Draws the menu background, a strip of sprite 5, the visible items, arrows and soft keys.
     */
    private void paintMenu(Graphics graphics) {
        graphics.drawSprite(2, 0, 0);

        textX = 0;
        // Runs 176 / tile width + 1 times, so the last tile covers any leftover width.
        for (int i = 0; i <= 176 / GameScreen.spriteWidths[5]; i++) {
            graphics.drawSprite(5, textX, 175);
            textX += GameScreen.spriteWidths[5];
        }

        // Items are 13 px apart from scrollOffset. Only those whose y falls in 166..188 are drawn.
        textY = scrollOffset;
        for (int i = 0; i < items.length; i++) {
            if (textY >= 166 && textY <= 188) {
                GameScreen.fontMedium.drawAligned(graphics, 88, textY, items[i], (byte) 1);
            }

            textY += 13;
        }

        // Redraws the background above y 175 and from 179 + spriteHeights[1] down, covering item
        // text that spills outside the strip.
        graphics.drawRegion(2, 0, 0, 176, 175, 0, 0);
        graphics.drawRegion(2, 0, 179 + GameScreen.spriteHeights[1], 176, 208, 0, -(179 + GameScreen.spriteHeights[1]));

        // Gives 0,0,1,1,2,2,3,3 over each 8 ticks, so the arrows bob by up to 3 px.
        int bob = (tick & 6) >> 1;
        graphics.resetClip();

        // The up arrow appears unless the first item is selected. The down arrow, drawn with the
        // extra argument 2, appears unless the last is.
        if (selected != 0) {
            graphics.drawSprite(4, 84, 168 - bob);
        }

        if (selected != items.length - 1) {
            graphics.drawSprite(4, 84, 190 + bob, 2);
        }

        paintSoftKeys(graphics, "Select", "Exit");

        if (blinkTimer == 0 && tick % 10 == 0) {
            blinkTimer = 90;
        }
    }

    private void paintSettings(Graphics graphics) {
        graphics.resetClip();
        graphics.setColor(2896396);
        graphics.fillRect(0, 0, 176, 208);

        MissionScene.drawMissionHeader(graphics, GameScreen.fontMedium, title, (byte) 2, (byte) 2, tick);

        textY = 101 - GameScreen.spriteHeights[3];

        // Exactly two rows, matching the two labels built in start. The selected row uses sprite
        // 432 and fontSmall, the others 431 and fontMedium.
        for (int i = 0; i < 2; i++) {
            graphics.resetClip();
            Font font;

            if (i == selected) {
                graphics.drawSprite(432, GameScreen.gridX3, textY + 2);
                font = GameScreen.fontSmall;
            } else {
                graphics.drawSprite(431, GameScreen.gridX3, textY + 2);
                font = GameScreen.fontMedium;
            }

            font.drawString(graphics, GameScreen.gridX4, textY, items[i]);
            textY += GameScreen.spriteHeights[3] + 6;
        }
    }

    private void paintHighScore(Graphics graphics) {
        graphics.setColor(2896396);
        graphics.fillRect(0, 0, 176, 208);

        short[] scoreValues = game.scores;
        // Each entry is two text lines, 2 * spriteHeights[1] + 10 tall, and one stripe has the
        // same height. Starting the fill on the parity of selected keeps the stripes on the same
        // entries as the list scrolls.
        boolean stripe = (selected & 1) != 0;

        graphics.resetClip();
        graphics.setColor(2107402);
        int y = GameScreen.boxY - 3;
        while (true) {
            if (y >= 208 - GameScreen.spriteHeights[445]) {
                break;
            }
            if (stripe) {
                graphics.fillRect(0, y, 176, GameScreen.spriteHeights[1] * 2 + 10);
            }
            stripe = !stripe;
            y += GameScreen.spriteHeights[1] * 2 + 10;
        }

        MissionScene.drawMissionHeader(graphics, GameScreen.fontMedium, "High Score", (byte) 0, (byte) 1, tick);

        textY = GameScreen.boxY;

        // Each entry takes two lines, so only boxStep / 2 entries fit. The loop stops early at the
        // end of the list.
        for (int i = selected; i < GameScreen.minValue(selected + (GameScreen.boxStep >> 1), items.length); i++) {
            GameScreen.fontLarge.drawString(graphics, GameScreen.boxX, textY, new StringBuffer().append("MISSION ").append(i + 1).append(".").toString());
            textY += 5 + GameScreen.spriteHeights[1];

            GameScreen.fontLarge.drawString(graphics, GameScreen.boxX + 15, textY, items[i]);
            // Alignment 2 sets the score against x 161.
            GameScreen.fontLarge.drawAligned(graphics, 161, textY, new StringBuffer().append("").append(scoreValues[i]).toString(), (byte) 2);
            textY += 5 + GameScreen.spriteHeights[1];
        }

        // Entry counts are doubled so the scrollbar works in lines, like paintText's.
        MissionScene.drawScrollbar(graphics, selected << 1, (byte) GameScreen.boxStep, items.length << 1);
    }

    private void paintText(Graphics gr) {
        gr.setColor(2896396);

        // The body is redrawn only when needsRedraw is set, by start or a scroll key. The header
        // and scrollbar are redrawn on every call.
        if (needsRedraw) {
            gr.fillRect(0, 0, 176, 208);
            paintLines(gr, GameScreen.boxX, GameScreen.boxY, GameScreen.boxStep);
            needsRedraw = false;
        }

        MissionScene.drawMissionHeader(gr, GameScreen.fontMedium, game.screen == 6 ? "Instructions" : "About", (byte) 0, (byte) 1, tick);
        MissionScene.drawScrollbar(gr, selected, (byte) GameScreen.boxStep, items.length);
    }

    /**
     * Draws up to count lines from selected, spaced spriteHeights[1] + 5 apart, and stops at the
     * last item.
     */
    private void paintLines(Graphics graphics, int x, int startY, int count) {
        int y = startY;
        for (int i = selected; i < selected + count && i < items.length; i++) {
            GameScreen.fontLarge.drawString(graphics, x, y, items[i]);
            y += GameScreen.spriteHeights[1] + 5;
        }
    }

    private void paintSoftKeys(Graphics graphics, String left, String right) {
        // The labels slide in as tick grows. At tick 0 the left one starts at x -15 and the right
        // one ends at 191. Both stop at 2 px from their edges once tick reaches 17.
        textX = tick - 15;
        textY = 208 - GameScreen.spriteHeights[1] - 1;

        // A null label is skipped.
        if (left != null) {
            GameScreen.fontLarge.drawString(graphics, GameScreen.minValue(2, textX), textY, left);
        }
        if (right != null) {
            GameScreen.fontLarge.drawAligned(graphics, 176 - GameScreen.minValue(2, textX), textY, right, (byte) 2);
        }
    }
    public final void onRelease(int key) {
        // Stops resume from repeating the last key.
        pendingKey = -9999;
    }
    public final void onPress(int key) {
        // Recorded on every screen. Only screens 5 to 7 act on it in resume.
        pendingKey = key;
        keyTimer = 5;

        switch (game.screen) {
            case 0:
                handleSoundKey(key);
                return;
            case 1:
                return;
            case 2:
                // Any key leaves the press-any-key screen for the main menu.
                game.setMode((byte) 3);
                return;
            case 3:
                handleMenuKey(key);
                break;
            case 4:
                handleSettingsKey(key);
                return;
            case 5:
            case 6:
            case 7:
                handleScrollKey(key);
                break;
        }
    }

    /**
     * Key -7 turns sound off and -6 turns it on, and both go on to the logo screen. All other keys
     * are ignored.
     */
    private void handleSoundKey(int key) {
        boolean sound;
        switch (key) {
            case -7:
                sound = false;
                break;
            case -6:
                sound = true;
                break;
            default:
                return;
        }
        Music.setSound(sound);
        game.setMode((byte) 1);
    }

    /**
     * Key -7 exits. Keys -6, -5 and 53 run the selected label. Keys -2/56 and -1/50 move the
     * selection down and up.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                game.exitGame();
                break;
            case -6:
            case -5:
            case 53:
                String label;
                if ((label = items[selected]).equals("Resume Game")) {
                    // The value given to game.mode (2 resume, 0 new, 1 load) tells the next screen
                    // which start to make.
                    game.mode = 2;
                    Music.stop();
                    game.setMode((byte) 8);
                    break;
                } else if (label.equals("New Game")) {
                    game.mode = 0;
                    game.setMode((byte) 8);
                    break;
                } else if (label.equals("Load Game")) {
                    game.mode = 1;
                    game.setMode((byte) 9);
                    break;
                } else if (label.equals("High Score")) {
                    game.setMode((byte) 5);
                    break;
                } else if (label.equals("Settings")) {
                    game.setMode((byte) 4);
                    break;
                } else if (label.equals("Instructions")) {
                    game.setMode((byte) 6);
                    break;
                } else if (label.equals("About")) {
                    game.setMode((byte) 7);
                }
                break;
            case -2:
            case 56:
                if (selected < items.length - 1) {
                    selected++;
                    // Marks a scroll step under way, so resume does not snap until it passes the
                    // target.
                    needsRedraw = false;
                }
                break;
            case -1:
            case 50:
                if (selected > 0) {
                    selected--;
                    needsRedraw = false;
                }
                break;
        }
        // Recomputed after every key, including ones that do nothing. For example, selected 3
        // gives 137.
        targetOffset = 176 - selected * 13;
    }

    /**
     * Confirm keys only rewrite the labels, apart from stopping music or vibrating once as a
     * preview. Key -7 commits them: it compares each label's suffix with the live Music state,
     * changes only what differs, then goes back to the menu.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -7:
                boolean soundOn;
                if (!(soundOn = Music.isSoundOn()) && items[0].endsWith(" On")) {
                    Music.setSound(true);
                } else if (soundOn && items[0].endsWith(" Off")) {
                    Music.setSound(false);
                }

                boolean vibOn;
                if (!(vibOn = Music.isVibrationOn()) && items[1].endsWith(" On")) {
                    Music.setVibration(true);
                } else if (vibOn && items[1].endsWith(" Off")) {
                    Music.setVibration(false);
                }
                switch (game.screen) {
                    case 4:
                        // soundOn still holds the state from before the commit, so menu sound is
                        // requested only when sound has just been switched on.
                        if (!soundOn && items[0].endsWith(" On")) {
                            GameScreen.requestSound((byte) 0, false, GameScreen.menuPriority);
                        }
                        game.setMode((byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                if (selected < items.length - 1) {
                    selected++;
                }
                break;
            case -1:
            case 50:
                if (selected > 0) {
                    selected--;
                }
                break;
            case -6:
            case -5:
            case 53:
                // Flips the selected label between its On and Off text.
                if (selected == 0) {
                    if (items[0].endsWith(" Off")) {
                        items[0] = "Sound On";
                    } else {
                        items[0] = "Sound Off";
                        Music.stop();
                    }
                } else if (selected == 1) {
                    if (items[1].endsWith(" Off")) {
                        items[1] = "Vibration On";
                        Music.vibrate();
                    } else {
                        items[1] = "Vibration Off";
                    }
                }
                break;
        }
    }

    private void handleScrollKey(int key) {
        switch (key) {
            case -7:
                game.setMode((byte) 3);
                break;
            case -2:
            case 56:
                needsRedraw = true;
                // Stops once the last page is in view. The page holds boxStep lines, or boxStep /
                // 2 two-line entries on the high-score screen. For example, 30 text lines with
                // boxStep 10 stop selected at 20.
                if (selected < items.length - (game.screen == 5 ? GameScreen.boxStep >> 1 : GameScreen.boxStep)) {
                    selected++;
                }
                break;
            case -1:
            case 50:
                needsRedraw = true;
                if (selected > 0) {
                    selected--;
                }
                break;
        }
    }

    /**
     * Reads the MIDlet-Version application property. It returns "V." plus the value only when the
     * value is not blank and has '.' as its second character: "1.0" gives "V.1.0", but "10.2"
     * gives "".
     */
    private String getVersionText() {
        String version;
        if (!((version = game.getAppProperty("MIDlet-Version")) == null || version.trim().equals("")) &&
                version.length() >= 2 && version.charAt(1) == '.') {
            return new StringBuffer().append("V.").append(version).toString();
        }
        return "";
    }
}
