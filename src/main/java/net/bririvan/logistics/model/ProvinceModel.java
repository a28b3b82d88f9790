/*
 * Holds a province name and its list of cities; it has getters only, so nothing in the class
 * itself sets these fields.
 */
package net.bririvan.logistics.model;

import java.util.List;

/**
 * 省份
 */
public class ProvinceModel {
    private String name;//名称
    private List<CityModel> cityList;//城市

    public String getName() {
        return name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }
}
