/*
 * Loads one raw resource into either a font or a frame table, then draws from it on a Canvas. load
 * tells the two apart by the resource's file name. A .ttf fills textPaint. Anything else fills the
 * parallel frames, frameX and frameY arrays, indexed by frame number. paintFrame and the size
 * getters read those arrays. drawString, wrapText and drawWrappedText use textPaint, with wrapText
 * filling the lines list that drawWrappedText paints. The clip and substring settings are static,
 * so every sprite shares them and they stay set until changed.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * A sprite loaded from a raw resource. A .ttf resource is a font, which draws text in the colour
 * resource of the same name. Any other resource lists frames, one line a frame in frame order:
 * the raw image that the frame shows ("-" for none) and where the image sits from the point the
 * frame is painted at.
 */
public class ASprite_A5 {
    /**
     * Text size in pixels given to every font this class loads.
     */
    private static final float TEXT_SIZE = 18.0f;

    /**
     * Height of the block that drawWrappedText drew last.
     */
    public static int lastTextHeight;

    /**
     * While true, each paintFrame drops the clip set by setClip.
     */
    public static boolean resetClip = true;

    /**
     * Clip rectangle shared by all sprites; null means paintFrame draws unclipped.
     */
    private static Rect clip;

    /**
     * Substring bounds shared by all sprites; a start below zero turns the cut off.
     */
    private static int subStringStart = -1;

    private static int subStringEnd = -1;

    private final View view;

    /**
     * Bitmap of each frame in line order; an entry stays null for a "-" frame, which then paints
     * nothing and measures 0 by 0.
     */
    private Bitmap[] frames;

    /**
     * Added to the paint point's x (and frameY to its y) to place the frame's top-left corner.
     */
    private int[] frameX;

    private int[] frameY;

    /**
     * Set only for a font sprite, so the text methods work only on a sprite loaded from a .ttf.
     */
    private Paint textPaint;

    /**
     * Lines from the latest wrapText, kept for drawWrappedText and replaced whole on each wrap.
     */
    private final Vector<String> lines = new Vector<>();

    public ASprite_A5(View view) {
        this.view = view;
    }

    public void load(int id) {
        Resources resources = this.view.getResources();
        String name = resources.getResourceEntryName(id);
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        try {
            // TypedValue.string holds the resource's file path in the package, so the extension
            // tells a font from a frame list.
            if (value.string.toString().endsWith(".ttf")) {
                // Typeface reads fonts from files only, so the font is copied out first
                File file = new File(this.view.getContext().getCacheDir(), name + ".ttf");
                try (InputStream in = resources.openRawResource(id)) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.textPaint.setTypeface(Typeface.createFromFile(file));
                this.textPaint.setTextSize(TEXT_SIZE);
                // The colour comes from a color resource with the same entry name as the font.
                this.textPaint.setColor(resources.getColor(resources.getIdentifier(name, "color", this.view.getContext().getPackageName()), null));
                return;
            }
            Vector<String[]> list = new Vector<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(id)))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines starting with # and blank lines are skipped and use up no frame
                    // number.
                    if (!line.startsWith("#") && !line.trim().isEmpty()) {
                        // Fields split on any run of whitespace: name, x offset, y offset. A line
                        // with fewer than three fields or a non-numeric offset throws out of load,
                        // since only IOException is turned into NotFoundException below.
                        list.add(line.trim().split("\\s+"));
                    }
                }
            }
            this.frames = new Bitmap[list.size()];
            this.frameX = new int[list.size()];
            this.frameY = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String[] frame = list.get(i);
                // The image is found as a raw resource by name. For example, a line "car_0 -12
                // -30" paints raw image car_0 with its top-left 12 pixels left of and 30 above the
                // paint point.
                if (!frame[0].equals("-")) {
                    try (InputStream in = resources.openRawResource(resources.getIdentifier(frame[0], "raw", this.view.getContext().getPackageName()))) {
                        this.frames[i] = BitmapFactory.decodeStream(in);
                    }
                }
                this.frameX[i] = Integer.parseInt(frame[1]);
                this.frameY[i] = Integer.parseInt(frame[2]);
            }
        } catch (IOException e) {
            // Read errors leave as one unchecked resources exception naming the sprite.
            throw new Resources.NotFoundException("sprite " + name + ": " + e);
        }
    }

    /**
     * Drops the bitmaps and the font; load must run again before painting or drawing text.
     */
    public void unload() {
        this.frames = null;
        this.textPaint = null;
    }

    /**
     * Takes a width and height, not a right and bottom: setClip(10, 20, 100, 50) keeps the area
     * from 10,20 to 110,70.
     */
    public static void setClip(int x, int y, int width, int height) {
        clip = new Rect(x, y, x + width, y + height);
    }

    /**
     * Limits drawString to the characters from start to end of its text; -1, -1 draws it whole.
     */
    public static void SetSubString(int start, int end) {
        subStringStart = start;
        subStringEnd = end;
    }

    public void paintFrame(Canvas canvas, int frame, int x, int y, int flags, int hx, int hy, Paint paint) {
        // With resetClip true the clip is cleared before it can be applied, so setClip has an
        // effect only while resetClip is false.
        if (resetClip) {
            clip = null;
        }
        if (this.frames[frame] == null) {
            return;
        }
        // save and restore confine the clip to this bitmap, so later drawing on the same canvas is
        // not clipped by it.
        canvas.save();
        if (clip != null) {
            canvas.clipRect(clip);
        }
        canvas.drawBitmap(this.frames[frame], x + this.frameX[frame], y + this.frameY[frame], paint);
        canvas.restore();
    }

    /**
     * rect gets the frame's left and top at the point x, y, then its width and height.
     */
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
        rect[0] = x + this.frameX[frame];
        rect[1] = y + this.frameY[frame];
        rect[2] = getFrameWidth(frame);
        rect[3] = getFrameHeight(frame);
    }

    public int getFrameWidth(int frame) {
        return this.frames[frame] == null ? 0 : this.frames[frame].getWidth();
    }

    public int getFrameHeight(int frame) {
        return this.frames[frame] == null ? 0 : this.frames[frame].getHeight();
    }

    /**
     * The anchor's bit 1 centres the text on x, bit 2 on y; otherwise x, y is its top left.
     */
    public void drawString(Canvas canvas, String text, int x, int y, int anchor, Paint paint) {
        // While a substring is set, only text from start up to end is measured and drawn; bounds
        // outside the text throw from substring.
        if (subStringStart >= 0) {
            text = text.substring(subStringStart, subStringEnd);
        }
        // Centring uses the measured width and the font's height. With anchor 3, a text 100 wide
        // at x = 200 starts at 150. With ascent -14 and descent 4 the text is 18 high, so y = 100
        // gives a top of 91.
        float left = (anchor & 1) != 0 ? x - this.textPaint.measureText(text) / 2 : x;
        Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
        float top = (anchor & 2) != 0 ? y - (metrics.descent - metrics.ascent) / 2 : y;
        // drawText places the baseline, and ascent is negative, so subtracting it puts the
        // baseline below the top: 91 + 14 = 105 in the example above. The text always takes
        // textPaint's font and colour.
        canvas.drawText(text, left, top - metrics.ascent, this.textPaint);
    }

    /**
     * Breaks the first length characters of text into lines no wider than width, at spaces where
     * it can, for the next drawWrappedText.
     */
    public void wrapText(String text, int length, int width) {
        this.lines.clear();
        // Only the first length characters are wrapped, trimmed so that no line starts with a
        // space.
        String rest = text.substring(0, length).trim();
        while (rest.length() > 0) {
            // breakText returns how many leading characters fit within width.
            int end = this.textPaint.breakText(rest, true, width, null);
            if (end < rest.length()) {
                // When not all the text fits, the break moves back to the last space at or before
                // that count. For example, "ab cd" with room for four characters breaks at the
                // space at index 2, giving "ab" and then "cd".
                int space = rest.lastIndexOf(' ', end);
                // Without a space the line is cut mid-word. Math.max makes the cut at least one
                // character, so a width narrower than one character still moves on rather than
                // looping. A space at index 0 cannot occur, as rest is trimmed.
                end = space > 0 ? space : Math.max(end, 1);
            }
            this.lines.add(rest.substring(0, end).trim());
            rest = rest.substring(end).trim();
        }
    }

    /**
     * Draws the wrapped lines from firstLine to lastLine (-1 for the last), the first line's top at
     * y, each centred on x when the anchor's bit 1 is set, and keeps the block's height in
     * lastTextHeight.
     */
    public void drawWrappedText(Canvas canvas, String text, int x, int y, int firstLine, int lastLine, int anchor, int flags, Paint paint) {
        // A negative lastLine means through the last wrapped line; both bounds are inclusive.
        int end = lastLine < 0 ? this.lines.size() - 1 : lastLine;
        // getFontMetricsInt(null) returns the font's recommended line spacing in pixels, used as
        // the step between lines.
        int lineHeight = this.textPaint.getFontMetricsInt(null);
        for (int i = firstLine; i <= end; i++) {
            // Only bit 1 is passed on, so each line is centred across but never vertically; a
            // SetSubString range, when set, cuts every line too.
            drawString(canvas, this.lines.get(i), x, y + (i - firstLine) * lineHeight, anchor & 1, paint);
        }
        // For five wrapped lines drawn from firstLine 2 with lastLine -1, end is 4 and the height
        // is 3 times the line spacing.
        lastTextHeight = (end - firstLine + 1) * lineHeight;
    }
}
