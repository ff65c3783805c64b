/*
 * Stand-in for HashTagHelper (com.github.danylovolokh:hashtag-helper, package
 * com.volokh.danylo.hashtaghelper), which is not served: written from the app's callers with only
 * the members they use. It colours every hashtag of a TextView with spans that are re-applied as
 * the text changes, reports taps on a hashtag to the listener, and lists the hashtags of the text.
 */
package com.volokh.danylo.hashtaghelper;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A hashtag is a '#' followed by one or more word characters: letters and digits of any script
 * (so Persian words count), '_', the additional symbols given to the Creator, and a zero-width
 * non-joiner inside a word (as Persian spelling uses it). Hashtags are reported without the '#'.
 * One helper serves one TextView.
 */
public final class HashTagHelper {

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {

        private Creator() {
        }

        /**
         * listener may be null: the hashtags are then only coloured, not clickable (as for an
         * EditText being typed into).
         */
        public static HashTagHelper create(int color, OnHashTagClickListener listener, char[] additionalHashTagChars) {
            return new HashTagHelper(color, listener, additionalHashTagChars);
        }
    }

    private static final char ZWNJ = '\u200C';

    private final int color;
    private final OnHashTagClickListener listener;
    private final Set<Character> additionalChars = new HashSet<>();
    private TextView textView;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            colorHashTags(s);
        }
    };

    private HashTagHelper(int color, OnHashTagClickListener listener, char[] additionalHashTagChars) {
        this.color = color;
        this.listener = listener;
        if (additionalHashTagChars != null) {
            for (char c : additionalHashTagChars) {
                additionalChars.add(c);
            }
        }
    }

    /**
     * Colours the hashtags of textView now and again after every change of its text. With a
     * listener, taps on a hashtag are reported through LinkMovementMethod.
     */
    public void handle(TextView textView) {
        if (this.textView != null) {
            this.textView.removeTextChangedListener(textWatcher);
        }
        this.textView = textView;
        textView.addTextChangedListener(textWatcher);
        if (listener != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
        if (!(textView.getText() instanceof Spannable)) {
            // With the watcher attached, TextView keeps its text as an Editable, so this runs
            // afterTextChanged and colours the text.
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        } else {
            colorHashTags((Spannable) textView.getText());
        }
    }

    /**
     * The distinct hashtags of the handled TextView's current text, without '#', in order of
     * first appearance; empty before handle.
     */
    public List<String> getAllHashTags() {
        Set<String> hashTags = new LinkedHashSet<>();
        if (textView != null) {
            CharSequence text = textView.getText();
            int index = 0;
            while (index < text.length()) {
                int end = hashTagEnd(text, index);
                if (end > index) {
                    hashTags.add(text.subSequence(index + 1, end).toString());
                    index = end;
                } else {
                    index++;
                }
            }
        }
        return new ArrayList<>(hashTags);
    }

    private void colorHashTags(Spannable text) {
        for (Object span : text.getSpans(0, text.length(), HashTagSpan.class)) {
            text.removeSpan(span);
        }
        for (Object span : text.getSpans(0, text.length(), HashTagClickSpan.class)) {
            text.removeSpan(span);
        }
        int index = 0;
        while (index < text.length()) {
            int end = hashTagEnd(text, index);
            if (end > index) {
                Object span = listener != null
                        ? new HashTagClickSpan(color, text.subSequence(index + 1, end).toString())
                        : new HashTagSpan(color);
                text.setSpan(span, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = end;
            } else {
                index++;
            }
        }
    }

    /**
     * The end (exclusive) of the hashtag that starts at start, or start when no hashtag starts
     * there.
     */
    private int hashTagEnd(CharSequence text, int start) {
        if (text.charAt(start) != '#') {
            return start;
        }
        int end = start + 1;
        while (end < text.length() && isHashTagChar(text, end)) {
            end++;
        }
        return end > start + 1 ? end : start;
    }

    private boolean isHashTagChar(CharSequence text, int index) {
        char c = text.charAt(index);
        if (c == ZWNJ) {
            return index + 1 < text.length() && Character.isLetterOrDigit(text.charAt(index + 1));
        }
        return Character.isLetterOrDigit(c) || c == '_' || additionalChars.contains(c);
    }

    /** Colour only, for a helper without listener. */
    private static final class HashTagSpan extends ForegroundColorSpan {
        HashTagSpan(int color) {
            super(color);
        }
    }

    /** Colour and tap, for a helper with a listener. */
    private final class HashTagClickSpan extends ClickableSpan {
        private final int color;
        private final String hashTag;

        HashTagClickSpan(int color, String hashTag) {
            this.color = color;
            this.hashTag = hashTag;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            listener.onHashTagClicked(hashTag);
        }
    }
}
