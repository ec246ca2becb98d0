/*
 * Draws and hit-tests the installer's screens for a GameInstaller. onDraw picks what to paint from
 * installer.state, and drawFrame adds the backdrop, the text panel and the button row. updateMenu
 * tests touches against the same button positions and returns a reply code. Sprites come from
 * loadStage, which updateSplash drives one stage per frame, or are loaded lazily by drawFrame.
 * Several values are shared across calls: updateMenu sets the pressed flags that drawFrame reads
 * to choose a button frame, onDraw records the promo line area that updateMenu tests, and the
 * static screen size from onSizeChanged sizes both the drawing and the touch boxes.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import java.util.Vector;

public class InstallerView extends View {
    /**
     * Created by loadLogo and drawn centred on the white splash screen; it stays null until the
     * first updateSplash call.
     */
    private ASprite_A5 logoSprite;

    /**
     * Holds the frames this view draws: 0 is the backdrop, 1, 2, 3 and 5 make up the progress bar,
     * 4 is drawn when showLogo is true, 7 is the text panel, and 8 and 9 are a button in its
     * normal and pressed look.
     */
    private ASprite_A5 menuSprite;

    /**
     * Font for the status text, button labels and promo title and footer; it is created by
     * loadStage(1) or on the first drawFrame.
     */
    private ASprite_A5 fontSprite;

    /**
     * Font used only for the promo link line. Only loadStage(1) creates it, so that stage must
     * have run before a promo is drawn.
     */
    private ASprite_A5 blueFontSprite;

    /**
     * Static, so all instances share the last size reported to onSizeChanged, and it is 0 until
     * the first layout. Drawing positions and updateMenu hit boxes are both computed from these.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Source of state, subState, statusMessage, errorCode and the download counters; release sets
     * it to null.
     */
    public GameInstaller installer;

    private Paint paint;

    /**
     * Pressed flags for the first, second and third button of the current row. updateMenu sets
     * them, and drawFrame draws frame 9 instead of 8 for any button whose flag is set.
     */
    public boolean leftPressed = false;

    public boolean centerPressed = false;

    public boolean rightPressed = false;

    /**
     * Out-array reused by getFrameRect in drawProgress; only entries 2 and 3 are read, as width
     * and height.
     */
    int[] spriteBounds = new int[4];

    /**
     * Widest progress bar drawn so far, in pixels. It starts at 0 and is only ever raised, by
     * drawProgress.
     */
    int maxProgress;

    /**
     * repaint() posts empty messages here instead of drawing directly.
     */
    final Handler handler = new RepaintHandler(this);

    /**
     * Both are set only while state 6 draws its promo text, and both are 0 before that: the top
     * and the height of the blue line, which updateMenu uses as the promo tap area.
     */
    int promoTop;

    int promoHeight;

    /**
     * Entries are appended by addLogLine and dropped by reset.
     */
    Vector logLines = new Vector();

    String fileName = "";

    /**
     * Last position handed to setTouchPosition.
     */
    int touchX;

    int touchY;

    /**
     * The installer doubles as the view's Context. The one paint is shared by every sprite and
     * text draw in this view.
     */
    public InstallerView(GameInstaller gameInstaller) {
        super(gameInstaller);
        this.installer = gameInstaller;
        setFocusable(true);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(5.0f);
        this.paint.setTypeface(Typeface.SERIF);
        this.maxProgress = 0;
    }

    /**
     * Draws the bar at x = screenWidth/4, 35 px above the bottom. Frame 1 goes behind, then the
     * fill frame 3 and the edge frame 5 inside a clip, then frame 2 on top, each covering the
     * last. The filled width is (percent + 1) / max of frame 3's width, so max must be nonzero.
     * Example: a frame width of 200, max 10 and percent 2 give (3 * 200) / 10 = 60 px.
     */
    private void drawProgress(Canvas canvas, int percent, int max) {
        this.menuSprite.paintFrame(canvas, 1, screenWidth >> 2, screenHeight - 35, 0, 0, 0, this.paint);
        this.menuSprite.getFrameRect(this.spriteBounds, 3, screenWidth >> 2, screenHeight - 35, 0, 0, 0);
        int frameWidth = this.spriteBounds[2];
        int frameHeight = this.spriteBounds[3];
        int progressWidth = ((percent + 1) * frameWidth) / max;
        // The bar never shrinks once drawn wider
        if (progressWidth > this.maxProgress) {
            this.maxProgress = progressWidth;
        } else {
            progressWidth = this.maxProgress;
        }
        // Frame 3 is shifted left by the unfilled width so that its right part falls inside the
        // clip; with the numbers above, x = (W/4 - 2) - 140. The clamp stops it moving right of
        // its start once progressWidth exceeds the frame width, which happens when percent + 1
        // passes max.
        int x = ((screenWidth >> 2) - 2) - (frameWidth - progressWidth);
        if (x > (screenWidth >> 2) - 2) {
            x = (screenWidth >> 2) - 2;
        }
        // The clip starts at the bar's left edge and is progressWidth wide, so only the filled
        // part of frame 3 shows. resetClip stays false while both clipped frames draw and is set
        // back before the unclipped frame 2.
        ASprite_A5.setClip(screenWidth >> 2, screenHeight - 35, progressWidth, frameHeight);
        ASprite_A5.resetClip = false;
        this.menuSprite.paintFrame(canvas, 3, x, screenHeight - 35, 0, 0, 0, this.paint);
        // Frame 5 sits at the filled end and moves right as the bar grows.
        this.menuSprite.paintFrame(canvas, 5, ((screenWidth >> 2) - 2) + progressWidth, screenHeight - 35, 0, 0, 0, this.paint);
        ASprite_A5.resetClip = true;
        this.menuSprite.paintFrame(canvas, 2, ((screenWidth >> 2) - 2) + 1, screenHeight - 35, 0, 0, 0, this.paint);
    }

    /**
     * Paints the shared backdrop for the panel screens and, when asked, the button row for the
     * current state. The null checks load the menu and font sprites if loadStage has not done so
     * yet, which lets onDraw use fontSprite right after this call. On the download screen
     * showClaim is not consulted, because that state always gets its own panels.
     */
    private void drawFrame(Canvas canvas, boolean showLogo, boolean showClaim, boolean showButtons) {
        int yes;
        int no;
        if (this.menuSprite == null) {
            this.menuSprite = new ASprite_A5(this);
            this.menuSprite.load(R.raw.interface_menu);
        }
        if (this.fontSprite == null) {
            this.fontSprite = new ASprite_A5(this);
            this.fontSprite.load(R.raw.font_menu);
        }
        this.menuSprite.paintFrame(canvas, 0, 0, 0, 0, 0, 0, this.paint);
        if (showLogo) {
            this.menuSprite.paintFrame(canvas, 4, screenWidth / 5, screenHeight / 5, 0, 0, 0, this.paint);
        }
        if (this.installer.state == GameInstaller.STATE_DOWNLOADING) {
            // A second panel is drawn high up for the promo title only when promoParts is set and
            // its first entry is non-empty. The lower panel at H/2 + 90 backs the status text,
            // which onDraw draws 100 px below its usual place.
            if (!(GameInstaller.promoParts == null || GameInstaller.promoParts[0].equals(""))) {
                this.menuSprite.paintFrame(canvas, 7, screenWidth >> 1, 110, 0, 0, 0, this.paint);
            }
            this.menuSprite.paintFrame(canvas, 7, screenWidth >> 1, (screenHeight >> 1) + 90, 0, 0, 0, this.paint);
        } else if (showClaim) {
            this.menuSprite.paintFrame(canvas, 7, screenWidth >> 1, screenHeight >> 1, 0, 0, 0, this.paint);
        }
        if (showButtons) {
            // These x positions must match the boxes in updateMenu. A single button sits at 2W/3 -
            // w/2 - 40, where w is frame 8's width: W 800 and w 100 give 532 - 50 - 40 = 442.
            // Every button is centred 65 px below mid-screen.
            if (this.installer.state == GameInstaller.STATE_LAUNCH || this.installer.state == GameInstaller.STATE_NOT_SUPPORTED) {
                this.menuSprite.paintFrame(canvas, this.leftPressed ? 9 : 8, ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(R.string.OK), this.installer), ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 3, this.paint);
            } else if (this.installer.state == GameInstaller.STATE_SEARCH_WIFI) {
                this.menuSprite.paintFrame(canvas, this.centerPressed ? 9 : 8, ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(R.string.CANCEL), this.installer), ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
            } else if (this.installer.state == GameInstaller.STATE_NO_WIFI) {
                this.menuSprite.paintFrame(canvas, this.leftPressed ? 9 : 8, (screenWidth / 3) - (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(R.string.WIFI), this.installer), (screenWidth / 3) - (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                this.menuSprite.paintFrame(canvas, this.centerPressed ? 9 : 8, ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(R.string.S_3G), this.installer), ((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40, (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                this.menuSprite.paintFrame(canvas, this.rightPressed ? 9 : 8, ((screenWidth / 3) * 3) - (this.menuSprite.getFrameWidth(8) >> 1) - 90, (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(R.string.CANCEL), this.installer), ((screenWidth / 3) * 3) - (this.menuSprite.getFrameWidth(8) >> 1) - 90, (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
            } else {
                // Download errors offer a retry, state 15 a continue, everything else a yes/no choice
                if ((this.installer.state == GameInstaller.STATE_RETRY || this.installer.state == GameInstaller.STATE_NO_STORAGE) && this.installer.errorCode == GameInstaller.STATUS_NO_STORAGE) {
                    yes = R.string.RETRY;
                    no = R.string.CANCEL;
                } else if (this.installer.state == GameInstaller.STATE_CONFIRM_3G) {
                    yes = R.string.CONTINUE;
                    no = R.string.CANCEL;
                } else {
                    yes = R.string.YES;
                    no = R.string.NO;
                }
                // Two buttons mirror each other at W/2 - 30 - w/2 and W/2 + 30 + w/2: W 800 and w
                // 100 give 320 and 480.
                this.menuSprite.paintFrame(canvas, this.leftPressed ? 9 : 8, ((screenWidth >> 1) - 30) - (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(yes), this.installer), ((screenWidth >> 1) - 30) - (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                this.menuSprite.paintFrame(canvas, this.centerPressed ? 9 : 8, ((screenWidth >> 1) + 30) + (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 0, 0, 0, this.paint);
                this.fontSprite.drawString(canvas, GLResLoader.getString(this.installer.resolveStringId(no), this.installer), ((screenWidth >> 1) + 30) + (this.menuSprite.getFrameWidth(8) >> 1), (screenHeight >> 1) + 65, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
            }
        }
    }

    /**
     * Reports a release anywhere on the screen; unlike updateMenu, it does not call cleanTouch.
     */
    public boolean isScreenTapped() {
        if (GameInstaller.isTouchOver(0, 0, screenWidth, screenHeight)) {
            if (GameInstaller.isTouchReleased()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Neither onDraw nor updateMenu may run after this, since both use installer, paint and the
     * sprites without null checks. releaseSprite skips sprites that were never loaded.
     */
    public void release() {
        this.installer = null;
        this.paint = null;
        releaseSprite(this.logoSprite);
        releaseSprite(this.menuSprite);
        releaseSprite(this.fontSprite);
        releaseSprite(this.blueFontSprite);
    }

    public void releaseSprite(ASprite_A5 sprite) {
        if (sprite != null) {
            sprite.unload();
        }
    }

    public void setTouchPosition(int touchXPosition, int touchYPosition) {
        this.touchY = touchYPosition;
        this.touchX = touchXPosition;
    }

    /**
     * Does one loading step per splash frame: 0 loads the menu sprite, 1 both fonts, and 2 the two
     * short sounds and the big sound. Stage 100 ends the sequence by returning true. Any other
     * stage loads nothing and returns false, so frames 3 to 99 only wait.
     */
    public boolean loadStage(int stage) {
        switch (stage) {
            case 0:
                this.menuSprite = new ASprite_A5(this);
                this.menuSprite.load(R.raw.interface_menu);
                break;
            case 1:
                this.fontSprite = new ASprite_A5(this);
                this.fontSprite.load(R.raw.font_menu);
                this.blueFontSprite = new ASprite_A5(this);
                this.blueFontSprite.load(R.raw.font_menu_blue);
                break;
            case 2:
                GLMediaPlayer.init(3, 1);
                // loadingSounds is raised only around the three loads and cleared once they
                // return.
                GLMediaPlayer.loadingSounds = true;
                GLMediaPlayer.loadSound(1, 0, this.installer);
                GLMediaPlayer.loadSound(2, 0, this.installer);
                GLMediaPlayer.loadSoundBig(0, this.installer);
                GLMediaPlayer.loadingSounds = false;
                break;
            case 100:
                return true;
            default:
                break;
        }
        return false;
    }

    public void addLogLine(String entry) {
        this.logLines.add(entry);
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    /**
     * Each state draws on its own and returns; states not listed leave the canvas untouched. Panel
     * states wrap statusMessage to three quarters of the width, for example 600 px at W 800, so
     * statusMessage must be non-null. They place it at mid-screen plus 30 px, less half the panel
     * height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int stepTextId;
        switch (this.installer.state) {
            case GameInstaller.STATE_NONE:
            case GameInstaller.STATE_WAIT_WIFI:
                drawFrame(canvas, false, true, false);
                this.fontSprite.wrapText(this.installer.statusMessage, this.installer.statusMessage.length(), screenWidth - (screenWidth >> 2));
                this.fontSprite.drawWrappedText(canvas, this.installer.statusMessage, screenWidth >> 1, ((screenHeight >> 1) + 30) - (this.menuSprite.getFrameHeight(7) >> 1), 0, -1, 1, 0, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                return;
            case GameInstaller.STATE_NO_WIFI:
            case GameInstaller.STATE_ASK_DOWNLOAD:
            case GameInstaller.STATE_RETRY:
            case GameInstaller.STATE_CONFIRM_EXIT:
            case GameInstaller.STATE_NO_STORAGE:
            case GameInstaller.STATE_NO_DATA_NET:
            case GameInstaller.STATE_CONFIRM_3G:
            case GameInstaller.STATE_NO_WIFI_DETECTED:
            case GameInstaller.STATE_SEARCH_WIFI:
                // These states also get the button row, whose layout drawFrame chooses by state.
                drawFrame(canvas, false, true, true);
                this.fontSprite.wrapText(this.installer.statusMessage, this.installer.statusMessage.length(), screenWidth - (screenWidth >> 2));
                this.fontSprite.drawWrappedText(canvas, this.installer.statusMessage, screenWidth >> 1, ((screenHeight >> 1) + 30) - (this.menuSprite.getFrameHeight(7) >> 1), 0, -1, 1, 0, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                return;
            case GameInstaller.STATE_SPLASH:
                // The logo appears only once loadLogo has created it.
                canvas.drawColor(Color.WHITE);
                if (this.logoSprite != null) {
                    this.logoSprite.paintFrame(canvas, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0, this.paint);
                    return;
                }
                return;
            case GameInstaller.STATE_SET_LOCALE:
            case GameInstaller.STATE_FINISH:
            case GameInstaller.STATE_CHECK_FILES:
                // Plain black while the locale is set, files are checked or the installer
                // finishes.
                canvas.drawColor(Color.BLACK);
                return;
            case GameInstaller.STATE_DOWNLOADING:
                drawFrame(canvas, false, true, false);
                // When promoParts is set, it must hold at least three entries: index 0 is the
                // title, 1 the link drawn in blue and 2 the footer. All three wrap 100 px wider
                // than the status text.
                if (GameInstaller.promoParts != null && !GameInstaller.promoParts[0].equals("")) {
                    String title = GameInstaller.promoParts[0];
                    String footer = GameInstaller.promoParts[2];
                    String link = GameInstaller.promoParts[1];
                    this.fontSprite.wrapText(title, title.length(), (screenWidth - (screenWidth >> 2)) + 100);
                    this.fontSprite.drawWrappedText(canvas, title, screenWidth >> 1, 40, 0, -1, 1, 0, this.paint);
                    ASprite_A5.SetSubString(-1, -1);
                    // lastTextHeight still holds the title's wrapped height here, so the link
                    // starts 10 px below the title, which itself starts at y 40. Recording
                    // promoTop and promoHeight gives updateMenu its tap area, and each must be
                    // read before the next drawWrappedText replaces lastTextHeight.
                    this.promoTop = ASprite_A5.lastTextHeight + 40 + 10;
                    this.blueFontSprite.wrapText(link, link.length(), (screenWidth - (screenWidth >> 2)) + 100);
                    this.blueFontSprite.drawWrappedText(canvas, link, screenWidth >> 1, this.promoTop, 0, -1, 1, 0, this.paint);
                    this.promoHeight = ASprite_A5.lastTextHeight;
                    int footerY = this.promoHeight + this.promoTop + 10;
                    this.fontSprite.wrapText(footer, footer.length(), (screenWidth - (screenWidth >> 2)) + 100);
                    this.fontSprite.drawWrappedText(canvas, footer, screenWidth >> 1, footerY, 0, -1, 1, 0, this.paint);
                }
                this.fontSprite.wrapText(this.installer.statusMessage, this.installer.statusMessage.length(), screenWidth - (screenWidth >> 2));
                this.fontSprite.drawWrappedText(canvas, this.installer.statusMessage, screenWidth >> 1, (((screenHeight >> 1) + 30) - (this.menuSprite.getFrameHeight(7) >> 1)) + 100, 0, -1, 1, 0, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                // Substates 0 and 1 share the initializing text and 2 shows the download text; any
                // other value passes string id 0 to getString.
                if (this.installer.subState == 0) {
                    stepTextId = this.installer.resolveStringId(R.string.DOWNLOADING_INITIALIZING);
                } else if (this.installer.subState == 1) {
                    stepTextId = this.installer.resolveStringId(R.string.DOWNLOADING_INITIALIZING);
                } else {
                    stepTextId = this.installer.subState == 2 ? this.installer.resolveStringId(R.string.DOWNLOADING_DOWNLOAD_FILES) : 0;
                }
                this.fontSprite.drawString(canvas, GLResLoader.getString(stepTextId, this.installer), (screenWidth >> 1), (screenHeight >> 1) + 100, 3, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                // The bar appears only in substate 2. Passing downloadIndex - 1 makes it fill
                // downloadIndex / len of its width.
                if (this.installer.subState != 2) {
                    return;
                }
                drawProgress(canvas, this.installer.downloadIndex - 1, this.installer.len);
                return;
            case GameInstaller.STATE_DOWNLOAD_SUCCESS:
                drawFrame(canvas, false, true, false);
                this.fontSprite.wrapText(this.installer.statusMessage, this.installer.statusMessage.length(), screenWidth - (screenWidth >> 2));
                this.fontSprite.drawWrappedText(canvas, this.installer.statusMessage, screenWidth >> 1, ((screenHeight >> 1) + 30) - (this.menuSprite.getFrameHeight(7) >> 1), 0, -1, 1, 0, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                return;
            case GameInstaller.STATE_NOT_SUPPORTED:
                drawFrame(canvas, false, true, true);
                this.fontSprite.wrapText(this.installer.statusMessage, this.installer.statusMessage.length(), screenWidth - (screenWidth >> 2));
                this.fontSprite.drawWrappedText(canvas, this.installer.statusMessage, screenWidth >> 1, ((screenHeight >> 1) + 30) - (this.menuSprite.getFrameHeight(7) >> 1), 0, -1, 1, 0, this.paint);
                ASprite_A5.SetSubString(-1, -1);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept in the static fields so that drawing and touch boxes follow the current size.
        screenWidth = w;
        screenHeight = h;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Regaining focus clears busy and restarts big sound 0 on a loop at full volume, except
        // during locale setup, file checks and the splash. Losing focus stops every sound and sets
        // busy.
        if (hasWindowFocus) {
            this.installer.busy = false;
            if (!(this.installer.state == GameInstaller.STATE_SET_LOCALE || this.installer.state == GameInstaller.STATE_CHECK_FILES || this.installer.state == GameInstaller.STATE_SPLASH)) {
                GLMediaPlayer.playSoundBig(0, 1.0f);
                GLMediaPlayer.setLoopBig(0, true);
            }
            return;
        }
        GLMediaPlayer.stopAllSounds();
        this.installer.busy = true;
    }

    public void repaint() {
        // Only posts an empty message to handler; no drawing happens inside this call.
        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * One splash frame: shows the logo and loads one stage. True once loadStage(100) is reached.
     */
    public boolean updateSplash(int frame) {
        // The logo is loaded on the first call only, so the splash screen shows it from the next
        // draw on.
        if (this.logoSprite == null) {
            loadLogo();
        }
        return loadStage(frame);
    }

    /**
     * Clears the log lines, the file name and the pressed buttons; maxProgress stays.
     */
    public void reset() {
        this.logLines.clear();
        this.fileName = "";
        this.leftPressed = false;
        this.centerPressed = false;
        this.rightPressed = false;
    }

    /**
     * Called as each file starts; the bar itself reads the installer's downloadIndex and len.
     */
    public void setProgress(int current, int total) {
        repaint();
    }

    /**
     * updateSplash calls this only while logoSprite is null.
     */
    public void loadLogo() {
        this.logoSprite = new ASprite_A5(this);
        this.logoSprite.load(R.raw.solsatra_logo);
    }

    /**
     * Returns REPLY_OK for a yes, OK or promo tap, REPLY_BACK for no, ACTION_CANCEL for
     * cancel and REPLY_NONE otherwise. A touch over a button without a release only sets its
     * pressed flag, and only the first box containing the touch is checked for a release.
     */
    public int updateMenu() {
        // Hit boxes are the size of frame 8 and centred on the point where drawFrame draws each
        // button: the x terms below already subtract w/2, and the box takes off another w/2.
        // Example with W 800, H 480, w 100 and h 60: the yes box spans x 270 to 370 and y 275 to
        // 335.
        int menuW = this.menuSprite.getFrameWidth(8);
        int menuH = this.menuSprite.getFrameHeight(8);
        // The promo area is tested before any button and, like the yes button, answers
        // REPLY_OK.
        if (this.installer.state == GameInstaller.STATE_DOWNLOADING && !GameInstaller.promoLink.equals("")) {
            if (GameInstaller.isTouchOver(0, this.promoTop, screenWidth, this.promoHeight)) {
                if (GameInstaller.isTouchReleased()) {
                    // Throughout, sound 2 marks affirmative replies and sound 1 marks no and
                    // cancel, and cleanTouch runs before each reply is returned.
                    GLMediaPlayer.playSound(2, 0, 1.0f);
                    GameInstaller.cleanTouch();
                    return GameInstaller.REPLY_OK;
                }
            }
        }
        // Single OK button. It sets leftPressed, the flag drawFrame reads for these states, and a
        // touch off it clears the left and center flags.
        if (this.installer.state == GameInstaller.STATE_LAUNCH || this.installer.state == GameInstaller.STATE_NOT_SUPPORTED) {
            if (GameInstaller.isTouchOver(((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40 - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                this.leftPressed = true;
                if (GameInstaller.isTouchReleased()) {
                    GLMediaPlayer.playSound(2, 0, 1.0f);
                    GameInstaller.cleanTouch();
                    return GameInstaller.REPLY_OK;
                }
            } else {
                this.leftPressed = false;
                this.centerPressed = false;
            }
        } else if (this.installer.state == GameInstaller.STATE_SEARCH_WIFI) {
            if (GameInstaller.isTouchOver(((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40 - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                this.centerPressed = true;
                if (GameInstaller.isTouchReleased()) {
                    GLMediaPlayer.playSound(1, 0, 1.0f);
                    GameInstaller.cleanTouch();
                    return GameInstaller.ACTION_CANCEL;
                }
            } else {
                this.leftPressed = false;
                this.centerPressed = false;
                this.rightPressed = false;
            }
        } else if (this.installer.state == GameInstaller.STATE_NO_WIFI) {
            if (GameInstaller.isTouchOver((screenWidth / 3) - (this.menuSprite.getFrameWidth(8) >> 1) - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                this.leftPressed = true;
                if (GameInstaller.isTouchReleased()) {
                    GLMediaPlayer.playSound(2, 0, 1.0f);
                    GameInstaller.cleanTouch();
                    GLDebug.debugMessage(2, "updateMenu", "ACTION_YES");
                    return GameInstaller.REPLY_OK;
                }
            } else {
                if (GameInstaller.isTouchOver(((screenWidth / 3) * 2) - (this.menuSprite.getFrameWidth(8) >> 1) - 40 - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                    this.centerPressed = true;
                    if (GameInstaller.isTouchReleased()) {
                        GLMediaPlayer.playSound(1, 0, 1.0f);
                        GameInstaller.cleanTouch();
                        GLDebug.debugMessage(2, "updateMenu", "ACTION_NO");
                        return GameInstaller.REPLY_BACK;
                    }
                } else {
                    if (GameInstaller.isTouchOver(((screenWidth / 3) * 3) - (this.menuSprite.getFrameWidth(8) >> 1) - 90 - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                        this.rightPressed = true;
                        if (GameInstaller.isTouchReleased()) {
                            GLMediaPlayer.playSound(1, 0, 1.0f);
                            GameInstaller.cleanTouch();
                            GLDebug.debugMessage(2, "updateMenu", "ACTION_CANCEL");
                            return GameInstaller.ACTION_CANCEL;
                        }
                    } else {
                        this.leftPressed = false;
                        this.centerPressed = false;
                        this.rightPressed = false;
                    }
                }
            }
        } else {
            if (GameInstaller.isTouchOver((screenWidth >> 1) - 30 - (this.menuSprite.getFrameWidth(8) >> 1) - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                this.leftPressed = true;
                if (GameInstaller.isTouchReleased()) {
                    GLMediaPlayer.playSound(2, 0, 1.0f);
                    GameInstaller.cleanTouch();
                    GLDebug.debugMessage(2, "updateMenu", "ACTION_YES");
                    return GameInstaller.REPLY_OK;
                }
            } else {
                if (GameInstaller.isTouchOver((screenWidth >> 1) + 30 + (this.menuSprite.getFrameWidth(8) >> 1) - (menuW >> 1), ((screenHeight >> 1) + 65) - (menuH >> 1), menuW, menuH)) {
                    this.centerPressed = true;
                    if (GameInstaller.isTouchReleased()) {
                        GLMediaPlayer.playSound(1, 0, 1.0f);
                        GameInstaller.cleanTouch();
                        GLDebug.debugMessage(2, "updateMenu", "ACTION_NO");
                        return GameInstaller.REPLY_BACK;
                    }
                } else {
                    this.leftPressed = false;
                    this.centerPressed = false;
                    this.rightPressed = false;
                }
            }
        }
        // Reached when the touch is over no box, or is over one but not yet released.
        return GameInstaller.REPLY_NONE;
    }
}
