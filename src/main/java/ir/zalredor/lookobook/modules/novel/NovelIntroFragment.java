/*
 * Displays a novel's introduction: newInstance stores the Novel under "NOVEL" in the arguments,
 * onCreate reads it back, and onCreateView inflates the layout and puts novel.getIntro() into its
 * text view.
 */
package ir.zalredor.lookobook.modules.novel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class NovelIntroFragment
        extends Fragment {

    private Novel novel;

    /**
     * The public no-argument constructor lets the framework re-create the fragment; the novel
     * arrives through the arguments, never through a constructor parameter.
     */
    public NovelIntroFragment() { }

    public static NovelIntroFragment newInstance(Novel novel) {
        NovelIntroFragment fragment = new NovelIntroFragment();
        Bundle args = new Bundle();
        args.putSerializable("NOVEL", novel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            novel = (Novel) getArguments().getSerializable("NOVEL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_intro, container, false);

        IranSansTextView introTxt = view.findViewById(R.id.novel_intro_txt);
        introTxt.setText(novel.getIntro());

        return view;
    }

}
