/*
 * Pairs five product kinds with the codes "01" to "05" and looks a code back up to its constant.
 */
package com.pelsavio.xfj.common.enums;

public enum ProductType {
    PRODUCT_TYPE_XFJ("01"),
    PRODUCT_TYPE_JHQ("02"),
    PRODUCT_TYPE_KZQ("03"),
    PRODUCT_TYPE_XDJ("04"),
    PRODUCT_TYPE_KT("05");
    private final String productType;

    public String getProductType() {
        return productType;
    }

    ProductType(String productType) {
        this.productType = productType;
    }

    /**
     * A linear scan over values(): "03" returns PRODUCT_TYPE_KZQ, while an unknown code or null
     * returns null, so callers must check the result.
     */
    public static ProductType getProductType(String productType) {
        ProductType[] values = ProductType.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getProductType().equals(productType)) {
                return values[i];
            }
        }
        return null;
    }
}
