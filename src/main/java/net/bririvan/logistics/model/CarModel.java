/*
 * Plain data holder for one vehicle: numeric ids, then brand, series, plate, both weights and a
 * photo reference, all as strings. The weights carry no unit or parsing here, so any arithmetic on
 * them needs the caller to convert first.
 */
package net.bririvan.logistics.model;

/**
 * 车辆
 */
public class CarModel {
    /**
     * An unset id reads as 0, which cannot be told apart from a real id of 0.
     */
    private int carId;//车辆id
    private int companyId;//公司id
    private String name;//品牌
    private String series;//车系
    private String licence;//车牌号
    private String carWeight;//车重
    private String loadWeight;//载重
    private String carImg;//车辆照片

    public int getCarId() {
        return carId;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getLicence() {
        return licence;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public String getCarWeight() {
        return carWeight;
    }

    public void setCarWeight(String carWeight) {
        this.carWeight = carWeight;
    }

    public String getLoadWeight() {
        return loadWeight;
    }

    public void setLoadWeight(String loadWeight) {
        this.loadWeight = loadWeight;
    }

    public String getCarImg() {
        return carImg;
    }

    public void setCarImg(String carImg) {
        this.carImg = carImg;
    }
}
