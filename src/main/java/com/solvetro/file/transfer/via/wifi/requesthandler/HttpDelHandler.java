/*
 * Handles a delete request by turning the request path into a file under webroot and deleting it
 * recursively after a containment check. The path has its query removed, is URL-decoded and has a
 * trailing ..del suffix stripped. The reply is 403 when the path resolves outside webroot;
 * otherwise it is 200 with a text body that reports whether the file still exists afterwards.
 */
package com.solvetro.file.transfer.via.wifi.requesthandler;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpDelHandler implements HttpRequestHandler {
    String webroot;
    public HttpDelHandler(String webroot) {
        this.webroot =webroot;
    }
    @Override
    public void handle(final HttpRequest request, final HttpResponse response,
                       final HttpContext context) throws HttpException, IOException {

        Log.e("handle", "HttpDelHandler");
        String target = Uri.decode(request.getRequestLine().getUri().replaceFirst("\\?.*", ""));
        Log.e("HTTPDELLtarget", target);
        // Assumes the decoded path ends with the five-character ..del suffix, e.g.
        // /Music/a.mp3..del becomes /Music/a.mp3; a path shorter than five characters throws here.
        target = target.substring(0,target.length() - "..del".length());
        Log.e("after substring HTTPDELLtarget", target);
        final File file = new File(webroot, target);
        if (!isInside(new File(webroot, ""), file)) {
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            response.setEntity(new StringEntity("Delete Failed", "UTF-8"));
            return;
        }
        deleteFile(file);
        response.setStatusCode(HttpStatus.SC_OK);
        // The status stays 200 even when deletion fails; only the body says whether it worked,
        // judged by whether the file is still present.
        StringEntity entity = new StringEntity(file.exists()?"Delete Failed":"Deleted successfully","UTF-8");
        response.setEntity(entity);
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator stops a sibling such as /sdcard/web2 from matching the base
        // /sdcard/web; the canonical paths have already resolved .. segments and symlinks.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
    /**
     * 文件夹先递归删除其内容；{@link HttpFileHandler#hasWfsDir(File)} 为真时不删除
     */
    private void  deleteFile(File file) {
        if (file.isDirectory()) {
            File [] files =file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
            // Children are handled first because File.delete refuses a directory that is not
            // empty.
            if (!HttpFileHandler.hasWfsDir(file)) {
                file.delete();
            }
        }else {
            if (!HttpFileHandler.hasWfsDir(file)) {
                file.delete();
            }
        }

    }



}
