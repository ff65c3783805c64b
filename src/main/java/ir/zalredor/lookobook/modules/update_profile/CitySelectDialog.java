/*
 * Lets the user pick a province and a city from two spinners filled from LocationRepository, or
 * type a city name by hand. The result goes back through the abstract onCitySelected as a display
 * title and a city id. The province listener rebuilds the city list and its adapter on every
 * change. The city listener records the chosen name and id from the parallel lists cities and
 * cityNames. Province position 31 switches the layout to a free-text field and sets
 * selectedProvince to an empty string, and onClick reads that value to decide which kind of title
 * to build.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.LocationRepository;
import ir.zalredor.lookobook.model.City;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;

public abstract class CitySelectDialog extends Dialog implements View.OnClickListener {

    /**
     * cities and cityNames are rebuilt together on each province change, so index i in the city
     * spinner refers to the same City in both lists.
     */
    ArrayList<City> cities;
    ArrayList<String> cityNames = new ArrayList<>();
    ArrayAdapter<String> cityAdapter;
    IranSansEditText cityNameInput;
    /**
     * Set by the city spinner listener. In the typed-name path onClick overwrites selectedCity
     * with the typed text and selectedCityId with an empty id.
     */
    String selectedCity;
    String selectedCityId;
    private String selectedProvince;

    private boolean cancelable = true;

    public CitySelectDialog(Context context) {
        super(context, R.style.LightDialogTheme);
    }

    public abstract void onCitySelected(String cityName, String cityId);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_profile_submit_city_btn:
                String locationTitle;
                // In the typed path the text is read again at submit time, because the value
                // stored when position 31 was selected was taken before the user typed anything.
                if (selectedProvince == "") {
                    selectedCity = cityNameInput.getText().toString();
                    selectedCityId = "";
                    locationTitle = selectedCity;
                } else {
                    // Example: province P and city C give the title "P  ,  C", with two spaces on
                    // each side of the comma; the id is the one the city listener last stored.
                    locationTitle = selectedProvince + "  ,  " + selectedCity;
                }

                this.onCitySelected(locationTitle, selectedCityId);
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city);

        this.setCanceledOnTouchOutside(cancelable);

        IranSansButton btnSubmitCity = (IranSansButton) findViewById(R.id.update_profile_submit_city_btn);

        btnSubmitCity.setOnClickListener(this);

        // get provinces

        final LocationRepository repository = new LocationRepository(this.getContext());

        // Province position i is later looked up with getCities(i + 1), so the order returned by
        // getProvinces ties each spinner position to a repository province id.
        final ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.row_spn, repository.getProvinces());
        provinceAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        Spinner spnProvince = (Spinner) findViewById(R.id.spinner);
        spnProvince.setAdapter(provinceAdapter);

        final Spinner spnCity = (Spinner) findViewById(R.id.spinner_city);
        cityNameInput = (IranSansEditText) findViewById(R.id.update_profile_dialog_edt_city_name_);
        final IranSansTextView cityLabel = (IranSansTextView) findViewById(R.id.update_profile_dialog_city_select_city);
        final IranSansTextView provinceLabel = (IranSansTextView) findViewById(R.id.update_profile_dialog_city_select_province);


        // listen for province change
        spnProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 31 hides the city spinner and both labels and shows the free-text field
                // instead; no cities are loaded for it.
                if (i == 31) {
                    cityNameInput.setVisibility(View.VISIBLE);
                    spnCity.setVisibility(View.GONE);
                    cityLabel.setVisibility(View.GONE);
                    provinceLabel.setVisibility(View.GONE);
                    selectedProvince = "";
                    selectedCity = cityNameInput.getText().toString();
                } else {
                    cityNameInput.setVisibility(View.GONE);
                    spnCity.setVisibility(View.VISIBLE);
                    cityLabel.setVisibility(View.VISIBLE);
                    provinceLabel.setVisibility(View.VISIBLE);
                    // Example: the first province, at position 0, loads getCities(1). The list is
                    // copied into a new ArrayList so it can be indexed in step with cityNames.
                    cities = new ArrayList<>(repository.getCities(i+1));
                    // cityNames is reused rather than replaced, so it is cleared before being
                    // refilled for the new province.
                    cityNames.clear();
                    for (City city : cities) {
                        cityNames.add(city.getName());
                    }

                    selectedProvince = provinceAdapter.getItem(i);
                    // A fresh adapter is built over cityNames on each province change and set on
                    // the city spinner.
                    cityAdapter = new ArrayAdapter<>(getContext(), R.layout.row_spn, cityNames);
                    cityAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);

                    spnCity.setAdapter(cityAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Name and id are read at the same index from cityAdapter and cities, which
                // depends on the two lists being built together in the province listener.
                selectedCity = cityAdapter.getItem(i);
                City city = cities.get(i);
                selectedCityId = city.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
    }
}
