/*
 * Shows a profile's photos in a three-column grid and fetches more pages as the user scrolls. The
 * first photos come from the Profile in the arguments. Each scroll-triggered LoadPhotosTask asks
 * ApiClient2 for the page number held in page, appends the result to the adapter and advances
 * page. Tapping a photo opens PhotoViewerActivity with the photo's pic value.
 */
package ir.zalredor.lookobook.modules.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.GalleryAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Photo;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class GalleryFragment extends Fragment {
    private GalleryAdapter photosAdapter;
    /**
     * Next page number to request. It starts at 2 in onCreate and grows by one only after a
     * non-empty page, so an empty result makes the next scroll ask for the same page again.
     */
    private int page;
    private MaterialProgressBar progressBar;
    private Profile profile;
    private GalleryAdapter.PhotoClickListener photoListener = new GalleryAdapter.PhotoClickListener() {
        @Override
        public void onPhotoClick(Photo photo) {
            startActivity(new Intent(getContext(), PhotoViewerActivity.class).putExtra("IMAGE", photo.getPic()));
        }    
    };

    public static GalleryFragment newInstance(Profile profile){
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view){
        RecyclerView photosRecycler = (RecyclerView) view.findViewById(R.id.profile_gallery_rcv);
        progressBar = (MaterialProgressBar) view.findViewById(R.id.profile_gallery_pgb);

        if (profile.getPhotos() == null || profile.getPhotos().size() == 0) {
            photosRecycler.setVisibility(View.GONE);
            view.findViewById(R.id.gallery_empty_item).setVisibility(View.VISIBLE);
        }
        else {
            photosRecycler.setVisibility(View.VISIBLE);
            view.findViewById(R.id.gallery_empty_item).setVisibility(View.GONE);
        }

        photosRecycler.setHasFixedSize(true);
        // This manager is cast to GridLayoutManager below for the scroll listener, so
        // RtlGridLayoutManager must remain a GridLayoutManager subtype or the cast throws.
        photosRecycler.setLayoutManager(new RtlGridLayoutManager(getContext(), 3));
        photosAdapter = new GalleryAdapter();
        photosAdapter.setPhotos(profile.getPhotos());
        photosRecycler.setAdapter(photosAdapter);
        photosRecycler.addOnScrollListener(new EndlessScrollListener((GridLayoutManager) photosRecycler.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's own page argument is ignored; the requested number comes from the
                // page field.
                new LoadPhotosTask().execute();
            }
        });
        photosAdapter.setOnPhotoClickListener(photoListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profile = (Profile) getArguments().getSerializable("PROFILE");
        }
        this.page = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        bindViews(view);
        return view;
    }

    private class LoadPhotosTask extends AsyncTask<Integer, Void, List<Photo>> {
        private ApiClient2 apiService;

        @Override
        protected List<Photo> doInBackground(Integer... params) {
            return apiService.fetchGallery(profile.getUser_id(), page);
        }

        @Override
        protected void onPostExecute(List<Photo> photos) {
            super.onPostExecute(photos);
            // Example: with page 2, a reply of 12 photos is appended, the adapter is told to
            // redraw, and page becomes 3. An empty reply adds nothing and page stays 2.
            if (photos.size() > 0) {
                photosAdapter.addPhotos(photos);
                photosAdapter.notifyDataSetChanged();
                page++;
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar stays visible until onPostExecute or the presenter's error hook hides it.
            progressBar.setVisibility(View.VISIBLE);

            apiService = new ApiClient2();
            // The presenter's retry runs a new LoadPhotosTask because an AsyncTask instance
            // executes only once. It requests the same page again, since page only advances after
            // a non-empty result.
            new BasePresenter(apiService, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public void retry() {
                    new LoadPhotosTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
    }
}
