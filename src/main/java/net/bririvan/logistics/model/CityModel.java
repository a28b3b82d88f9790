/*
 * Holds a city name, which this class exposes only for reading.
 */
package net.bririvan.logistics.model;

/**
 * 城市
 */
public class CityModel {
    private String name;//名称

    public String getName() {
        return name;
    }
}
