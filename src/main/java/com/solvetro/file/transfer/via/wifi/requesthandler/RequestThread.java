/*
 * Serves one HTTP connection on its own thread, passing request after request to the shared
 * HttpService with one context kept for the whole connection. The loop ends when the thread is
 * interrupted, the connection closes, or an I/O or protocol error occurs. The connection is always
 * shut down at the end.
 */
package com.solvetro.file.transfer.via.wifi.requesthandler;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class RequestThread extends Thread {

    HttpService httpService;
    HttpServerConnection conn;

    public RequestThread(HttpService httpService, HttpServerConnection conn) {
        this.httpService = httpService;
        this.conn = conn;
    }

    @Override
    public void run() {
        HttpContext context = new BasicHttpContext();
        try {

            // Thread.interrupted clears the flag while checking it, and an interrupt is only seen
            // between requests, not during one.
            while (!Thread.interrupted() && this.conn.isOpen()) {
                this.httpService.handleRequest(this.conn, context);
            }
        } catch (ConnectionClosedException ex) {
            System.err.println("Client closed connection");
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
        } catch (HttpException ex) {
            System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
        } finally {
            try {
                this.conn.shutdown();
            } catch (IOException ignore) {
            }
        }
    }



}
