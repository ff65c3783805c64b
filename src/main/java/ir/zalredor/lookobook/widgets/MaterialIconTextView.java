/*
 * A TextView that always shows the icon font and scales its size by the stored "text_size"
 * setting. Unlike the IranSans widgets, it applies this in every constructor, with or without XML
 * attributes, except in the layout editor.
 */
package ir.zalredor.lookobook.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import ir.zalredor.lookobook.utils.Fonts;
import ir.zalredor.lookobook.utils.SettingsStore;

public class MaterialIconTextView extends AppCompatTextView {

	public MaterialIconTextView(Context context) {
		super(context);
		if (!isInEditMode())
            applyIconFont(context);
	}

	public MaterialIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
            applyIconFont(context);
	}

	public MaterialIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
            applyIconFont(context);
	}

	private void applyIconFont(Context context) {
		// The icon font is set before any size check, so it stays even when an unknown setting
		// returns early.
		setTypeface(Fonts.iconFont);
        // The scaling is milder than for text: 24 px becomes 19.2 px at -1 and 28.8 px at 1.
        float size = getTextSize();
        SettingsStore ps = new SettingsStore(context);
        int textSize = ps.getInt("text_size", 0);
        switch (textSize){
            case -1:
                size *= 0.8f;
                break;
            case 0:
                break;
            case 1:
                size *= 1.2f;
                break;
            default:
                // Any value other than -1, 0 or 1 keeps the current size.
                return;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
	}

}
