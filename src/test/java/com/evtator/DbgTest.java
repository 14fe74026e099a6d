package com.evtator;
import android.content.Intent;
import android.widget.TableLayout;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.*;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Rule public StubServer server = new StubServer();
    @Test public void dbg() throws Exception {
        FindTrainsTest.freshDatabase();
        Main.loadStations(RuntimeEnvironment.getApplication());
        AppUtils.CachedValue.setCachedValue("http://timetable.mmts.stub");
        TrainsTowards t = Robolectric.buildActivity(TrainsTowards.class, new Intent().putExtra("stationId", "161")).setup().get();
        for (int i = 0; i < 60; i++) { Thread.sleep(100); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); }
        for (int id : new int[]{R.id.tbl1traintowards, R.id.tbl2traintowards, R.id.tbl3traintowards, R.id.tbl4traintowards})
            System.out.println("DBG " + ((TableLayout) t.findViewById(id)).getChildCount());
    }
}
