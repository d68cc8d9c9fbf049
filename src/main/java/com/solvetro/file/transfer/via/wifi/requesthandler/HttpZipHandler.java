/*
 * Serves a folder or file under webroot as a zip download. The request path has its query and a
 * trailing ..zip suffix removed, is resolved under webroot, and is refused with 403 if it lands
 * outside. The archive is not built in handle: an EntityTemplate calls zip only when the response
 * body is written, streaming entries straight into the connection. Directories are walked
 * recursively and each file is copied in 1 MiB chunks. I/O errors are logged rather than reported,
 * so the client may receive a truncated archive after a 200 status.
 */
package com.solvetro.file.transfer.via.wifi.requesthandler;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpZipHandler implements HttpRequestHandler {
    String webroot;

    public HttpZipHandler(String webroot) {
        this.webroot = webroot;
    }

    @Override
    public void handle(final HttpRequest request, final HttpResponse response,
                       final HttpContext context) throws HttpException, IOException {
        String target = Uri.decode(request.getRequestLine().getUri().replaceFirst("\\?.*", ""));
        Log.e("ZIP", target);
        // Example: /DCIM/Camera..zip becomes /DCIM/Camera, and the download is named Camera.zip.
        target = target.substring(0, target.length() - "..zip".length());
        final File file = new File(webroot, target);
        if (!isInside(new File(webroot, ""), file)) {
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            return;
        }
        // writeTo runs later, while the response is being sent, so exceptions inside zip cannot
        // change the status already chosen here.
        HttpEntity entity = new EntityTemplate(new ContentProducer() {

            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                zip(file, outstream);
            }
        });
        response.setStatusCode(HttpStatus.SC_OK);
        response.setHeader("Content-Type", "application/octet-stream");
        response.addHeader("Content-Disposition",
                "attachment;filename=" + file.getName() + ".zip");
        response.addHeader("Location", target);
        response.setEntity(entity);
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    private void zip(File file, OutputStream outstream) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(outstream);
            zip(zos, file, file.getName());
        } catch (Exception e) {
            Log.e("Zip Exception", "" + e);
            e.printStackTrace();
        }
        // Closing writes the zip central directory and also closes the connection's output stream.
        // It runs even after a failure, so the archive is finished as far as possible.
        if (zos != null) {
            try {
                zos.close();
            } catch (IOException e) {
                Log.e("close Exception", "" + e);
            }
        }
    }

    private static final int BUFFER_LENGTH = 1024 * 1024;

    private void zip(ZipOutputStream zos, File file, String targetName) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            try {
                // A directory entry ends with / so unzip tools recreate the folder even when it is
                // empty; e.g. a folder photos holding a.jpg yields the entries photos/ and
                // photos/a.jpg.
                zos.putNextEntry(new ZipEntry(targetName + '/'));
            } catch (IOException e) {
                Log.e("putNextEntry", "" + e);
                e.printStackTrace();
            }
            // An empty name, as getName returns for a filesystem root, keeps children at the top
            // level of the archive instead of under a leading /.
            String childPrefix = targetName.length() == 0 ? "" : targetName + '/';
            if (files != null && files.length > 0) {
                for (File f : files) {
                    zip(zos, f, childPrefix + f.getName());
                }
            }
        } else {
            try {
                zos.putNextEntry(new ZipEntry(targetName));
                FileInputStream fis = new FileInputStream(file);
                try {
                    byte[] buff = new byte[BUFFER_LENGTH];
                    int count;
                    while ((count = fis.read(buff)) != -1) {
                        zos.write(buff, 0, count);
                        zos.flush();
                    }
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e("zip output", "" + e);
                e.printStackTrace();
            }
        }
    }

}
