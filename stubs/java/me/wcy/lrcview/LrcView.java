// Stand-in for LrcView (me.wcy.lrcview), which no registry serves: only the members this app calls.
package me.wcy.lrcview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the lines of an .lrc file, the line for the current play time highlighted in the middle.
 * Dragging the lines and letting go on another line, or tapping another line, asks the
 * OnPlayClickListener to play from that line's time; tapping the current line (or an empty
 * view) is a plain click.
 */
public class LrcView extends View {

    /** Told the time (ms) of the line the user picked; returns true when playing moved there. */
    public interface OnPlayClickListener {
        boolean onPlayClick(long time);
    }

    private static final String TAG = "LrcView";
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    private final TextPaint normalPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final TextPaint currentPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final float divider;
    private final int touchSlop;
    private List<Line> lines = new ArrayList<>();
    private int currentLine;
    private float dragOffset;
    private boolean dragging;
    private float downY;
    private float lastY;
    private OnPlayClickListener onPlayClickListener;

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Text size, colours and line spacing are fixed here (16sp, grey lines, the theme accent for
     * the current line), and no XML attributes are read, unlike the real LrcView, which takes
     * these from its own styleable attributes.
     */
    public LrcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        divider = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        currentPaint.setColor(a.getColor(0, Color.parseColor("#FF9800")));
        a.recycle();
        currentPaint.setTextSize(textSize);
        normalPaint.setColor(Color.parseColor("#999999"));
        normalPaint.setTextSize(textSize);
    }

    public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    /** Reads the lyric file; lines are "[mm:ss.xx]text", several time tags may share one text. */
    public void loadLrc(File lrcFile) {
        // The file is read and parsed on the calling thread, unlike the real LrcView, which loads
        // it in the background; only the swap into the view is posted to the main thread.
        final List<Line> parsed = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(lrcFile), StandardCharsets.UTF_8))) {
            String row;
            while ((row = reader.readLine()) != null) {
                parseRow(row.replace("\uFEFF", "").trim(), parsed);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + lrcFile, e);
        }
        Collections.sort(parsed, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                return Long.compare(a.time, b.time);
            }
        });
        Runnable show = new Runnable() {
            @Override
            public void run() {
                lines = parsed;
                currentLine = 0;
                dragOffset = 0;
                dragging = false;
                invalidate();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            post(show);
        }
    }

    private static void parseRow(String row, List<Line> out) {
        Matcher m = TIME_TAG.matcher(row);
        List<Long> times = new ArrayList<>();
        int end = 0;
        while (m.find() && m.start() == end) {
            long minutes = Long.parseLong(m.group(1));
            long seconds = Long.parseLong(m.group(2));
            String fraction = m.group(3);
            long millis = 0;
            if (fraction != null) {
                millis = Long.parseLong(fraction);
                if (fraction.length() == 1) millis *= 100;
                else if (fraction.length() == 2) millis *= 10;
            }
            times.add((minutes * 60 + seconds) * 1000 + millis);
            end = m.end();
        }
        String text = row.substring(end).trim();
        for (long time : times) {
            out.add(new Line(time, text));
        }
    }

    public void updateTime(int time) {
        updateTime((long) time);
    }

    /** Highlights the last line whose time is not after this play time (ms). */
    public void updateTime(long time) {
        if (lines.isEmpty()) return;
        int low = 0;
        int high = lines.size() - 1;
        int found = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (lines.get(mid).time <= time) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // The highlight jumps straight to the new line with a redraw, whereas the real LrcView
        // scrolls to it with an animation.
        if (found != currentLine) {
            currentLine = found;
            if (!dragging) invalidate();
        }
    }

    private int textWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private StaticLayout layoutOf(int index) {
        Line line = lines.get(index);
        TextPaint paint = index == currentLine ? currentPaint : normalPaint;
        int width = textWidth();
        if (line.layout == null || line.layoutWidth != width || line.layoutPaint != paint) {
            line.layout = new StaticLayout(line.text, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            line.layoutWidth = width;
            line.layoutPaint = paint;
        }
        return line.layout;
    }

    /** Top of each line, with the current line centred (before dragging). */
    private float[] tops() {
        float[] tops = new float[lines.size()];
        float y = 0;
        for (int i = 0; i < lines.size(); i++) {
            tops[i] = y;
            y += layoutOf(i).getHeight() + divider;
        }
        float shift = getHeight() / 2f - (tops[currentLine] + layoutOf(currentLine).getHeight() / 2f) + dragOffset;
        for (int i = 0; i < tops.length; i++) {
            tops[i] += shift;
        }
        return tops;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lines.isEmpty()) {
            normalPaint.setTextAlign(TextPaint.Align.CENTER);
            canvas.drawText("暂无歌词", getWidth() / 2f, getHeight() / 2f, normalPaint);
            normalPaint.setTextAlign(TextPaint.Align.LEFT);
            return;
        }
        float[] tops = tops();
        for (int i = 0; i < lines.size(); i++) {
            StaticLayout layout = layoutOf(i);
            if (tops[i] + layout.getHeight() < 0 || tops[i] > getHeight()) continue;
            canvas.save();
            canvas.translate(getPaddingLeft(), tops[i]);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** The line at this height in the view, or -1. */
    private int lineAt(float y) {
        if (lines.isEmpty()) return -1;
        float[] tops = tops();
        for (int i = 0; i < lines.size(); i++) {
            if (y >= tops[i] - divider / 2 && y < tops[i] + layoutOf(i).getHeight() + divider / 2) return i;
        }
        return -1;
    }

    private void pick(int index) {
        // The listener is called when a drag ends over a line or when another line is tapped; the
        // real LrcView calls it from the play button it draws while dragging.
        if (index >= 0 && onPlayClickListener != null && onPlayClickListener.onPlayClick(lines.get(index).time)) {
            currentLine = index;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!lines.isEmpty() && (dragging || Math.abs(event.getY() - downY) > touchSlop)) {
                    dragging = true;
                    dragOffset += event.getY() - lastY;
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    int picked = lineAt(getHeight() / 2f);
                    dragging = false;
                    dragOffset = 0;
                    pick(picked);
                } else {
                    int tapped = lineAt(event.getY());
                    if (tapped >= 0 && tapped != currentLine) {
                        pick(tapped);
                    } else {
                        performClick();
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static final class Line {
        final long time;
        final String text;
        StaticLayout layout;
        int layoutWidth;
        TextPaint layoutPaint;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }
}
