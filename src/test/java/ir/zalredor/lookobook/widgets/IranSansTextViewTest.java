/*
 * Robolectric test that the app's text_size setting scales IranSansTextView: with the layout
 * asking for 20px, steps -1, 0 and 1 must give 14, 20 and 26px, six pixels per step, within 0.01.
 */
package ir.zalredor.lookobook.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;

import org.robolectric.RuntimeEnvironment;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IranSansTextViewTest {

    /**
     * Saves the setting before constructing the view so the constructor sees the new value; each
     * call builds a fresh view from the same 20px bold attributes.
     */
    private float sizeWith(int textSize) {
        Application app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).putInt("text_size", textSize);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "20px")
                .addAttribute(R.attr.fontType, "bold")
                .build();
        return new IranSansTextView(app, attrs).getTextSize();
    }

    @Test
    public void textSizeSettingScalesTheText() {
        assertEquals(14f, sizeWith(-1), 0.01f);
        assertEquals(20f, sizeWith(0), 0.01f);
        assertEquals(26f, sizeWith(1), 0.01f);
        // An unknown value leaves the size as the layout gave it.
        assertEquals(20f, sizeWith(5), 0.01f);
    }
}
