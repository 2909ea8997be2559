// Stand-in for citypickerview, which is not served here: only what this app uses.
package com.lljjcoder.bean;

/** A district picked in JDCityPicker. */
public class DistrictBean {
    private final String name;

    public DistrictBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
