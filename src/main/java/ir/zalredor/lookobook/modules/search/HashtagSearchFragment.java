/*
 * Lists the hashtags from a search result in a vertical list and, on a tap, opens
 * SearchHashtagActivity for that word. onCreateView registers the fragment with its host through a
 * cast to SearchActivity, so it only works inside that activity. After that it waits for onResult
 * to supply hashtags.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.HashtagAdapter;
import ir.zalredor.lookobook.model.Hashtag;
import ir.zalredor.lookobook.model.gson.SearchResult;

public class HashtagSearchFragment extends Fragment implements
        SearchActivity.SearchResultListener {

    private RecyclerView hashtagList;
    private HashtagAdapter hashtagAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hashtag, container, false);
        ((SearchActivity) getActivity()).addResultListener(this);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        hashtagList = view.findViewById(R.id.hashtag_rcv);

        hashtagList.setHasFixedSize(true);
        hashtagList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // The adapter is not attached yet; nothing is shown until showHashtags runs for the first
        // result.
        hashtagAdapter = new HashtagAdapter();
        hashtagAdapter.setOnHashtagClickListener(hashtagListener);
    }

    private HashtagAdapter.HashtagClickListener hashtagListener = new HashtagAdapter.HashtagClickListener() {
        @Override
        public void onHashtagClick(Hashtag hashtag) {
            // The word goes under the "HASHTAG" extra, which SearchHashtagActivity reads in
            // onCreate to title the screen and load its posts.
            startActivity(new Intent(getContext(), SearchHashtagActivity.class)
                    .putExtra("HASHTAG", hashtag.getWord()));
        }
    };

    private void showHashtags(SearchResult result) {
        hashtagAdapter.setHashtags(result.getHashtags());
        // Reattaching on each result makes the list rebind to the new hashtags. Both fields come
        // from initViews, so this depends on onCreateView having run first.
        hashtagList.setAdapter(hashtagAdapter);
    }

    @Override
    public void onResult(SearchResult result) {
        showHashtags(result);
    }
}
