package com.pelvomex.mdm.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDMLibTest {

    private Activity activity;
    private Handler handler;
    private final String[] result = new String[2];

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper());
        MDMLib.setOnMangobananaCompleteListener((code, message) -> {
            result[0] = code;
            result[1] = message;
        });
    }

    @After
    public void tearDown() {
        MDMLib.setOnMangobananaCompleteListener(null);
    }

    private void run(String companyCode, String host) {
        MDMLib.mangobanana(activity, handler, companyCode, host, "", "user");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyCompanyCodeIsABadParameter() {
        run("", "localhost");
        assertEquals(ErrorCode.CHECK_BAD_PARAMETER_CODE, result[0]);
        assertEquals("파라미터가 잘못 입력되었습니다.", result[1]);
    }

    @Test
    public void noActiveNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        run("company", "localhost");
        assertEquals(ErrorCode.CHECK_CANNOT_USE_NETWORK_CODE, result[0]);
    }
}
