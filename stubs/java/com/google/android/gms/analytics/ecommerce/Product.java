// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served
// here: a product's fields for enhanced e-commerce hits, kept in a map.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A product in a hit: id, name, category, variant, unit price, quantity and list position.
 */
public class Product {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public Product() {
    }

    private Product put(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
        return this;
    }

    public Product setId(String id) {
        return put("id", id);
    }

    public Product setName(String name) {
        return put("nm", name);
    }

    public Product setCategory(String category) {
        return put("ca", category);
    }

    public Product setVariant(String variant) {
        return put("va", variant);
    }

    public Product setPrice(double price) {
        return put("pr", Double.toString(price));
    }

    public Product setQuantity(int quantity) {
        return put("qt", Integer.toString(quantity));
    }

    public Product setPosition(int position) {
        return put("ps", Integer.toString(position));
    }

    /**
     * The fields under the given prefix, e.g. "&pr1" gives "&pr1id", "&pr1nm", ...
     */
    public Map<String, String> build(String prefix) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : fields.entrySet())
            result.put(prefix + entry.getKey(), entry.getValue());
        return result;
    }

    @Override
    public String toString() {
        return "Product" + fields;
    }
}
