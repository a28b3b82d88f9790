package net.bririvan.logistics;

import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The DbUtils rules the login state rests on, through the database replacement. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Test
    public void savedCompanyIsFoundUpdatedKeepingCreateDateAndDroppedOnDeleteAll() throws Exception {
        DbUtils db = new DbUtils(RuntimeEnvironment.getApplication());
        CompanyInfoModel company = new CompanyInfoModel();
        company.setCompanyId(7);
        company.setToken("t1");
        db.save(company);
        CompanyInfoModel stored = db.findFirst(CompanyInfoModel.class);
        assertEquals("t1", stored.getToken());
        assertEquals(7, stored.getCompanyId());
        Date created = stored.getCreateDate();

        Thread.sleep(5);
        stored.setToken("t2");
        db.saveOrUpdate(stored, db.findFirst(CompanyInfoModel.class));
        CompanyInfoModel updated = db.findFirst(CompanyInfoModel.class);
        assertEquals("t2", updated.getToken());
        assertEquals(created, updated.getCreateDate());
        assertEquals(1, db.findAll(CompanyInfoModel.class).size());

        db.deleteAll(CompanyInfoModel.class);
        assertNull(db.findFirst(CompanyInfoModel.class));
    }
}
