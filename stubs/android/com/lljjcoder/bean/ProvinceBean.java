// Stand-in for citypickerview, which is not served here: only what this app uses.
package com.lljjcoder.bean;

/** A province picked in JDCityPicker. */
public class ProvinceBean {
    private final String name;

    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
