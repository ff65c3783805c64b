/*
 * Read-only pair that Gson fills from locations.json; getId gives the string that
 * LocationRepository.findProvinceIndex compares.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * A city from LocationRepository. The id is a numeric string, unique across provinces, as the
 * server keeps it in fk_city.
 */
public class City implements Serializable {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
