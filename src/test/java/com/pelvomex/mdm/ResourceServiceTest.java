/*
 * Checks MDMAgentService through real binder marshalling. setUp lays out a temporary folder
 * holding one version of one package with two files, then wraps both the service and a recording
 * callback in RemoteBinder, so asInterface returns Proxy objects. A service call therefore goes
 * from its Proxy into the service Stub, which calls the callback Proxy, which reaches the
 * Recorder. Binder.transact runs onTransact on the calling thread, so each test reads the
 * Recorder's fields right after the call.
 */
package com.pelvomex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvomex.mdm.agent.MDMAgentService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent's service and the caller's callback, each reached through its Proxy and Stub. */
@RunWith(RobolectricTestRunner.class)
public class ResourceServiceTest {

    /** A binder that is not local: every call is marshalled by the Proxy and read by the Stub. */
    private static class RemoteBinder extends Binder {
        private final Binder stub;

        RemoteBinder(Binder stub) {
            this.stub = stub;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null makes Stub.asInterface build a Proxy instead of handing back the
            // wrapped Stub.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The parcel the Proxy filled goes straight into the wrapped Stub, whose onTransact
            // unmarshals it and dispatches.
            return stub.transact(code, data, reply, flags);
        }
    }

    private static class Recorder extends IMDMAppResourceManagementCallBack.Stub {
        String json;
        /**
         * Uri.EMPTY as the starting value tells "never called" apart from a null delivered by
         * getResourceBinary.
         */
        Uri uri = Uri.EMPTY;

        @Override
        public void onResourceListDownloadComplete(String json) {
            this.json = json;
        }

        @Override
        public void onResourceBinaryDownloadComplete(Uri fileLocation) {
            uri = fileLocation;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private IMDMAppResourceManagementService service;
    private final Recorder recorder = new Recorder();
    private IMDMAppResourceManagementCallBack callback;
    private File icon;

    @Before
    public void setUp() throws Exception {
        // The nested folders match MDMAgentService's <folder>/<packageName>/<versionCode> layout
        // for package com.example.app, version 3.
        File version = temp.newFolder("com.example.app", "3");
        Files.write(new File(version, "b.txt").toPath(), "b".getBytes());
        // a.png sorts before b.txt by path, so it gets resource id 1, which the binary test asks
        // for.
        icon = new File(version, "a.png");
        Files.write(icon.toPath(), "icon data".getBytes());
        service = IMDMAppResourceManagementService.Stub.asInterface(new RemoteBinder(new MDMAgentService(temp.getRoot())));
        callback = IMDMAppResourceManagementCallBack.Stub.asInterface(new RemoteBinder(recorder));
    }

    @Test
    public void isRegisteredFollowsTheRegistration() throws Exception {
        assertFalse(service.isRegistered());
        temp.newFile("registered");
        assertTrue(service.isRegistered());
    }

    @Test
    public void resourceListComesAsJsonInTheAskedOrder() throws Exception {
        service.getResources("com.example.app", 3, null, callback);
        // A null orderBy falls back to "name", so a.png comes first.
        JSONArray byName = new JSONArray(recorder.json);
        assertEquals(2, byName.length());
        assertEquals("a.png", byName.getJSONObject(0).getString("name"));
        assertEquals(1, byName.getJSONObject(0).getInt("id"));
        // 9 is the byte length of "icon data".
        assertEquals(9, byName.getJSONObject(0).getLong("size"));
        assertEquals("4c45dc1ed08d78bbe2906dc205830f93", byName.getJSONObject(0).getString("md5"));

        service.getResources("com.example.app", 3, "size", callback);
        // Ordered by size, b.txt (1 byte) comes before a.png (9 bytes).
        assertEquals("b.txt", new JSONArray(recorder.json).getJSONObject(0).getString("name"));
    }

    @Test
    public void resourceBinaryIsAUriOnlyForItsMd5() throws Exception {
        service.getResourceBinary("com.example.app", 1, "4c45dc1ed08d78bbe2906dc205830f93", callback);
        assertEquals(Uri.fromFile(icon), recorder.uri);
        service.getResourceBinary("com.example.app", 1, "00000000000000000000000000000000", callback);
        // An md5 that does not match the file gives a null location, which crosses the Parcel as
        // null.
        assertNull(recorder.uri);
    }

    @Test
    public void nullCallbackIsSkipped() throws Exception {
        // With a null callback the service returns before any work, so the Recorder keeps its
        // starting values.
        service.getResources("com.example.app", 3, null, null);
        service.getResourceBinary("com.example.app", 1, "4c45dc1ed08d78bbe2906dc205830f93", null);
        assertNull(recorder.json);
        assertEquals(Uri.EMPTY, recorder.uri);
    }
}
