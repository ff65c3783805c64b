/*
 * Renders a user's biography from a Profile passed in the fragment arguments. newInstance stores
 * the Profile under "PROFILE", onCreate reads it back into the profile field, and onCreateView
 * inflates the layout and passes it to bindViews, so bindViews depends on onCreate having run
 * first. bindViews first decides whether to show a whole-page empty placeholder. It then shows
 * each row whose value is set and fills its text, mapping the codes for education, gender and
 * marriage to the label arrays.
 */
package ir.zalredor.lookobook.modules.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.GenreAdapter;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;

public class BiographyFragment extends Fragment {
    private GenreAdapter genreAdapter;
    private RecyclerView genresRecycler;
    private IranSansTextView birthDayText, cityText, gradeText, genderText, marriageText, aboutMeText, telegramText, instagramText, mailText, jobText;
    private Profile profile;
    private ArrayList<Genre> genres;

    /**
     * Indexed directly by the education code, so the profile's education must be a decimal string
     * from 0 to 6. Index 0 pairs with the "0" code, which the rest of the class treats as unset.
     */
    private String[] educationLabels = {"هیچکدام", "دانش آموز", "دیپلم", "فوق دیپلم", "کارشناسی", "کارشناسی ارشد", "دکترا"};
    /**
     * Only indexes 1 and 2 are read, for the "f" and "m" gender codes; index 0 is never used
     * because "ns" and "" hide the row.
     */
    private String[] genderLabels = {"هیچکدام", "زن", "مرد"};
    /**
     * Indexed by the marriage code parsed as an integer, so that code must be 0 to 2; "0" never
     * reaches this array because it hides the row.
     */
    private String[] marriageLabels = {"هیچکدام", "مجرد", "متاهل"};

    /**
     * Builds the fragment with its Profile in the arguments bundle; a fragment created without
     * these arguments keeps profile null, and bindViews throws on its first profile access.
     */
    public static BiographyFragment newInstance(Profile profile){
        BiographyFragment fragment = new BiographyFragment();
        Bundle args = new Bundle();
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view){
        birthDayText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_birth_day);
        cityText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_city);
        gradeText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_grade);
        genderText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_gender);
        marriageText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_marriage);
        genresRecycler = (RecyclerView) view.findViewById(R.id.profile_bio_rcv_genres);
        aboutMeText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_aboutme);
        telegramText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_telegram);
        instagramText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_instagram);
        mailText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_mail);
        jobText = (IranSansTextView) view.findViewById(R.id.profile_bio_txt_job);

        //show empty item if everything is empty

        if (profile.getBirth().equals("0000-00-00") && profile.getBirth_no().equals("0000-00-00") && (profile.getFkcity_name() == null || profile.getFkcity_name().length() ==0) &&
                (profile.getCity_name() == null || profile.getCity_name().length() == 0) &&
                profile.getGender().equals("ns") && profile.getEducation().equals("0") && (profile.getField() == null || profile.getField().isEmpty()) &&
                profile.getMarriage().equals("0") && (profile.getAbout_me() == null || profile.getAbout_me().isEmpty()) &&
                (profile.getTelegram_id() == null || profile.getTelegram_id().isEmpty()) && (profile.getInstagram_id() == null || profile.getInstagram_id().isEmpty()) &&
                (profile.getMail() == null || profile.getMail().isEmpty()) && (profile.getJob() == null || profile.getJob().isEmpty()) && (profile.getGenre() == null || profile.getGenre().isEmpty())){
            // The placeholder shows only when every checked value is unset at once: both dates
            // equal "0000-00-00", both city names null or empty, gender "ns", education and
            // marriage "0", and field, about-me, social ids, mail, job and genres null or empty.
            // Any single set value hides it.
            view.findViewById(R.id.bio_empty_item).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.bio_empty_item).setVisibility(View.GONE);
        }

        //show birth date if there is any

        if (profile.getBirth() != null && !profile.getBirth().isEmpty() && !profile.getBirth_no().equals("0000-00-00")){
            // The text comes from getBirth, but the test also requires getBirth_no to differ from
            // "0000-00-00". No row in this method is ever set back to GONE, so each row keeps the
            // layout's initial visibility unless its value is set.
            view.findViewById(R.id.birth_day_root).setVisibility(View.VISIBLE);
            birthDayText.setText(profile.getBirth());
        }

        // Either city name is enough to show the row. When both are present the fkcity name wins,
        // e.g. fkcity "A" and city "B" displays "A".
        if ((profile.getFkcity_name() != null && profile.getFkcity_name().length() > 0) || (profile.getCity_name() != null && profile.getCity_name().length() > 0)){
            view.findViewById(R.id.city_root).setVisibility(View.VISIBLE);
            if (profile.getFkcity_name() != null && profile.getFkcity_name().length() > 0)
                cityText.setText(profile.getFkcity_name());
            else
                cityText.setText(profile.getCity_name());
        }


        //show education
        if (!profile.getEducation().equals("0") || (profile.getField() != null && !profile.getField().isEmpty())){
            // A set field alone also shows the row, even with education "0", and then the index-0
            // label is placed before the field. Example: education "4" with field "X" gives
            // educationLabels[4] + "  ,  " + "X".
            view.findViewById(R.id.grade_root).setVisibility(View.VISIBLE);
            if (profile.getField() != null && !profile.getField().isEmpty()){
                gradeText.setText(educationLabels[Integer.valueOf(profile.getEducation())] + "  ,  " + profile.getField());
            }
            else {
                gradeText.setText(educationLabels[Integer.valueOf(profile.getEducation())]);
            }
        }

        //show gender
        if (!profile.getGender().equals("ns") && !profile.getGender().equals("")) {
            view.findViewById(R.id.gender_root).setVisibility(View.VISIBLE);

            // A gender code other than "ns", "", "f" or "m" still makes the row visible but leaves
            // its text as the layout set it.
            if (profile.getGender().equals("f")) {
                genderText.setText(genderLabels[1]);
            } else if (profile.getGender().equals("m")) {
                genderText.setText(genderLabels[2]);
            }
        }

        //show marriage status

        if (!profile.getMarriage().equals("0")){
            view.findViewById(R.id.marriage_root).setVisibility(View.VISIBLE);
            // Example: marriage "1" shows marriageLabels[1]; a non-numeric code makes
            // Integer.valueOf throw NumberFormatException.
            marriageText.setText(marriageLabels[Integer.valueOf(profile.getMarriage())]);
        }

        //show about me if there is any

        if (profile.getAbout_me() != null && !profile.getAbout_me().isEmpty()){
            view.findViewById(R.id.aboutme_root).setVisibility(View.VISIBLE);
            aboutMeText.setText(profile.getAbout_me());
        }

        //show telegram id

        if (profile.getTelegram_id() != null && !profile.getTelegram_id().isEmpty()){
            view.findViewById(R.id.telegram_root).setVisibility(View.VISIBLE);
            // An at sign is prepended for display, so the id "abc" shows as "@abc"; the Instagram
            // row below does the same.
            telegramText.setText("@" + profile.getTelegram_id());
        }

        //show instagram id

        if (profile.getInstagram_id() != null && !profile.getInstagram_id().isEmpty()) {
            view.findViewById(R.id.instagram_root).setVisibility(View.VISIBLE);
            instagramText.setText("@" + profile.getInstagram_id());
        }

        //show mail

        if (profile.getMail() != null && !profile.getMail().isEmpty()){
            view.findViewById(R.id.mail_root).setVisibility(View.VISIBLE);
            mailText.setText(profile.getMail());
        }

        //show job

        if (profile.getJob() != null && !profile.getJob().isEmpty()){
            view.findViewById(R.id.job_root).setVisibility(View.VISIBLE);
            jobText.setText(profile.getJob());
        }

        //show genres

        if (profile.getGenre() != null && !profile.getGenre().isEmpty()){
            view.findViewById(R.id.genre_root).setVisibility(View.VISIBLE);
            // The adapter receives its own ArrayList copy of the genres, not the profile's list
            // itself.
            genres = new ArrayList<>(profile.getGenre());
            // The horizontal manager has reverseLayout true, so the first genre is placed where
            // the last would normally go.
            genresRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
            genreAdapter = new GenreAdapter(3);
            genresRecycler.setAdapter(genreAdapter);
            genreAdapter.setGenres(genres);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The Profile is read back from the arguments on every creation, including re-creation
            // by the framework, so profile is set before onCreateView calls bindViews.
            profile = (Profile) getArguments().getSerializable("PROFILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biography, container, false);
        bindViews(view);
        return view;
    }
}
