/*
 * Shows all genres in a RecyclerView with checkboxes, starting from the genres the caller passes
 * as already selected, and returns the checked ones through the abstract onGenresChosen. The
 * selection is tracked only as the id list selectedGenreIds. The constructor seeds it from the
 * preselected genres, the click listener adds or removes ids as boxes change, and the submit
 * button maps the ids back to Genre objects from the full list.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.GenreAdapter;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.widgets.IranSansButton;

import java.util.ArrayList;
import java.util.List;

public abstract class GenreSelectDialog extends Dialog implements View.OnClickListener {

    private boolean cancelable = true;
    RecyclerView genreList;
    GenreAdapter genreAdapter;
    /**
     * Public and not deduplicated on add; the removal loop in the click listener drops every
     * matching entry.
     */
    public List<Integer> selectedGenreIds = new ArrayList<>();
    private List<Genre> allGenres;
    private List<Genre> preselectedGenres;
    /**
     * Reused for every submit and passed to the callback as the same list object.
     */
    private List<Genre> chosenGenres;

    public GenreSelectDialog(Context context, List<Genre> genres, List<Genre> selectedGenres) {
        super(context, R.style.LightDialogTheme);
        this.allGenres = genres;
        this.preselectedGenres = selectedGenres;
        chosenGenres = new ArrayList<>();
        // The constructor reads preselectedGenres, so a null selectedGenres argument fails here.
        for (int i=0; i < preselectedGenres.size(); i++) {
            Genre currentGenre = preselectedGenres.get(i);
            selectedGenreIds.add(currentGenre.getId());
        }
    }

    public abstract void onGenresChosen(List<Genre> genres);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.update_profile_btn_add_genre:
                // Cleared first because the list is reused. The result follows the order of
                // allGenres, not the click order, and includes only ids that appear in allGenres.
                chosenGenres.clear();
                for (int i = 0; i < this.allGenres.size(); i++) {
                    if (selectedGenreIds.contains(allGenres.get(i).getId())) {
                        chosenGenres.add(allGenres.get(i));
                    }
                }
                this.onGenresChosen(chosenGenres);
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_genre);
        this.setCanceledOnTouchOutside(cancelable);
        RecyclerView.LayoutManager llm;

        IranSansButton btnAddGenre = (IranSansButton) findViewById(R.id.update_profile_btn_add_genre);

        btnAddGenre.setOnClickListener(this);

        genreList = (RecyclerView) findViewById(R.id.dialog_genre_rcv_genre_list);
        llm = new LinearLayoutManager(App.getInstance(), LinearLayoutManager.VERTICAL, false);
        genreList.setLayoutManager(llm);
        genreAdapter = new GenreAdapter(4);
        genreList.setAdapter(genreAdapter);
        // Checkboxes start from preselectedGenres, the same genres whose ids the constructor put
        // into selectedGenreIds, so the list and the boxes agree at start.
        genreAdapter.setGenresWithSelection(allGenres, preselectedGenres);

        genreAdapter.setOnGenreClickListener(new GenreAdapter.GenreClickListener() {
            @Override
            public void onGenreClick(Genre genre, View view, int position) {
                CheckBox checkBox = (CheckBox) view;
                // A checked box adds the genre's id and an unchecked one removes it; the two ifs
                // cover both states.
                if (checkBox.isChecked()) {
                    selectedGenreIds.add(genre.getId());
                }
                if (!checkBox.isChecked()) {
                    for (int i=0; i<selectedGenreIds.size(); i++) {
                        if (selectedGenreIds.get(i) == genre.getId()) {
                            // remove(int) removes by index. The i-- keeps the loop on the element
                            // that has shifted into the removed slot, so consecutive matches are
                            // all removed.
                            selectedGenreIds.remove(i--);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
    }
}
