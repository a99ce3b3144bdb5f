/*
 * Shows a scrollable list of log entries, one row per entry, built from the LogLine objects passed
 * to addLine. An entry starts with a line beginning "Passport Log"; a LogLine that doesn't is
 * appended to the full text of the entry before it. Each row shows a 1-based number and the
 * entry's first line, colored by the level letter in brackets. A tap swaps between the first line
 * and the full text, and a long press copies what is shown. All rows sit in one vertical
 * LinearLayout, since a ScrollView holds a single child.
 */
package cn.jalnevan.passport.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.passport.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatTextView extends ScrollView {
    public ArrayList<LogLine> lines;
    public Context context;
    public LinearLayout container;
    /**
     * The most recent header entry, which continuation lines are appended to.
     */
    public LogLine lastLine;

    public BatTextView(Context context) {
        super(context);
        init(context);
    }

    public BatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        lines.clear();
        container.removeAllViews();
    }

    /**
     * Counts header entries only, since continuation lines are merged into an existing entry
     * rather than added.
     */
    public int getLine() {
        return lines.size();
    }

    public final void init(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        lines = new ArrayList<>();
        // These padding values are in pixels.
        setPadding(5, 5, 5, 5);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addLine(LogLine line) {
        // A non-header line that arrives before any header has no entry to join, so it throws.
        // After a header, it joins that entry and no new row is made.
        if (!line.getFirstLine().startsWith("Passport Log")) {
            if (lastLine == null) {
                throw new IllegalStateException("The first line must start with Passport Log");
            } else {
                lastLine.append(line);
                return;
            }
        }
        char type = '?';
        // Captures one level letter from V, D, I, W, E, A or U in square brackets, so "Passport
        // Log [W] disk low" gives 'W'. With no match, type stays '?' and the row keeps its default
        // color.
        Matcher matcher = Pattern.compile("Passport Log \\[([VDIWEAU])]").matcher(line.getFirstLine());
        if (matcher.find() && matcher.groupCount() == 1) {
            type = matcher.group(1).charAt(0);
        }
        lines.add(line);
        // this is passed only so the row gets layout parameters; the row is not attached here but
        // added to container at the end.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_batchview, this, false);
        ((TextView) view.findViewById(R.id.tv_line_number)).setText(Integer.toString(lines.size()));
        TextView tv = view.findViewById(R.id.tv_line_content);
        if (type == 'E') {
            tv.setTextColor(getContext().getColor(R.color.color_error));
        } else if (type == 'W') {
            tv.setTextColor(getContext().getColor(R.color.color_warning));
        }
        tv.setOnLongClickListener((v) -> {
            ClipboardManager cm = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, ((TextView) v).getText().toString());
            cm.setPrimaryClip(clipData);
            Toast.makeText(getContext(), "已复制到剪切板", Toast.LENGTH_LONG).show();
            return true;
        });
        tv.setText(line.getFirstLine());
        // While pressed, tints the row with the background color at alpha 137, and restores it on
        // release or cancel. Returning false leaves the event to the click and long-click
        // listeners.
        tv.setOnTouchListener((v, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int themeBackgroundColor = getContext().getColor(R.color.color_background);
                    int splColor = Color.argb(137, Color.red(themeBackgroundColor),
                            Color.green(themeBackgroundColor), Color.blue(themeBackgroundColor));
                    v.setBackgroundColor(splColor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(getContext().getColor(R.color.color_background));
                    break;
            }
            return false;
        });
        // The LogLine comes from the view tag set below. Checked means the full text is showing,
        // so a checked line collapses to its first line, an unchecked one expands, and then the
        // flag flips.
        tv.setOnClickListener((v) -> {
            LogLine _line = (LogLine) v.getTag();
            TextView _tv = (TextView) v;
            if (LogLine.isLineChecked(_line))
                _tv.setText(_line.getFirstLine());
            else {
                _tv.setText(_line.getFullText());
            }
            _line.toggle();
        });
        tv.setTag(line);
        container.addView(view);
        lastLine = line;
    }

    /**
     * Holds an entry's full text, which grows through append, and its first line, fixed at
     * construction as the text before the first newline. The Checkable state records whether the
     * row is expanded.
     */
    public static class LogLine implements Checkable {
        public String line;
        public String firstLine;
        public boolean checked = false;

        public LogLine(String content) {
            this.line = content;
            this.firstLine = content.split("\n")[0];
        }

        public static boolean isLineChecked(LogLine line) {
            return line.checked;
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        public void append(LogLine line) {
            this.line += "\n" + line.getFullText();
        }

        public String getFullText() {
            return this.line;
        }

        public String getFirstLine() {
            return this.firstLine;
        }

        @Override
        public void setChecked(boolean isChecked) {
            checked = isChecked;
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
