/*
 * Shows a novel's posts as a vertical list of cards and lets the user flip their order.
 * newInstance stores the Novel in the arguments bundle, onCreate reads it back into the novel
 * field, and onCreateView builds the list from novel.getPosts() through a PostAdapter given a
 * fixed color palette. Taps on hashtags, pages and post titles reach postListener through the
 * adapter and open the matching search, page or post-detail screen with one extra. The sort button
 * asks the adapter to toggle its order and relabels the text and arrow icon from the returned
 * flag.
 */
package ir.zalredor.lookobook.modules.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PostAdapter;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

import java.util.ArrayList;
import java.util.List;

public class NovelIndexFragment
        extends Fragment
        implements View.OnClickListener {

    /**
     * Set from the "NOVEL" argument in onCreate; initViews reads its posts, which works because
     * the lifecycle runs onCreate before onCreateView.
     */
    private Novel novel;

    /**
     * Kept as fields because onClick toggles this adapter's order and then rewrites the two sort
     * views.
     */
    private PostAdapter postsAdapter;
    private IranSansTextView sortText;
    private MaterialIconTextView sortIcon;

    /**
     * Hashtag, page and title taps each start an activity carrying one extra, keyed "HASHTAG",
     * "PAGE_ID" and "POST_ID".
     */
    private PostAdapter.PostActionListener postListener = new PostAdapter.PostActionListener() {
        @Override public void onHashtagClicked (String hashtag) {
            startActivity(new Intent(getContext(), SearchHashtagActivity.class)
            .putExtra("HASHTAG", hashtag));

        }

        @Override
        public void onPageClicked(Page page) {
            startActivity(new Intent(getContext(), PageActivity.class)
            .putExtra("PAGE_ID", page.getPid()));
        }

        @Override
        public void onSourceClicked(int novelId) {

        }

        @Override
        public void onShareClicked(int postId) {

        }

        @Override
        public void onLikesClicked(Post post) {

        }

        @Override
        public void onCommentsClicked(Post post) {

        }

        @Override
        public void onTitleClicked(Post post) {
            startActivity(new Intent(getActivity(), PostDetailActivity.class)
            .putExtra("POST_ID", post.getId()));

        }

        @Override
        public void onPostClicked(Post post) {

        }

        @Override
        public void onImageClicked(Post post) {

        }

        @Override
        public void onPostLiked(Post post) {

        }

        @Override
        public void onReadClicked(Post post) {

        }

        @Override
        public void onPostManaged(Post post, int position) {

        }
    };

    /**
     * Builds a new list of twelve color resource ids, in a fixed order, which the adapter receives
     * through setColorIds.
     */
    private List<Integer> getCardColors () {
        List<Integer> colors = new ArrayList<>();
        colors.add(R.color.pink300);
        colors.add(R.color.indigo500);
        colors.add(R.color.purple400);
        colors.add(R.color.cyan400);
        colors.add(R.color.yellow600);
        colors.add(R.color.teal300);
        colors.add(R.color.red500);
        colors.add(R.color.green400);
        colors.add(R.color.blue500);
        colors.add(R.color.orange600);
        colors.add(R.color.deepPurple300);
        colors.add(R.color.brown400);
        return colors;
    }

    private void initViews (View view) {
        RecyclerView postsRcv = view.findViewById(R.id.novel_index_rcv_posts);
        sortText = view.findViewById(R.id.novel_index_txt_sort);
        sortIcon = view.findViewById(R.id.novel_index_txt_sort_icon);

        // setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size,
        // and nested scrolling is off so the list sends no nested scroll events to a scrolling
        // parent.
        postsRcv.setHasFixedSize(true);
        postsRcv.setNestedScrollingEnabled(false);
        postsRcv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        postsAdapter = new PostAdapter(novel.getPosts());
        postsAdapter.setColorIds(getCardColors());
        postsRcv.setAdapter(postsAdapter);
        postsAdapter.setListener(postListener);

        // The fragment itself handles this click, choosing by view id in onClick.
        view.findViewById(R.id.novel_index_btn_sort).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.novel_index_btn_sort: {
                // toggleOrder() reverses the list and reports the new order
                if (postsAdapter.toggleOrder()) {
                    // A true result pairs the first label with a down arrow and false pairs the
                    // other with an up arrow, so the text and icon always follow the order the
                    // adapter reports.
                    sortText.setText("\u0627\u0632 \u0627\u0628\u062a\u062f\u0627 \u0628\u0647 \u0627\u0646\u062a\u0647\u0627");
                    sortIcon.setText(getString(R.string.mi_arrow_down));
                } else {
                    sortText.setText("\u0627\u0632 \u0627\u0646\u062a\u0647\u0627 \u0628\u0647 \u0627\u0628\u062a\u062f\u0627");
                    sortIcon.setText(getString(R.string.mi_arrow_up));
                }
            }
        }
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment, so the novel
     * travels through newInstance's arguments.
     */
    public NovelIndexFragment() { }

    /**
     * Packs the novel as a Serializable under "NOVEL"; the arguments come back when the framework
     * re-creates the fragment, where constructor parameters would be lost.
     */
    public static NovelIndexFragment newInstance(Novel novel) {
        NovelIndexFragment fragment = new NovelIndexFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("NOVEL", novel);
        fragment.setArguments(bundle);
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
        View view = inflater.inflate(R.layout.fragment_novel_index, container, false);
        initViews(view);
        return view;
    }

}
