/*
 * Handles a create-folder request by making a directory below external storage. The directory is
 * named by the decoded request path, with its query and a trailing ..save suffix removed, plus the
 * fixed suffix NEWFo. The reply is always 200, with a Location header set to the stripped path and
 * no body, whether or not the directory was made.
 */
package com.solvetro.file.transfer.via.wifi.requesthandler;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpSaveHandler implements HttpRequestHandler {

    String webRoot;
    /**
     * Resolved once when the handler is built, so a later change of the storage root is not picked
     * up.
     */
    String externalStorage=Environment.getExternalStorageDirectory().toString();
    Context mContext;



    public HttpSaveHandler(String web,Context context) {

        webRoot = web;
        mContext=context;
    }

    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException {

        String target = Uri.decode(request.getRequestLine().getUri().replaceFirst("\\?.*", ""));
        Log.e("Before SAVE" , target);
        target = target.substring(0, target.length() - "..save".length());
        makeDir(target);
        Log.e("after SAVE" , target);
        response.setStatusCode(HttpStatus.SC_OK);
        response.setHeader("Content-Type", "text/html");
        response.addHeader("Location", target);
        response.setEntity(null);
    }

    private void makeDir(String target){
        File file=null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            file = new File(externalStorage, target+"NEWFo");
            // A path that resolves outside external storage is silently ignored, and the caller
            // still replies 200.
            if (!isInside(new File(externalStorage, ""), file)) {
                return;
            }
            Log.e("create new file", " if called");
        }
        else{
            // Without mounted storage the app's cache directory is used as it is, and the
            // requested name is dropped.
            file = mContext.getCacheDir();
            Log.e("get Cache Dir", " else called");
        }
        if (!file.exists())
        {
            file.mkdirs();
            Log.e("creating directory of file",""+file.mkdirs());
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
