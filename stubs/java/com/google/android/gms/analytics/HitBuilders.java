// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served
// here: builders collect the hit's fields (measurement protocol keys such as "&t", "&ec") in a
// map for Tracker.send.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders for the kinds of hits the app sends.
 */
public class HitBuilders {

    /**
     * Common part: the fields, products, impressions and product action of one hit.
     */
    public static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> map = new LinkedHashMap<>();
        private final List<Product> products = new ArrayList<>();
        private final Map<String, List<Product>> impressions = new LinkedHashMap<>();
        private ProductAction productAction;

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            // A null value is dropped in this stub, unlike Google Analytics, whose HitBuilder
            // stores it under its name and skips only a null name.
            if (name != null && value != null)
                map.put(name, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            if (product != null)
                products.add(product);
            return (T) this;
        }

        /**
         * A product seen in the named list (e.g. the menu).
         */
        @SuppressWarnings("unchecked")
        public T addImpression(Product product, String impressionList) {
            if (product == null)
                return (T) this;

            String list = impressionList == null ? "" : impressionList;
            List<Product> listProducts = impressions.get(list);
            if (listProducts == null) {
                listProducts = new ArrayList<>();
                impressions.put(list, listProducts);
            }
            listProducts.add(product);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            this.productAction = action;
            return (T) this;
        }

        /**
         * The hit's fields. Products are numbered from 1 ("&pr1id"), impression lists and their
         * products too ("&il1nm", "&il1pi1id").
         */
        public Map<String, String> build() {
            Map<String, String> result = new HashMap<>(map);

            if (productAction != null)
                result.putAll(productAction.build());

            int productIndex = 1;
            for (Product product : products)
                result.putAll(product.build("&pr" + productIndex++));

            int listIndex = 1;
            for (Map.Entry<String, List<Product>> entry : impressions.entrySet()) {
                String listPrefix = "&il" + listIndex++;
                result.put(listPrefix + "nm", entry.getKey());

                int impressionIndex = 1;
                for (Product product : entry.getValue())
                    result.putAll(product.build(listPrefix + "pi" + impressionIndex++));
            }

            return result;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {

        public TimingBuilder() {
            set("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        /**
         * The timing in milliseconds.
         */
        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }
    }
}
