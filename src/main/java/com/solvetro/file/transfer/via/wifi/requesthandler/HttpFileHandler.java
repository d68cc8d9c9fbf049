/*
 * Answers each HTTP request by mapping its path onto a file. A missing path gets a 404 text reply,
 * a folder gets an HTML listing built by listing(), and a file is sent as its own bytes with a
 * type guessed from its name. Each listing entry carries links that append WebServer's zip and
 * delete suffixes to its path, and folders under external storage also get a new-folder link.
 * hasWfsDir lets callers recognise the server's own wfs folder.
 */
package com.solvetro.file.transfer.via.wifi.requesthandler;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solvetro.file.transfer.via.wifi.web.server.WebServer;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Lists a folder with links to open, zip and delete each entry, or sends a file's bytes.
 */
public class HttpFileHandler implements HttpRequestHandler {

    /**
     * Folder that handle joins each decoded request path onto.
     */
    String webRoot;

    public HttpFileHandler(String webRoot, Context context) {
        this.webRoot = webRoot;
    }

    @Override
    public void handle(final HttpRequest request, final HttpResponse response,
                       final HttpContext context) throws HttpException, IOException {
        // The query is cut off before decoding, so ?download=1 is ignored while an encoded %3F in
        // a name keeps its question mark. Decoding then turns a%20b.txt into a b.txt.
        String target = Uri.decode(request.getRequestLine().getUri().replaceFirst("\\?.*", ""));
        Log.e("HttpFileHandler", target);
        final File file = new File(webRoot, target);
        if (!file.exists()) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("File not found: " + target, "UTF-8"));
        } else if (file.isDirectory()) {
            response.setStatusCode(HttpStatus.SC_OK);
            StringEntity entity = new StringEntity(listing(file), "UTF-8");
            entity.setContentType("text/html; charset=UTF-8");
            response.setEntity(entity);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            response.setStatusCode(HttpStatus.SC_OK);
            // FileEntity sends the file's bytes from disk. Names with no known type fall back to
            // application/octet-stream.
            response.setEntity(new FileEntity(file, type == null ? "application/octet-stream" : type));
        }
    }

    private String listing(File dir) {
        String path = dir.getAbsolutePath();
        // Keeps the path up to and including its last separator. So /sdcard/docs gives /sdcard/ as
        // the .. link, and the root / gives / itself.
        String parent = path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
        StringBuilder html = new StringBuilder("<html><body><h3>" + TextUtils.htmlEncode(path) + "</h3>");
        html.append("<a href=\"").append(Uri.encode(parent, "/")).append("\">..</a><br>");
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The new folder is made under external storage, so the link carries the path relative to it.
        if (path.equals(external) || path.startsWith(external + File.separator)) {
            // For external storage itself the relative part is empty, so the link is just / plus
            // the save suffix. For ext/docs it is /docs/ plus the suffix.
            html.append("<a href=\"").append(Uri.encode(path.substring(external.length()), "/"))
                    .append("/" + WebServer.SUFFIX_SAVE + "\">new folder</a><br>");
        }
        // listFiles returns null when the folder can't be read, which leaves only the heading, the
        // .. link and any new-folder link. Sorting orders entries by path.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String link = Uri.encode(f.getAbsolutePath(), "/");
                // Folders get a trailing slash in their open link. The zip and delete links append
                // the suffix straight to the encoded path with no slash, as in .../a%20b.txt
                // followed by the zip suffix.
                html.append("<a href=\"").append(link).append(f.isDirectory() ? "/\">" : "\">")
                        .append(TextUtils.htmlEncode(f.getName())).append("</a> ")
                        .append("<a href=\"").append(link).append(WebServer.SUFFIX_ZIP + "\">zip</a> ")
                        .append("<a href=\"").append(link).append(WebServer.SUFFIX_DEL + "\">delete</a><br>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /**
     * True for the server's own folder, "wfs" at the top of external storage, and everything in it.
     */
    public static boolean hasWfsDir(File file) {
        String wfs = new File(Environment.getExternalStorageDirectory(), "wfs").getAbsolutePath();
        String path = file.getAbsolutePath();
        // Requiring a separator after wfs keeps siblings such as wfsX from matching.
        return path.equals(wfs) || path.startsWith(wfs + File.separator);
    }
}
