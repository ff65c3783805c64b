/*
 * Shows a novel-browsing screen from a NovelCategoryResponse passed in the fragment arguments: a
 * horizontal genre strip at the top and up to five fixed sections, each holding one category's
 * novels in its own horizontal list. onCreate reads the response, and onCreateView finds the five
 * sets of views and calls bindSections. bindSections fills the genre strip and passes each of the
 * first five categories to bindSection by position. bindSection records each category's id in
 * categoryIds, so the matching "more" button can later open that category's detail screen through
 * onClick and openCategoryDetail. Tapping a novel opens the novel screen; tapping a genre opens
 * the same detail screen in genre mode.
 */
package ir.zalredor.lookobook.modules.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.GenreAdapter;
import ir.zalredor.lookobook.adapter.NovelAdapter2;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.NovelCategory;
import ir.zalredor.lookobook.model.NovelCategoryResponse;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.novel_category.NovelCategoryDetailActivity;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class NovelCategoryFragment extends Fragment implements View.OnClickListener {

    private RecyclerView genresRecycler;
    private RecyclerView section1Recycler, section2Recycler, section3Recycler, section4Recycler, section5Recycler;
    private LinearLayout section1Container, section2Container, section3Container, section4Container, section5Container;

    private IranSansTextView section1Title, section2Title, section3Title, section4Title, section5Title;

    private NovelCategoryResponse response;

    /**
     * Holds the category id for each section slot, written by bindSection; a slot that is never
     * bound keeps the int default 0.
     */
    private int[] categoryIds = new int[5];

    private NovelAdapter2.OnNovelClickListener novelClickListener = new NovelAdapter2.OnNovelClickListener() {
        @Override
        public void onNovelClick(Novel novel) {
            startActivity(new Intent(getContext(), NovelActivity.class)
                    .putExtra("NOVEL_ID", novel.getId()));
        }
    };

    /**
     * Genres open the detail screen with DETAIL_MODE 1 and pass the genre's id and text. The
     * section "more" buttons use mode 0 with a category id instead.
     */
    private GenreAdapter.GenreClickListener genreClickListener = new GenreAdapter.GenreClickListener() {
        @Override
        public void onGenreClick(Genre genre, View view, int position) {
            startActivity(new Intent(getActivity(), NovelCategoryDetailActivity.class)
                    .putExtra("NOVEL_DETAIL_ID", genre.getId())
                    .putExtra("DETAIL_MODE", 1)
                    .putExtra("TITLE", genre.getText()));
        }
    };

    /**
     * Maps slot index 0 to 4 onto the five recycler fields and returns null for any other index;
     * getSectionTitle uses the same mapping.
     */
    private RecyclerView getSectionRecycler(int i) {
        switch (i) {
            case 0:
                return section1Recycler;
            case 1:
                return section2Recycler;
            case 2:
                return section3Recycler;
            case 3:
                return section4Recycler;
            case 4:
                return section5Recycler;
        }

        return null;
    }

    public static NovelCategoryFragment newInstance(NovelCategoryResponse response) {
        NovelCategoryFragment fragment = new NovelCategoryFragment();

        Bundle args = new Bundle();
        args.putSerializable("NOVEL_CATEGORY_RESPONSE", response);
        fragment.setArguments(args);

        return fragment;
    }

    private void bindSections() {
        genresRecycler.setHasFixedSize(true);
        // Reverse layout lays the items out from the end of the strip, so in a left-to-right
        // layout the first genre sits at the right edge; each section list uses the same setting.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        manager.setReverseLayout(true);
        genresRecycler.setLayoutManager(manager);
        GenreAdapter adapter = new GenreAdapter(2);
        adapter.setGenres(response.getGenres());
        genresRecycler.setAdapter(adapter);
        adapter.setOnGenreClickListener(genreClickListener);

        // At most five sections are shown
        for (int i = 0; i < response.getNovelCategory().size(); i++) {
            NovelCategory category = response.getNovelCategory().get(i);
            switch (i) {
                case 0:
                    bindSection(0, category);
                    break;
                case 1:
                    bindSection(1, category);
                    break;
                case 2:
                    bindSection(2, category);
                    break;
                case 3:
                    bindSection(3, category);
                    break;
                case 4:
                    bindSection(4, category);
                    break;
            }
        }
    }

    /**
     * The title is read from the response list at index rather than from categoryIds, so index
     * must be a slot that bindSection filled, that is, one below the category count.
     */
    private void openCategoryDetail(int categoryId, int index) {
        startActivity(new Intent(getActivity(), NovelCategoryDetailActivity.class)
                .putExtra("NOVEL_DETAIL_ID", categoryId)
                .putExtra("DETAIL_MODE", 0)
                .putExtra("TITLE", response.getNovelCategory().get(index).getName()));
    }

    /**
     * Fills one slot in order: it stores the id for the slot's "more" button, sets the title, and
     * gives the recycler a reversed horizontal manager and a new adapter holding the category's
     * novels. Only then is the slot's container made visible. index must be 0 to 4, because the
     * lookup helpers and the categoryIds array cover only those slots.
     */
    private void bindSection(final int index, final NovelCategory category) {
        categoryIds[index] = category.getId();
        getSectionTitle(index).setText(category.getName());
        getSectionRecycler(index).setHasFixedSize(true);
        LinearLayoutManager manager = createHorizontalLayoutManager();
        manager.setReverseLayout(true);
        getSectionRecycler(index).setLayoutManager(manager);
        NovelAdapter2 adapter = createNovelAdapter();
        adapter.setNovels(category.getNovels());
        getSectionRecycler(index).setAdapter(adapter);
        adapter.setOnNovelClickListener(novelClickListener);
        getSectionContainer(index).setVisibility(View.VISIBLE);
    }

    private LinearLayoutManager createHorizontalLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Unlike the title and recycler lookups, an out-of-range index here falls back to the first
     * container instead of null.
     */
    private LinearLayout getSectionContainer(int i) {
        switch (i) {
            case 0:
                return section1Container;
            case 1:
                return section2Container;
            case 2:
                return section3Container;
            case 3:
                return section4Container;
            case 4:
                return section5Container;
        }

        return section1Container;
    }

    private NovelAdapter2 createNovelAdapter() {
        return new NovelAdapter2();
    }

    private IranSansTextView getSectionTitle(int i) {
        switch (i) {
            case 0:
                return section1Title;
            case 1:
                return section2Title;
            case 2:
                return section3Title;
            case 3:
                return section4Title;
            case 4:
                return section5Title;
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        // Both values start at -1, but every path that reaches openCategoryDetail overwrites them,
        // since unknown view ids return early.
        int position = -1;
        int id = -1;
        switch (view.getId()) {
            case R.id.novel_category_txt_more_section1:
                position = 0;
                id = categoryIds[0];
                break;
            case R.id.novel_category_txt_more_section2:
                position = 1;
                id = categoryIds[1];
                break;
            case R.id.novel_category_txt_more_section3:
                position = 2;
                id = categoryIds[2];
                break;
            case R.id.novel_category_txt_more_section4:
                position = 3;
                id = categoryIds[3];
                break;
            case R.id.novel_category_txt_more_section5:
                position = 4;
                id = categoryIds[4];
                break;
            default:
                return;
        }

        openCategoryDetail(id, position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, response stays null, yet bindSections in onCreateView reads from it.
        if (getArguments() != null)
            response = (NovelCategoryResponse) getArguments().getSerializable("NOVEL_CATEGORY_RESPONSE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_novel_category, container, false);

        genresRecycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_genres);

        section1Recycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_section1);
        section2Recycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_section2);
        section3Recycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_section3);
        section4Recycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_section4);
        section5Recycler = (RecyclerView) v.findViewById(R.id.novel_category_rcv_section5);

        section1Container = (LinearLayout) v.findViewById(R.id.novel_category_ll_section1);
        section2Container = (LinearLayout) v.findViewById(R.id.novel_category_ll_section2);
        section3Container = (LinearLayout) v.findViewById(R.id.novel_category_ll_section3);
        section4Container = (LinearLayout) v.findViewById(R.id.novel_category_ll_section4);
        section5Container = (LinearLayout) v.findViewById(R.id.novel_category_ll_section5);

        section1Title = (IranSansTextView) v.findViewById(R.id.novel_category_btn_name_section1);
        section2Title = (IranSansTextView) v.findViewById(R.id.novel_category_btn_name_section2);
        section3Title = (IranSansTextView) v.findViewById(R.id.novel_category_btn_name_section3);
        section4Title = (IranSansTextView) v.findViewById(R.id.novel_category_btn_name_section4);
        section5Title = (IranSansTextView) v.findViewById(R.id.novel_category_btn_name_section5);

        // All five "more" buttons get this fragment as their listener, even when their section is
        // never bound; onClick maps each view id back to its slot.
        v.findViewById(R.id.novel_category_txt_more_section1).setOnClickListener(this);
        v.findViewById(R.id.novel_category_txt_more_section2).setOnClickListener(this);
        v.findViewById(R.id.novel_category_txt_more_section3).setOnClickListener(this);
        v.findViewById(R.id.novel_category_txt_more_section4).setOnClickListener(this);
        v.findViewById(R.id.novel_category_txt_more_section5).setOnClickListener(this);

        // Runs only after every view field is assigned, since bindSection reaches the views
        // through the slot helpers.
        bindSections();

        return v;
    }
}
