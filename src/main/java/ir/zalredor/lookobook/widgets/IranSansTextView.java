/*
 * A TextView that takes its typeface from the fontType attribute and scales its size by the user's
 * "text_size" setting. Both steps happen once, at construction, and only when XML attributes are
 * present outside the layout editor. Changing the setting later does not affect views that already
 * exist.
 */
package ir.zalredor.lookobook.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.Fonts;
import ir.zalredor.lookobook.utils.SettingsStore;

public class IranSansTextView extends AppCompatTextView {

	/**
	 * Font codes are shared with the fontType attribute; 0 means no override.
	 */
	private final int fontRegular = 1, fontBold = 2, fontFaNum = 3, fontFaNumBold = 4;

	public IranSansTextView(Context context) {
		super(context);
		applyFontAndSize(context,null);
	}

	public IranSansTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        applyFontAndSize(context,attrs);
	}

	public IranSansTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAndSize(context,attrs);
	}

    private void applyFontAndSize(Context context, AttributeSet attrs) {
        // A null attrs value, from the single-argument constructor, skips both font and size
        // handling.
        if (!isInEditMode() && attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IranSansTextView);
			int font = a.getInt(R.styleable.IranSansTextView_fontType,0);
			a.recycle();
			switch (font){
				case fontRegular:
					setTypeface(Fonts.fontRegular);
					break;
				case fontBold:
					setTypeface(Fonts.fontBold);
					break;
				case fontFaNum:
					setTypeface(Fonts.fontFaNum);
					break;
				case fontFaNumBold:
					setTypeface(Fonts.fontFaNumBold);
					break;
				default:
					break;
			}
			// Scales the XML size in pixels: 30 px becomes 21 px at -1 and 39 px at 1.
			float size = getTextSize();
			SettingsStore ps = new SettingsStore(context);
			int textSize = ps.getInt("text_size", 0);
            switch (textSize){
                case -1:
					size *= 0.7f;
                    break;
                case 0:
                    break;
                case 1:
					size *= 1.3f;
                    break;
                default:
                    // An unexpected stored value leaves the size as inflated.
                    return;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        }
	}

}
