/*
 * Stand-in for the MDM agent's resource service, for the library's example and tests: the agent
 * app can't be had here. It serves a folder: the device counts as registered when the folder holds
 * a file named "registered", and an app's resources are the files under
 * <folder>/<packageName>/<versionCode>/. A resource's id is its place (from 1) among all the
 * package's files in order of their path below <folder>/<packageName>/.
 */
package com.pelvomex.mdm.agent;

import android.net.Uri;
import android.os.RemoteException;

import com.pelvomex.mdm.IMDMAppResourceManagementCallBack;
import com.pelvomex.mdm.IMDMAppResourceManagementService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDMAgentService extends IMDMAppResourceManagementService.Stub {

    private final File folder;

    public MDMAgentService(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean isRegistered() {
        return new File(folder, "registered").isFile();
    }

    @Override
    public void getResources(String packageName, int versionCode, String orderBy, IMDMAppResourceManagementCallBack callback) throws RemoteException {
        if (null == callback)
            return;

        List<File> files = packageFiles(packageName);
        List<JSONObject> resources = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (file.getParentFile().getName().equals(String.valueOf(versionCode))) {
                    resources.add(new JSONObject().put("id", i + 1).put("name", file.getName())
                            .put("size", file.length()).put("md5", md5(file)));
                }
            }
        } catch (JSONException e) {
            throw new RemoteException(e.toString());
        }

        final String field = Arrays.asList("id", "size", "md5").contains(orderBy) ? orderBy : "name";
        resources.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if ("name".equals(field) || "md5".equals(field))
                    return a.optString(field).compareTo(b.optString(field));
                return Long.compare(a.optLong(field), b.optLong(field));
            }
        });
        callback.onResourceListDownloadComplete(new JSONArray(resources).toString());
    }

    @Override
    public void getResourceBinary(String packageName, int resourceId, String md5, IMDMAppResourceManagementCallBack callback) throws RemoteException {
        if (null == callback)
            return;

        List<File> files = packageFiles(packageName);
        Uri location = null;
        if (0 < resourceId && resourceId <= files.size()) {
            File file = files.get(resourceId - 1);
            if (md5(file).equalsIgnoreCase(md5))
                location = Uri.fromFile(file);
        }
        callback.onResourceBinaryDownloadComplete(location);
    }

    /** The files of every version of the package, in order of their path. */
    private List<File> packageFiles(String packageName) {
        List<File> files = new ArrayList<File>();
        File[] versions = new File(folder, packageName).listFiles();
        if (null == versions)
            return files;
        for (File version : versions) {
            File[] inVersion = version.listFiles();
            if (null != inVersion) {
                for (File file : inVersion) {
                    if (file.isFile())
                        files.add(file);
                }
            }
        }
        files.sort(Comparator.comparing(File::getPath));
        return files;
    }

    private static String md5(File file) throws RemoteException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RemoteException(e.toString());
        }
    }
}
