/*
 * An ImageView whose height is derived from its measured width. In mode 1 the height follows a
 * fixed ratio read from XML attributes; in mode 2 it follows the drawable's intrinsic proportions.
 * Without attributes, or in the layout editor, it keeps mode 1 at 1:1 and so draws square.
 */
package ir.zalredor.lookobook.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import ir.zalredor.lookobook.R;

public class AspectRatioImageView extends AppCompatImageView {

    /**
     * All three default to 1, which gives a square in mode 1.
     */
    private int mode = 1, ratioWidth = 1, ratioHeight = 1;

    public AspectRatioImageView(Context context) {
        super(context);
        readAttributes(null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * The styled attributes are read only at runtime with real attrs; otherwise the field defaults
     * stay.
     */
    private void readAttributes(AttributeSet attrs) {
        if (!isInEditMode() && attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
            mode = a.getInt(R.styleable.AspectRatioImageView_aspectMode,1);
            ratioWidth = a.getInt(R.styleable.AspectRatioImageView_aspectRatioWidth,1);
            ratioHeight = a.getInt(R.styleable.AspectRatioImageView_aspectRatioHeight,1);
            a.recycle();
        }
    }

    /**
     * The height spec is ignored: the height comes only from the width the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // mode 1: ratio from attributes, mode 2: ratio of the drawable
        switch (mode){
            case 1:
                // Multiplying before dividing keeps precision. For example, a width of 300 at 4:3
                // gives 300*3/4 = 225.
                setMeasuredDimension(width, (width * ratioHeight) / ratioWidth);
                break;
            case 2:
                // With no drawable there are no proportions to copy, so the normal ImageView
                // measuring is used.
                if(getDrawable() != null)
                    setMeasuredDimension(width, (width * getDrawable().getIntrinsicHeight()) / getDrawable().getIntrinsicWidth());
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
        }

    }

}
