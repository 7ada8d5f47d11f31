/*
 * Sends one multipart/form-data POST over a single HttpsURLConnection. The constructor picks the
 * proxy, builds a TLS context from the two CA certificates, sets the headers and opens the output
 * stream. Each add call then writes one part framed by the random boundary, and finish writes the
 * closing delimiter, reads the reply and disconnects. Calls must follow that order and finish must
 * come once, last, because it closes the stream that every write uses. Header text and field
 * values are encoded with the caller's charset, while file bytes are copied unchanged.
 */
package com.vallavio.securemail.Network;

import com.vallavio.securemail.SMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Blocking multipart/form-data POST; call it off the main thread. Like SMNetworkConnection it goes
 * through the optional proxy and trusts only SMApplication.ca and caAPI. The request starts in the
 * constructor, fields and files are streamed as they are added, and finish() returns the lines of
 * the answer or throws IOException for an error status.
 */
public class SMMultipartConnection {

    /**
     * CRLF ends every header line, the blank line before a part body and each part body, as the
     * multipart format requires.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpsURLConnection connection;
    private OutputStream outputStream;

    public SMMultipartConnection(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // A random UUID with its dashes removed gives 32 hex characters after the prefix, so the
        // delimiter is very unlikely to occur inside a field value or file.
        boundary = "sm_boundary_" + UUID.randomUUID().toString().replace("-", "");

        // The connection goes direct unless the proxy is enabled and both address and port are
        // non-empty.
        Proxy proxy = Proxy.NO_PROXY;
        if (SMApplication.enableProxy) {
            String proxyAddress = SMApplication.proxyAddress;
            String proxyPort = SMApplication.proxyPort;

            if ((proxyAddress != null && proxyAddress.length() != 0) &&
                    (proxyPort != null && proxyPort.length() != 0)) {
                try {
                    // For example, the port "8080" parses to 8080; a non-numeric port is rethrown
                    // as IOException, so callers handle a single exception type.
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid proxy port " + proxyPort);
                }
            }
        }

        URLConnection urlConnection = new URL(requestURL).openConnection(proxy);
        if (!(urlConnection instanceof HttpsURLConnection)) {
            // An http URL would open a plain HttpURLConnection, which has no socket factory for
            // the trust setup below, so only HTTPS is accepted.
            throw new IOException("Not an HTTPS URL: " + requestURL);
        }
        connection = (HttpsURLConnection) urlConnection;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so the trust managers see only the two
            // entries added next.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", SMApplication.ca);
            keyStore.setCertificateEntry("ca_api", SMApplication.caAPI);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; server certificates
            // are checked against the key store above.
            context.init(null, tmf.getTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream sends the request headers, so every setRequestProperty call
        // must come before this line.
        outputStream = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field part is the "--boundary" line, two headers, a blank line and the value; a
        // null value is sent as an empty body.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + (value == null ? "" : value) + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // Only File.getName goes into the filename, so the local directory path is not sent.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);

        // The file is streamed in 4096-byte chunks, so it is never held in memory as a whole, and
        // the finally block closes it even if a write fails.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }

        // This CRLF ends the file body, so the next delimiter starts on its own line.
        write(LINE_FEED);
    }

    public List<String> finish() throws IOException {
        // The trailing "--" marks the last part.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.flush();
        outputStream.close();

        try {
            int status = connection.getResponseCode();
            // Reading the status waits for the server. Any status of 400 or more, for example 404,
            // becomes "Server returned status 404" and no body is read.
            if (status >= 400) {
                throw new IOException("Server returned status " + status);
            }

            List<String> response = new ArrayList<>();
            // The reply is decoded with the request charset and split into lines without their
            // terminators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            } finally {
                reader.close();
            }
            return response;
        } finally {
            // Runs on success and on every exception above, including the status error.
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        // An unknown charset name fails here with UnsupportedEncodingException, which is an
        // IOException.
        outputStream.write(text.getBytes(charset));
    }
}
