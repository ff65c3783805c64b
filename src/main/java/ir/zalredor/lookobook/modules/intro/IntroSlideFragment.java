/*
 * Builds one intro slide from its arguments. newInstance packs the title, description, icon and
 * color into a Bundle, and onCreateView reads the same keys back and binds them to the inflated
 * layout. Keeping the values as arguments lets a recreated fragment rebuild the same slide.
 */
package ir.zalredor.lookobook.modules.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

public class IntroSlideFragment extends Fragment {

    public static IntroSlideFragment newInstance(String title, String description, int image, int backgroundColor) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("DESCRIPTION", description);
        bundle.putInt("IMAGE", image);
        // Both ints are resource ids, not values: a string resource for the icon glyph and a color
        // resource.
        bundle.putInt("BACKGROUND_COLOR", backgroundColor);

        IntroSlideFragment fragment = new IntroSlideFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        // Arguments are set only by newInstance; a fragment created any other way would have none
        // here.
        Bundle args = getArguments();

        int backgroundColor = args.getInt("BACKGROUND_COLOR");
        int image = args.getInt("IMAGE");
        String title = args.getString("TITLE");
        String description = args.getString("DESCRIPTION");

        //Find views
        LinearLayout root = (LinearLayout) view.findViewById(R.id.intro_root);
        MaterialIconTextView icon = (MaterialIconTextView) view.findViewById(R.id.intro_txt_icon);
        TextView titleView = (TextView) view.findViewById(R.id.intro_txt_title);
        TextView descriptionView = (TextView) view.findViewById(R.id.intro_txt_description);

        //Bind content
        root.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
        // setText with an int looks up that string resource, which supplies the icon glyph.
        icon.setText(image);
        titleView.setText(title);
        descriptionView.setText(description);

        return view;
    }
}
