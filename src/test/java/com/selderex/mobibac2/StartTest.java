/*
 * Robolectric tests of the app's start: a normal launch through the splash to the subject list, a
 * splash reopened with firstLaunch false that only reports back, and an upgrade from version code
 * 13 that must flag a data reset. setUp calls AppRunner.resetProcess and then skipOptins; each
 * test seeds preferences or the database after that and before starting the app.
 */
package com.selderex.mobibac2;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.helper.DataMethods;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.GlobalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void launcherReachesTheHomeListOfSubjects() throws Exception {
        // The lesson is recorded before launch, so the progress the splash computes has one seen
        // page to count.
        ContentProgress seen = new ContentProgress(null, new Date(), "mat", "mat_c1", "1", "page");
        DataMethods.getInstance(AppRunner.context()).addContentProgress(seen);

        MainActivity main = AppRunner.start().get();

        assertTrue(AppRunner.center(main) instanceof MainFragment);
        ListView subjects = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        TextView title = (TextView) subjects.getChildAt(0).findViewById(R.id.subject_header_text);
        assertEquals("Mathématiques", title.getText().toString());
        // the splash filled the progress store: one lesson of five seen
        assertEquals(20, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 0));
        // 14 is the version code the launch is expected to store; the upgrade test starts from 13
        // and expects the same value afterwards.
        assertEquals(14, GlobalPreferences.getInstance().getLastVersionCode());
        // The default is true, so this passes only if the launch puts the extra explicitly as
        // false.
        assertFalse(main.getIntent().getBooleanExtra("needDataReset", true));
    }

    @Test
    public void splashStartedForAnAdReturnsWithoutStartingMain() throws Exception {
        // firstLaunch false marks a splash opened again rather than at app start.
        Intent again = new Intent(AppRunner.context(), SplashActivity.class).putExtra("firstLaunch", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, again).setup().get();

        // A null from runSplash means no MainActivity was started.
        assertNull(AppRunner.runSplash(splash));
        assertTrue(splash.isFinishing());
        assertTrue(shadowOf(splash).getResultIntent().hasExtra("isInForeground"));
        // The test expects the next ad to be scheduled after now once the splash has run.
        assertTrue(AdsHelper.getInstance().getNextAdsDisplayTime() > System.currentTimeMillis());
    }

    @Test
    public void upgradeThatResetsTheSimulatorDataIsReported() throws Exception {
        Context context = AppRunner.context();
        // commit rather than apply, so 13 is stored before the app starts; 13 is below 14, which
        // makes this launch an upgrade.
        context.getSharedPreferences("mobiBacGlobal", Context.MODE_PRIVATE).edit().putInt("lastVersionCode", 13).commit();
        // the simulator database as an older version left it
        android.database.sqlite.SQLiteDatabase old = new com.selderex.mobibac2.helper.AndroidUtils()
                .openWritableDatabase("tes_simulator.db", context, 5);
        // Version 4 is written after opening, so the file carries an older version number when the
        // app starts.
        old.setVersion(4);
        old.close();

        MainActivity main = AppRunner.start().get();

        // The default is false here, the opposite of the first test, so only an explicit true
        // passes.
        assertTrue(main.getIntent().getBooleanExtra("needDataReset", false));
        assertEquals(14, GlobalPreferences.getInstance().getLastVersionCode());
    }
}
