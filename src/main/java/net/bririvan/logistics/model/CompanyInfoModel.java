/*
 * Company profile stored in the company_info table through xUtils annotations, and also
 * serializable as a whole. Its columns cover identity, contact details, the arrive_one to
 * arrive_six values, registration photos, login token and review status. pathNum, carNum,
 * commentNum, is_recommend and pahtList have no @Column, so they live only in memory and are lost
 * when a company is read back from the table. getPath reads the PathModel table and keeps the rows
 * whose companyId equals this one.
 */
package net.bririvan.logistics.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bririvan.logistics.base.BaseModel;
import net.bririvan.logistics.utils.DbUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * Serializable, so every field type, including PathModel inside pahtList, must also be
 * serializable, or serializing a company fails.
 */
@Table(name = "company_info")
public class CompanyInfoModel extends BaseModel implements Serializable {
    /**
     * The row key is generated on insert and is independent of companyId, which is the value
     * getPath matches paths on.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    /**
     * Unset int fields such as companyId, pathNum and carNum read as 0, not null.
     */
    @Column(name = "companyId")
    private int companyId;//公司id
    @Column(name = "name")
    private String name;//名称
    @Column(name = "img")
    private String img;//头像
    @Column(name = "address")
    private String address;//地址
    @Column(name = "phone")
    private String phone;//电话
    @Column(name = "brief")
    private String brief;//简介
    private int pathNum;//线路
    private int carNum;//车辆
    /**
     * arrive_one to arrive_six and is_recommend are kept as strings. The getters return them
     * unparsed. The arrive fields start as "", since registering saves the record without them.
     */
    @Column(name = "arrive_one")
    private String arrive_one = "";//当天到
    public String getIs_recommend() {
        return is_recommend;
    }

    public void setIs_recommend(String is_recommend) {
        this.is_recommend = is_recommend;
    }

    /**
     * Also unmapped, so it is null on any company loaded from the table until a setter fills it.
     */
    private String is_recommend;
    public String getArrive_one() {
        return arrive_one;
    }

    public void setArrive_one(String arrive_one) {
        this.arrive_one = arrive_one;
    }

    public String getArrive_three() {
        return arrive_three;
    }

    public String getArrive_two() {
        return arrive_two;
    }

    public void setArrive_two(String arrive_two) {
        this.arrive_two = arrive_two;
    }

    public String getArrive_four() {
        return arrive_four;
    }

    public void setArrive_four(String arrive_four) {
        this.arrive_four = arrive_four;
    }

    public String getArrive_five() {
        return arrive_five;
    }

    public void setArrive_five(String arrive_five) {
        this.arrive_five = arrive_five;
    }

    public String getArrive_six() {
        return arrive_six;
    }

    public void setArrive_six(String arrive_six) {
        this.arrive_six = arrive_six;
    }

    /**
     * These column fields are declared after the getters that read them. Java allows this, and
     * their "" initialisers still run before any constructor body.
     */
    @Column(name = "arrive_two")
    private String arrive_two = "";
    @Column(name = "arrive_three")
    private String arrive_three = "";
    @Column(name = "arrive_four")
    private String arrive_four = "";
    @Column(name = "arrive_five")
    private String arrive_five = "";
    @Column(name = "arrive_six")
    private String arrive_six = "";

    public void setArrive_three(String arrive_three) {
        this.arrive_three = arrive_three;
    }
    /**
     * The output includes phone and address along with the whole path list.
     */
    @Override
    public String toString() {
        // Concatenation prints null fields as the text null. pahtList prints through the list's
        // toString, which calls each PathModel's own toString.
        return "CompanyInfoModel{" +
                "companyId=" + companyId +
                ", name='" + name + '\'' +
                ", img='" + img + '\'' +
                ", address='" + address + '\'' +
                ", phone='" + phone + '\'' +
                ", brief='" + brief + '\'' +
                ", pathNum=" + pathNum +
                ", carNum=" + carNum +
                ", arrive_one=" + arrive_one +
                ", arrive_two=" + arrive_two +
                ", arrive_three=" + arrive_three +
                ", arrive_four=" + arrive_four +
                ", arrive_five=" + arrive_five +
                ", arrive_six=" + arrive_six +
                ", commentNum=" + commentNum +
                ", is_recommend=" + is_recommend +
                ", pahtList=" + pahtList +
                '}';
    }
    /**
     * Unmapped like pathNum, so it survives serialization but not a round trip through the table.
     */
    private int commentNum;//评论
    /**
     * getPahtList and setPahtList follow this spelling, so renaming the field alone leaves the
     * accessors out of step.
     */
    private List<PathModel> pahtList;

    public int getCompanyId() {
        return companyId;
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public int getPathNum() {
        return pathNum;
    }

    public void setPathNum(int pathNum) {
        this.pathNum = pathNum;
    }

    public int getCarNum() {
        return carNum;
    }

    public void setCarNum(int carNum) {
        this.carNum = carNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public List<PathModel> getPahtList() {
        return pahtList;
    }

    public void setPahtList(List<PathModel> pahtList) {
        this.pahtList = pahtList;
    }

    @Column(name = "corpName")
    private String corpName;//法人
    @Column(name = "tel")
    private String tel;//固定电话
    @Column(name = "corpImg")
    private String corpImg;//法人照片
    @Column(name = "businessLicenseImg")
    private String businessLicenseImg;//营业执照照片
    /**
     * The Java field name and the column name differ, so raw queries on the table must use the
     * name in the annotation.
     */
    @Column(name = "torontoHospitalImg")
    private String taxRegistrationImg;//税务登记证照片
    @Column(name = "OPOHTImg")
    private String OPOHTImg;//道路许可证照片
    @Column(name = "companyImg")
    private String companyImg;//公司照片
    /**
     * Stored as a column, so the token is kept with the rest of the profile in the local table.
     * toString leaves it out.
     */
    @Column(name = "token")
    private String token;//登录令牌
    /**
     * Starts as an empty string, so a fresh company has an empty review status rather than null.
     */
    @Column(name = "logistics_status")
    private String logistics_status = "";//审核状态

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCorpImg() {
        return corpImg;
    }

    public void setCorpImg(String corpImg) {
        this.corpImg = corpImg;
    }

    public String getBusinessLicenseImg() {
        return businessLicenseImg;
    }

    public void setBusinessLicenseImg(String businessLicenseImg) {
        this.businessLicenseImg = businessLicenseImg;
    }

    public String getTaxRegistrationImg() {
        return taxRegistrationImg;
    }

    public void setTaxRegistrationImg(String taxRegistrationImg) {
        this.taxRegistrationImg = taxRegistrationImg;
    }

    public String getOPOHTImg() {
        return OPOHTImg;
    }

    public void setOPOHTImg(String OPOHTImg) {
        this.OPOHTImg = OPOHTImg;
    }

    public String getCompanyImg() {
        return companyImg;
    }

    public void setCompanyImg(String companyImg) {
        this.companyImg = companyImg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLogistics_status(String logistics_status) {
        this.logistics_status = logistics_status;
    }

    /**
     * 本公司的线路（数据库中companyId与本公司相同的线路）
     */
    public List<PathModel> getPath(DbUtils db) throws DbException {
        // A new list is always returned. It is empty when nothing matches or when findAll gives
        // null. A DbException from the query goes to the caller.
        List<PathModel> paths = new ArrayList<PathModel>();
        // Every stored path is loaded and filtered in memory, so the cost grows with the whole
        // table, not just this company's share.
        List<PathModel> all = db.getDb().findAll(PathModel.class);
        if (null != all) {
            for (PathModel path : all) {
                // A company whose companyId was never set has 0 here, and so matches every path
                // stored with companyId 0.
                if (path.getCompanyId() == companyId) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }
}
