package com.vallavio.securemail.EmailAddress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Text field that holds objects as tokens. Each token is a short run of text covered by a span
 * that draws the view from getViewForObject. Typed text becomes a token through defaultObject when
 * a separator (',', ';' or a new line) is typed, when the field loses focus, or when
 * completeValidEmails is called; a suggestion picked from the drop-down becomes a token of the
 * adapter's object. Text that defaultObject refuses (IllegalArgumentException) stays as typed.
 * Deleting any part of a token's text removes the whole token.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        /** A tap on a token only places the cursor. */
        None,
        /** A tap selects the token, a second tap deselects it; delete removes a selected token. */
        SelectDeselect
    }

    /** The text under a token span. It ends with a separator, so typed text after it starts a new token. */
    private static final String TOKEN_TEXT = ", ";

    private final SeparatorTokenizer tokenizer = new SeparatorTokenizer();
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    /** The suggestion picked from the drop-down, handed from convertSelectionToString to replaceText. */
    private Object pickedObject;
    /** True while this class changes the text itself, so the watcher leaves those changes alone. */
    private boolean editingTokens = false;
    private final ArrayList<TokenSpan> brokenTokens = new ArrayList<>();
    private int insertStart = -1;
    private int insertEnd = -1;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setTokenizer(tokenizer);
        // Keyboard suggestions would keep composing text across token boundaries.
        setRawInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addTextChangedListener(new TokenWatcher());
    }

    /**
     * The view drawn for a token of object.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * Turns typed text into a token object. May throw IllegalArgumentException to refuse the text,
     * which then stays in the field as typed.
     */
    protected abstract Object defaultObject(String completionText);

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    /**
     * The token objects in the order they are shown.
     */
    public List<Object> getObjects() {
        ArrayList<Object> objects = new ArrayList<>();
        for (TokenSpan span : sortedTokens(getText())) {
            objects.add(span.object);
        }
        return objects;
    }

    /**
     * Adds a token for object at the end of the field.
     */
    public void addObject(Object object) {
        if (object == null) {
            return;
        }
        editingTokens = true;
        try {
            getText().append(tokenText(object));
        } finally {
            editingTokens = false;
        }
    }

    /**
     * Removes every token whose object equals object.
     */
    public void removeObject(Object object) {
        Editable text = getText();
        editingTokens = true;
        try {
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                if (span.object.equals(object)) {
                    removeToken(text, span);
                }
            }
        } finally {
            editingTokens = false;
        }
    }

    /**
     * Turns all typed text that is not yet a token into tokens, at once, through defaultObject.
     * Text that defaultObject refuses stays as typed.
     */
    public void completeValidEmails() {
        editingTokens = true;
        try {
            tokenizeText(getText(), true, 0, 0);
        } finally {
            editingTokens = false;
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        pickedObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * Replaces the typed text at the cursor with a token of the suggestion that was picked.
     */
    @Override
    protected void replaceText(CharSequence text) {
        Object object = pickedObject;
        pickedObject = null;
        if (object == null) {
            return;
        }

        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        editingTokens = true;
        try {
            editable.replace(start, end, tokenText(object));
        } finally {
            editingTokens = false;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            completeValidEmails();
        }
    }

    /**
     * Keeps the cursor out of a token's text.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = getText();
        if (text != null && selStart == selEnd) {
            for (TokenSpan span : text.getSpans(selStart, selEnd, TokenSpan.class)) {
                int end = text.getSpanEnd(span);
                if (selStart > text.getSpanStart(span) && selStart < end) {
                    setSelection(end);
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (tokenClickStyle == TokenClickStyle.SelectDeselect && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenSpan touched = tokenAt(event.getX(), event.getY());
            if (touched != null) {
                boolean select = !touched.view.isSelected();
                Editable text = getText();
                for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                    span.view.setSelected(false);
                }
                touched.view.setSelected(select);
                invalidate();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && removeSelectedTokens()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Soft keyboards delete through the input connection rather than key events.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (removeSelectedTokens()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    /**
     * The token spans cannot be saved with the text; the owner adds the tokens again after
     * recreation, so the field saves no text of its own.
     */
    @Override
    public boolean getFreezesText() {
        return false;
    }

    private CharSequence tokenText(Object object) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(TOKEN_TEXT);
        ssb.setSpan(new TokenSpan(getViewForObject(object), object), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private static void removeToken(Editable text, TokenSpan span) {
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        text.removeSpan(span);
        if (start >= 0) {
            text.delete(start, end);
        }
    }

    private boolean removeSelectedTokens() {
        Editable text = getText();
        boolean removed = false;
        editingTokens = true;
        try {
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                if (span.view.isSelected()) {
                    removeToken(text, span);
                    removed = true;
                }
            }
        } finally {
            editingTokens = false;
        }
        return removed;
    }

    private static TokenSpan[] sortedTokens(final Spanned text) {
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == ';' || c == '\n';
    }

    /**
     * Turns runs of typed text into tokens, last run first so earlier offsets stay valid. With all
     * set every run is tried; otherwise only the runs ended by a separator at an offset in
     * [from, to).
     */
    private void tokenizeText(Editable text, boolean all, int from, int to) {
        TokenSpan[] spans = sortedTokens(text);
        ArrayList<int[]> runs = new ArrayList<>();
        int runStart = 0;
        int next = 0;
        int i = 0;
        while (i < text.length()) {
            if (next < spans.length && i == text.getSpanStart(spans[next])) {
                if (i > runStart) {
                    runs.add(new int[]{runStart, i});
                }
                i = text.getSpanEnd(spans[next]);
                next++;
                runStart = i;
            } else if (isSeparator(text.charAt(i))) {
                i++;
                runs.add(new int[]{runStart, i});
                runStart = i;
            } else {
                i++;
            }
        }
        if (text.length() > runStart) {
            runs.add(new int[]{runStart, text.length()});
        }

        for (int r = runs.size() - 1; r >= 0; r--) {
            int start = runs.get(r)[0];
            int end = runs.get(r)[1];
            boolean ended = isSeparator(text.charAt(end - 1));
            if (!all && !(ended && end - 1 >= from && end - 1 < to)) {
                continue;
            }

            String value = text.subSequence(start, ended ? end - 1 : end).toString().trim();
            if (value.length() == 0) {
                continue;
            }

            Object object;
            try {
                object = defaultObject(value);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (object != null) {
                text.replace(start, end, tokenText(object));
            }
        }
    }

    private TokenSpan tokenAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        Editable text = getText();
        int offset = getOffsetForPosition(x, y);
        float localX = x - getTotalPaddingLeft() + getScrollX();
        float localY = y - getTotalPaddingTop() + getScrollY();
        for (TokenSpan span : text.getSpans(Math.max(0, offset - 1), Math.min(text.length(), offset + 1), TokenSpan.class)) {
            int start = text.getSpanStart(span);
            int line = layout.getLineForOffset(start);
            float left = layout.getPrimaryHorizontal(start);
            if (localY >= layout.getLineTop(line) && localY < layout.getLineBottom(line)
                    && localX >= left && localX < left + span.view.getWidth()) {
                return span;
            }
        }
        return null;
    }

    /**
     * Finds the typed text at the cursor: it starts after the last separator (token text ends
     * with one), leading spaces skipped.
     */
    private static class SeparatorTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && !isSeparator(text.charAt(i - 1))) {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !isSeparator(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + TOKEN_TEXT;
        }
    }

    /**
     * Draws a token's view in place of its text.
     */
    private class TokenSpan extends ReplacementSpan {
        final View view;
        final Object object;

        TokenSpan(View view, Object object) {
            this.view = view;
            this.object = object;
        }

        private int gap() {
            return (int) (4 * getResources().getDisplayMetrics().density);
        }

        private void prepareView() {
            int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight() - gap();
            int widthSpec = maxWidth > 0
                    ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            prepareView();
            if (fm != null) {
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = Math.min(fm.top, fm.ascent);
                    fm.bottom = Math.max(fm.bottom, fm.descent);
                }
            }
            return view.getMeasuredWidth() + gap();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, top + (bottom - top - view.getHeight()) / 2);
            view.draw(canvas);
            if (view.isSelected()) {
                Paint highlight = new Paint();
                highlight.setColor(getHighlightColor());
                canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), highlight);
            }
            canvas.restore();
        }
    }

    private class TokenWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (editingTokens || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start) {
                    brokenTokens.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!editingTokens && count > 0) {
                insertStart = start;
                insertEnd = start + count;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editingTokens) {
                return;
            }
            editingTokens = true;
            try {
                // A token whose text was only partly deleted goes as a whole.
                for (TokenSpan span : brokenTokens) {
                    if (s.getSpanStart(span) >= 0) {
                        removeToken(s, span);
                    }
                }
                brokenTokens.clear();

                // A typed or pasted separator ends the text before it, which becomes a token.
                if (insertStart >= 0) {
                    int from = Math.min(insertStart, s.length());
                    int to = Math.min(insertEnd, s.length());
                    insertStart = -1;
                    insertEnd = -1;
                    tokenizeText(s, false, from, to);
                }
            } finally {
                editingTokens = false;
            }
        }
    }
}
