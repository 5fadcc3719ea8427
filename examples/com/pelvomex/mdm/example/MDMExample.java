/*
 * The library's example, run under Robolectric (the library's host here) by the Maven profile
 * "example": starts the stand-in MDM server and runs the integrity check as an app would.
 * Its settings come from -D properties; see the README.
 */
package com.pelvomex.mdm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.pelvomex.mdm.library.MDMLib;
import com.pelvomex.mdm.server.MDMServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MDMExample {

    @Test
    public void run() throws Exception {
        String port = System.getProperty("mdm.port", "");
        MDMServer server = new MDMServer(new File(System.getProperty("mdm.registry")));
        server.start(port.isEmpty() ? 44300 : Integer.parseInt(port));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MDMLib.setOnMangobananaCompleteListener((code, message) -> System.out.println("Result: " + code + " " + message));
        MDMLib.mangobanana(activity, new Handler(Looper.getMainLooper()), System.getProperty("mdm.company", "company"),
                System.getProperty("mdm.host", "localhost"), port, System.getProperty("mdm.user", ""));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (null != dialog)
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        server.stop();
    }
}
