/*
 * Holds one vehicle series name. toString wraps it, so a name X prints as CarSeriesModel{name='X'}
 * rather than as the bare name.
 */
package net.bririvan.logistics.model;

/**
 * 车系
 */
public class CarSeriesModel {
    private String name;//名称

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CarSeriesModel{" +
                "name='" + name + '\'' +
                '}';
    }
}
