/*
 * The library's example, run under Robolectric (the library's host here) by the Maven profile
 * "example": with mdm.registry, starts the stand-in MDM server and runs the integrity check as an
 * app would; with mdm.agent.folder, binds the stand-in agent's resource service and calls it.
 * Their settings come from -D properties; see the README.
 */
package com.pelvomex.mdm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.pelvomex.mdm.IMDMAppResourceManagementCallBack;
import com.pelvomex.mdm.IMDMAppResourceManagementService;
import com.pelvomex.mdm.agent.MDMAgentService;
import com.pelvomex.mdm.library.MDMLib;
import com.pelvomex.mdm.library.utils.Util;
import com.pelvomex.mdm.server.MDMServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test returns at once unless its -D property is set, so an ordinary run under
 * RobolectricTestRunner does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MDMExample {

    @Test
    public void integrityCheck() throws Exception {
        if (null == System.getProperty("mdm.registry"))
            return;
        // An unset or empty mdm.port makes the server listen on 44300, while the library is handed
        // the raw text as given.
        String port = System.getProperty("mdm.port", "");
        MDMServer server = new MDMServer(new File(System.getProperty("mdm.registry")));
        // A mdm.port value that is not a number makes parseInt throw NumberFormatException here,
        // before anything else starts.
        server.start(port.isEmpty() ? 44300 : Integer.parseInt(port));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is set before mangobanana so that the result of this run reaches it.
        MDMLib.setOnMangobananaCompleteListener((code, message) -> System.out.println("Result: " + code + " " + message));
        MDMLib.mangobanana(activity, new Handler(Looper.getMainLooper()), System.getProperty("mdm.company", "company"),
                System.getProperty("mdm.host", "localhost"), port, System.getProperty("mdm.user", ""));
        // Running the main looper's queued tasks lets the work posted to the Handler finish before
        // the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestAlertDialog gives null when no dialog was shown, for example when the app's
        // hash matched its registry entry.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (null != dialog)
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        server.stop();
    }

    @Test
    public void resourceService() throws Exception {
        String folder = System.getProperty("mdm.agent.folder");
        if (null == folder)
            return;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the agent's component, served here by the stand-in
        ComponentName agent = new ComponentName(Util.getString(59), MDMAgentService.class.getName());
        // Robolectric hands this MDMAgentService instance to bindService calls for that component,
        // so the bind is served in-process from the given folder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(agent, new MDMAgentService(new File(folder)));

        // The callback is a Stub so that it can travel to the service as a binder, and it only
        // prints what it receives.
        final IMDMAppResourceManagementCallBack callback = new IMDMAppResourceManagementCallBack.Stub() {
            @Override
            public void onResourceListDownloadComplete(String json) {
                System.out.println("Resources: " + json);
            }

            @Override
            public void onResourceBinaryDownloadComplete(Uri fileLocation) {
                System.out.println("Resource binary: " + fileLocation);
            }
        };
        activity.bindService(new Intent().setComponent(agent), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is local here, so asInterface returns the MDMAgentService object
                // itself rather than a Proxy.
                IMDMAppResourceManagementService service = IMDMAppResourceManagementService.Stub.asInterface(binder);
                try {
                    System.out.println("Registered: " + service.isRegistered());
                    // mdm.agent.version and mdm.agent.resource must be set too: parseInt(null)
                    // throws NumberFormatException, which the RemoteException handler does not
                    // catch.
                    String packageName = System.getProperty("mdm.agent.package");
                    service.getResources(packageName, Integer.parseInt(System.getProperty("mdm.agent.version")), "name", callback);
                    // MDMAgentService passes a null location unless mdm.agent.md5 matches the
                    // resource file's MD5 hex, ignoring case.
                    service.getResourceBinary(packageName, Integer.parseInt(System.getProperty("mdm.agent.resource")),
                            System.getProperty("mdm.agent.md5"), callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService delivers onServiceConnected through the main looper, so nothing is printed
        // until this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
