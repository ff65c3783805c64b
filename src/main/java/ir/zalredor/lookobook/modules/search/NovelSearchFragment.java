/*
 * Shows the novels from a search result as a three-column grid and opens a novel screen when one
 * is tapped. onCreateView casts its host to SearchActivity and registers with it, so the fragment
 * only works inside that activity. Every onResult call then replaces the novels in the adapter.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.NovelAdapter2;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.gson.SearchResult;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;

public class NovelSearchFragment extends Fragment implements
        SearchActivity.SearchResultListener {

    private RecyclerView novelList;
    private NovelAdapter2 novelAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel, container, false);
        ((SearchActivity) getActivity()).addResultListener(this);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        novelList = view.findViewById(R.id.novel_rcv);

        novelList.setHasFixedSize(true);
        novelList.setLayoutManager(new RtlGridLayoutManager(getContext(), 3));

        // The adapter stays detached until showNovels runs, so the grid is empty before the first
        // result.
        novelAdapter = new NovelAdapter2();
        novelAdapter.setOnNovelClickListener(novelListener);
    }

    private NovelAdapter2.OnNovelClickListener novelListener = new NovelAdapter2.OnNovelClickListener() {
        @Override
        public void onNovelClick(Novel novel) {
            // The novel's id is passed under the "NOVEL_ID" extra key.
            startActivity(new Intent(getContext(), NovelActivity.class)
                    .putExtra("NOVEL_ID", novel.getId()));
        }
    };

    private void showNovels(SearchResult result) {
        novelAdapter.setNovels(result.getNovels());
        // The adapter is set on every result so the grid rebinds to the new novels. Both fields
        // are created in initViews, so this needs onCreateView to have run.
        novelList.setAdapter(novelAdapter);
    }

    @Override
    public void onResult(SearchResult result) {
        showNovels(result);
    }
}
