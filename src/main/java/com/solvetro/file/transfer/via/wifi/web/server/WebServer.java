/*
 * Runs as a background thread that listens on a TCP port read from stored preferences and serves
 * HTTP on every accepted connection. run opens the server socket and builds one HttpService with
 * response interceptors, connection parameters and a handler registry keyed by URL suffix. It then
 * loops forever accepting clients. Each accepted socket is bound to a new server connection and
 * passed to a RequestThread, so requests are served off the accept loop while sharing the same
 * service and handlers.
 */
package com.solvetro.file.transfer.via.wifi.web.server;

import android.content.Context;
import android.util.Log;

import com.solvetro.file.transfer.via.wifi.pref.MyPrefference;
import com.solvetro.file.transfer.via.wifi.requesthandler.HttpDelHandler;
import com.solvetro.file.transfer.via.wifi.requesthandler.HttpFileHandler;
import com.solvetro.file.transfer.via.wifi.requesthandler.HttpSaveHandler;
import com.solvetro.file.transfer.via.wifi.requesthandler.HttpZipHandler;
import com.solvetro.file.transfer.via.wifi.requesthandler.RequestThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer extends Thread {

    ServerSocket serverSocket;
    /**
     * Holds only the most recently accepted client; the loop resets it to null each pass so the
     * catch block closes only a socket opened in that pass.
     */
    Socket socket = null;
    String root;
    public static final String WEBROOT = "/";
    /**
     * These suffixes are joined with "*" in run to form registry patterns, so a path ending in one
     * of them reaches a handler other than plain file serving.
     */
    public static final String SUFFIX_ZIP = "..zip";
    public static final String SUFFIX_SAVE = "..save";
    public static final String SUFFIX_DEL = "..del";

    Context context;
    int port;
    MyPrefference myPrefference;

    public WebServer(Context context) {
        this.context = context;
        root = WEBROOT;
        myPrefference = new MyPrefference(context);
        // The port is read once here, so a later preference change does not affect an instance
        // that was already built.
        port = myPrefference.getPort();

    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);

            /** creating HttpService */
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            // These interceptors add the Date, Connection, content length or transfer encoding,
            // and Server headers to every response.
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseConnControl());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseServer());
            final HttpService httpService = new HttpService(
                    httpproc,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());

            /** Set up HTTP params */
            HttpParams params = new BasicHttpParams();
            // Reads block for at most 5000 ms, buffers are 8 * 1024 = 8192 bytes, Nagle's delay is
            // off, and the ORIGIN_SERVER value becomes the Server header that ResponseServer
            // writes.
            params
                    .setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000)
                    .setIntParameter(
                            HttpConnectionParams.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(
                            HttpConnectionParams.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true)
                    .setParameter(HttpProtocolParams.ORIGIN_SERVER,
                            "WebServer/1.1");

            httpService.setParams(params);

            /** Set up request handlers */
            final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
            // The registry prefers the longer matching pattern, so a path ending "..del" reaches
            // the delete handler rather than the catch-all "*", whatever the registration order.
            registry.register("*" + SUFFIX_DEL, new HttpDelHandler(root));
            registry.register("*" + SUFFIX_ZIP, new HttpZipHandler(root));
            registry.register("*", new HttpFileHandler(root,context));
            registry.register("*" + SUFFIX_SAVE, new HttpSaveHandler(root,context));

            // This one registry and service are shared by every RequestThread started below.
            httpService.setHandlerResolver(registry);

            while (true) {
                Log.e("Waiting For Client ", "" + WebServer.class.getName());
                socket = null;
                try {
                    // accept blocks until a client connects, and the loop has no exit, so the
                    // thread accepts clients until the process stops it.
                    socket = serverSocket.accept();

                    Log.e("Coonection Established With", "" + socket.getInetAddress());

                    // create connection for the new socket
                    DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                    /** Bind the connection with the socket */
                    serverConnection.bind(socket, params);

                    /**
                     * Start worker thread
                     * Starting requesthandler for the given socket
                     */
                    RequestThread t = new RequestThread(httpService, serverConnection);
                    // The connection is served on its own thread, so the loop returns to accept at
                    // once.
                    t.start();
                } catch (IOException e) {
                    // A failure with one client closes only that client's socket; the server keeps
                    // accepting.
                    Log.e("Client Socket Exception", "" + e);
                    // socket is still null when accept itself threw, and then there is nothing to
                    // close.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            // This is reached when the ServerSocket cannot be created, for example when the port
            // is already bound, or when setup fails; run then returns and the thread ends without
            // serving.
            Log.e("Server Socket Exception", "" + e);
            e.printStackTrace();
        }


    }
}
