// Stand-in for citypickerview, which is not served here: only what this app uses.
package com.lljjcoder.bean;

/** A city picked in JDCityPicker. */
public class CityBean {
    private final String name;

    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
