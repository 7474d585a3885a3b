/*
 * Looks up one product's config string in the app's startup data. It does this in the constructor
 * by scanning the "products" list for a matching instanceId. The config stays "{}" when there is
 * no startup data, "products" is not a list, or nothing matches. If several products match, the
 * last one wins.
 */
package com.pelnobex.campusm.iaap;

import com.pelnobex.campusm.cmApp;

import java.util.List;
import java.util.Map;

/** A product of the current profile's startup data, found by its instance id. */
public class ProductsDataModel {
    private final String productInstanceId;
    private String productConfig = "{}";

    public ProductsDataModel(cmApp app, String instanceId) {
        productInstanceId = instanceId;
        Object products = app.startupData == null ? null : app.startupData.get("products");
        if (products instanceof List) {
            for (Object product : (List<?>) products) {
                Map<?, ?> p = (Map<?, ?>) product;
                if (p.get("instanceId").equals(instanceId)) {
                    productConfig = (String) p.get("productConfig");
                }
            }
        }
    }

    public String getProductConfig() {
        return productConfig;
    }

    public String getProductInstanceId() {
        return productInstanceId;
    }
}
