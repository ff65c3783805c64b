/*
 * Checks the location repository's province list, the city list of each province, and the lookup
 * from a city id back to its province index, including out-of-range input.
 */
package ir.zalredor.lookobook.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import ir.zalredor.lookobook.model.City;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRepositoryTest {

    @Test
    public void provincesCitiesAndLookups() {
        LocationRepository repository = new LocationRepository(RuntimeEnvironment.getApplication());
        List<String> provinces = repository.getProvinces();
        // There are 32 provinces, and the catch-all entry is the last, at index 31.
        assertEquals(32, provinces.size());
        assertEquals("سایر", provinces.get(31));

        // Provinces are numbered from 1 for getCities; "other" has no cities.
        List<City> cities = repository.getCities(8);
        assertTrue(cities.size() > 0);
        assertEquals(0, repository.getCities(32).size());

        City city = cities.get(0);
        int index = repository.findProvinceIndex(Integer.parseInt(city.getId()));
        // findProvinceIndex is zero-based: a city from getCities(8) maps back to index 7, one
        // below the number getCities takes.
        assertEquals(7, index);
        assertEquals(provinces.get(7), repository.getProvinceNameAt(index));

        // An unknown city id gives -1, and getProvinceNameAt(-1) returns an empty string instead
        // of throwing.
        assertEquals(-1, repository.findProvinceIndex(999999));
        assertEquals("", repository.getProvinceNameAt(-1));
    }
}
