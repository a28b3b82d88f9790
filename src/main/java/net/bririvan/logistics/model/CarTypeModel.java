/*
 * Plain data holder for a car type: a name plus its list of CarSeriesModel entries, filled either
 * through the two-argument constructor or through the setters; toString prints the name and
 * delegates to the list's own toString.
 */
package net.bririvan.logistics.model;

import java.util.List;

public class CarTypeModel {

    public CarTypeModel(){}

    public CarTypeModel(String name, List<CarSeriesModel> seriesList) {
        this.name = name;
        this.seriesList = seriesList;
    }

    @Override
    public String toString() {
        return "CarTypeModel{" +
                "name='" + name + '\'' +
                ", seriesList=" + seriesList +
                '}';
    }

    private String name;

    /**
     * 车系
     */
    private List<CarSeriesModel> seriesList;

    public List<CarSeriesModel> getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(List<CarSeriesModel> seriesList) {
        this.seriesList = seriesList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
