/*
 * Covers two screens that work apart from the society tables. One is OtherActivity, whose student
 * fields must match the first student the running services provide. The other is DatabaseHelper,
 * whose records are stored locally and written to the log by getrecords.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OtherTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void studentDetailsShowTheApisFirstStudent() {
        Activity screen = Robolectric.buildActivity(OtherActivity.class).setup().get();
        // Expected order: email, mobile, sex, student id, name.
        assertEquals(Arrays.asList("meera.iyer@example.org", "9876501234", "F", "301", "Meera Iyer"),
                Arrays.asList(StandIns.text(screen, R.id.txt_emailid), StandIns.text(screen, R.id.txt_mobileno),
                        StandIns.text(screen, R.id.txt_sex), StandIns.text(screen, R.id.txt_studentid),
                        StandIns.text(screen, R.id.txt_studentname)));
    }

    @Test
    public void recordsAreStoredAndLogged() {
        // The expected ids 1 and 2 show the helper's table is empty when this test starts.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insertrecord("Asha", "Rao", "4412345", "asha@example.com");
        helper.insertrecord("Bala", "Nair", "n/a", "bala@example.com");
        // Earlier log lines are dropped so only the output of getrecords is compared.
        ShadowLog.clear();
        helper.getrecords();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.add(item.tag + "=" + item.msg);
        }
        // Each record gives four log lines, and the last ID tag carries the third argument, not
        // the row id.
        assertEquals(Arrays.asList("ID=1", "Name=Asha", "Surname=Rao", "ID=4412345",
                "ID=2", "Name=Bala", "Surname=Nair", "ID=n/a"), logged);
    }
}
