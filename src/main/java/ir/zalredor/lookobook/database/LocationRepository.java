/*
 * Loads the bundled location list once, in the constructor, into a list of Province entries and
 * answers every later lookup from memory. Provinces are addressed two ways that must not be mixed:
 * getCities takes a 1-based number, while getProvinces, findProvinceIndex and getProvinceNameAt
 * use 0-based positions. A stored city id goes through findProvinceIndex and then
 * getProvinceNameAt to get a province name. No lookup throws for an unknown number or id; each
 * returns an empty list, an empty string or -1 instead.
 */
package ir.zalredor.lookobook.database;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.zalredor.lookobook.model.City;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offline source of Iran's provinces and their cities, read from the asset locations.json that
 * ships with the app. The file is a JSON array of {name, cities: [{id, name}]}; its order is the
 * province order shown to the user. The first 31 entries are the provinces, and entry 31 (0-based)
 * is "سایر" (other), which has no cities: choosing it switches the caller to a typed city name.
 * City ids are numeric strings, unique across provinces, as the server keeps them in fk_city.
 */
public class LocationRepository {

    /**
     * Opened from the app's assets, so the file must sit at the root of assets under exactly this
     * name.
     */
    private static final String ASSET_NAME = "locations.json";

    private final List<Province> provinces;

    /**
     * Reads the whole asset at once; it is a few kilobytes.
     */
    public LocationRepository(Context context) {
        try (InputStream in = context.getAssets().open(ASSET_NAME);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass carries the full List<Province> type, which a plain
            // List.class could not, so Gson builds Province objects rather than maps.
            List<Province> read = new Gson().fromJson(reader, new TypeToken<List<Province>>() {
            }.getType());
            // Gson yields null for an empty asset; the fallback keeps provinces non-null, so every
            // method below can loop over it without a check.
            provinces = read != null ? read : new ArrayList<Province>();
        } catch (IOException e) {
            // Unchecked, so a missing or unreadable asset makes construction fail outright instead
            // of leaving an empty repository.
            throw new IllegalStateException("Cannot read asset " + ASSET_NAME, e);
        }
    }

    /**
     * Province names in display order, 0-based; position + 1 is the number getCities takes.
     */
    public List<String> getProvinces() {
        // A new list on each call, so changing it leaves the repository's data as it was.
        List<String> names = new ArrayList<>();
        for (Province province : provinces) {
            names.add(province.name);
        }
        return names;
    }

    /**
     * The cities of the province numbered provinceNo, counted from 1. An unknown number, or the
     * last entry ("other"), gives an empty list.
     */
    public List<City> getCities(int provinceNo) {
        // With the 32 entries described above, 1 to 32 are valid and 0 or 33 give an empty list.
        if (provinceNo < 1 || provinceNo > provinces.size()) {
            return Collections.emptyList();
        }
        List<City> cities = provinces.get(provinceNo - 1).cities;
        // An entry with no cities key, such as the last one, leaves cities null after parsing.
        return cities != null ? cities : Collections.<City>emptyList();
    }

    /**
     * The 0-based index of the province that holds the city with this id, or -1 when no province
     * does. The index is the one getProvinces and getProvinceNameAt use.
     */
    public int findProvinceIndex(int cityId) {
        // The int is turned into text because ids are kept as strings, so 42 matches "42" but not
        // "042".
        String id = String.valueOf(cityId);
        for (int i = 0; i < provinces.size(); i++) {
            List<City> cities = provinces.get(i).cities;
            if (cities == null) {
                continue;
            }
            for (City city : cities) {
                // Called on the search id, so a city with a null id is passed over rather than
                // throwing.
                if (id.equals(city.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The name of the province at a 0-based index, as found by findProvinceIndex; an empty string
     * for an index out of range (such as -1). The profile screen shows it before the city's name,
     * the same "province  ,  city" title the city dialog builds.
     */
    public String getProvinceNameAt(int index) {
        if (index < 0 || index >= provinces.size()) {
            return "";
        }
        return provinces.get(index).name;
    }

    /**
     * One entry of locations.json.
     */
    private static class Province {
        /**
         * Gson fills these by field name from the JSON keys name and cities.
         */
        String name;
        List<City> cities;
    }
}
