/*
 * Fetches the whole body of a URL as a byte array by one of three paths chosen by prefix: HTTP
 * through HttpConnection with GET or a form-encoded POST, a resource bundled with the class, or
 * any other URL through Connector.openInputStream. open stores the matched index in scheme and
 * calls the matching open method; read and close dispatch on that field. The read and close
 * methods for each scheme check it before using input, httpConnection or output, the stream fields
 * they share. close resets scheme to -1, so a read after close throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens a URL by scheme and reads it whole. Call open, then read, then close. Each step checks
 * scheme, so out-of-order calls throw ConnectionNotFoundException or do nothing.
 */
public class ResourceConnection {

    public static final String[] SCHEME_PREFIXES = {

        "http://", "package://", ""
    };
    /**
     * -1 before open and after close; otherwise the index into SCHEME_PREFIXES.
     */
    public int scheme;
    public InputStream input;
    public HttpConnection httpConnection;
    public OutputStream output;

    /**
     * Returns the first matching index; with the empty entry present, a non-null url always
     * matches one.
     */
    private final int findScheme(String url) {
        for (int i = 0; i < SCHEME_PREFIXES.length; i++) {
            if (url.startsWith(SCHEME_PREFIXES[i])) {
                return i;
            }
        }
        return -1;
    }

    public ResourceConnection() {
        scheme = -1;
        input = null;
        httpConnection = null;
        output = null;
    }

    public void openHttp(String url, String postField, DataInputStream data) throws IOException {
        // scheme is set by open before this runs, so calling this directly without open fails
        // here.
        if (scheme != 0) {
            throw new ConnectionNotFoundException();
        }
        if (!url.startsWith(SCHEME_PREFIXES[0])) {
            throw new ConnectionNotFoundException();
        }
        // Either argument null gives a plain GET on the full URL, query included.
        if ((postField == null) || (data == null)) {
            httpConnection = (HttpConnection) Connector.open(url);
            httpConnection.setRequestMethod(HttpConnection.GET);
        } else {
            // The query part of the URL is sent as the POST body
            int questionMark = url.indexOf('?');
            String connectionUrl = ((questionMark == -1) ? url : url.substring(0, questionMark));
            httpConnection = (HttpConnection) Connector.open(connectionUrl, Connector.READ_WRITE, true);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Connection", "close");
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            output = httpConnection.openOutputStream();
            if (questionMark != -1) {
                output.write(url.getBytes(), questionMark + 1, url.length() - questionMark - 1);
            }
            // With no query the body starts with "&", as in "&f=...".
            String param = new StringBuffer().append("&").append(postField).append("=").toString();
            output.write(param.getBytes());
            DataOutputStream out = new DataOutputStream(output);
            SmsTextUtil.encodeBase64(data, out, true);
            // Closing output ends the body before getResponseCode sends the request.
            output.write("\n".getBytes());
            output.close();
            output = null;
            out = null;
            // The caller's stream is closed here, so it cannot be read again after a POST.
            data.close();
            data = null;

        }
        // Any status other than 200 throws with the code in the message. input stays null and the
        // connection stays open until close.
        int responseCode = httpConnection.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK) {
            throw new IOException(new StringBuffer().append("HTTP response code: ").append(responseCode).toString());
        }
        input = httpConnection.openInputStream();
    }

    public byte[] readHttp() throws IOException {
        if ((input == null) || (scheme != 0)) {
            throw new ConnectionNotFoundException();
        }
        ByteArrayOutputStream bos = null;
        byte[] buffer;
        httpConnection.getType();
        // getLength gives -1 when the server sends no length, which selects the byte-by-byte
        // branch; 0 takes it too.
        int contentLength = (int) httpConnection.getLength();
        if (contentLength <= 0) {
            bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = input.read()) != -1) {
                bos.write(ch);
            }
            buffer = bos.toByteArray();
            // Appends the byte count to FormLoader.errorLog after a space.
            FormLoader.errorLog = new StringBuffer().append(FormLoader.errorLog).append(" ").append(buffer.length).toString();
        } else {
            buffer = new byte[contentLength];
            int offset = 0;
            int len = 0;
            // Loops because one read may return fewer bytes than asked.
            while ((offset != contentLength) && (len != -1)) {
                len = input.read(buffer, offset, contentLength - offset);
                offset += len;
            }
            // A stream that ends before the declared length is an error, not a shorter answer.
            if (len == -1) {
                throw new EOFException();
            }
        }
        if (bos != null) {
            bos.close();
            bos = null;
        }
        return buffer;
    }

    public void closeHttp() {
        if (scheme != 0) {
            return;
        }
        // Each close has its own try so one failure still lets the others run; the finally then
        // clears all three fields.
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
        try {
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (IOException e) {
        } finally {
            input = null;
            httpConnection = null;
            output = null;
        }
    }

    /**
     * Inserts prefix and a slash after the last '/'; a url without '/' comes back unchanged.
     */
    private final StringBuffer insertPathPrefix(StringBuffer url, String prefix) {
        if (url == null) {
            return null;
        }
        if (prefix == null) {
            return url;
        }
        int i = url.length();
        while (--i >= 0) {
            if (url.charAt(i) != '/') {
                continue;
            }
            // Example: "/img/a.png" with prefix "oglo" becomes "/img/oglo/a.png".
            url.insert(i + 1, new StringBuffer().append(prefix).append("/").toString());
            return url;
        }
        return url;
    }

    public void openPackage(String url) throws IOException {
        if (scheme != 1) {
            throw new ConnectionNotFoundException();
        }
        if (!url.startsWith(SCHEME_PREFIXES[1])) {
            throw new ConnectionNotFoundException();
        }
        StringBuffer path = new StringBuffer(url).delete(0, SCHEME_PREFIXES[1].length());
        path.insert(0, '/');
        path = insertPathPrefix(path, "oglo");
        try {
            // A missing resource gives null here, so the failure shows only when readPackage
            // throws ConnectionNotFoundException.
            input = getClass().getResourceAsStream(path.toString());
        } catch (Exception e) {
            if (input != null) {
                input.close();
            }
            input = null;
        }
    }

    public byte[] readPackage() throws IOException {
        if ((input == null) || (scheme != 1)) {
            throw new ConnectionNotFoundException();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            byte[] buffer = new byte[2048];
            int i;
            while ((i = input.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, i);
            }
            result = bos.toByteArray();
        } catch (Exception e) {
            // Any failure is rethrown as an IOException carrying only the message.
            throw new IOException(e.getMessage());
        } finally {
            // Closes and nulls input even on success, so a second read throws
            // ConnectionNotFoundException.
            closePackage();
        }
        return result;
    }

    public void closePackage() {
        if (scheme != 1) {
            return;
        }
        try {
            if (input != null) {
                input.close();
            }
            input = null;
        } catch (IOException e) {
        }
    }

    public void openRaw(String url) throws IOException {
        // Has no scheme check; it relies on open having set scheme to 2 first.
        input = Connector.openInputStream(url);
    }

    public byte[] readRaw() throws IOException {
        if (scheme != 2) {
            throw new ConnectionNotFoundException();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;
        // Reads one byte at a time to end of stream; input stays open until closeRaw.
        while ((ch = input.read()) != -1) {
            bos.write(ch);
        }
        return bos.toByteArray();
    }

    public void closeRaw() {
        if (scheme != 2) {
            return;
        }
        try {
            if (input != null) {
                input.close();
            }
            input = null;
        } catch (IOException e) {
        }
    }

    /**
     * An unknown scheme throws IllegalArgumentException. open overwrites scheme and the stream
     * fields, so close any previous connection first.
     */
    public void open(String url, String postField, DataInputStream data) throws IOException {
        scheme = findScheme(url);
        switch (scheme) {
            case -1:
                throw new IllegalArgumentException();
            case 0:
                openHttp(url, postField, data);
                break;
            case 1:
                openPackage(url);
                break;
            case 2:
                openRaw(url);
                break;
        }
    }

    /**
     * Passes no POST field, so http URLs use GET.
     */
    public void open(String url) throws IOException {
        open(url, null, null);
    }

    public byte[] read() throws IOException {
        switch (scheme) {
            case -1:
                throw new ConnectionNotFoundException();
            case 0:
                return readHttp();
            case 1:
                return readPackage();
            case 2:
                return readRaw();
        }
        // Reached only if scheme holds a value outside -1 to 2.
        return null;
    }

    public void close() {
        switch (scheme) {
            case 0:
                closeHttp();
                break;
            case 1:
                closePackage();
                break;
            case 2:
                closeRaw();
                break;
        }
        // Set after dispatch so the matching close method still sees its scheme.
        scheme = -1;
    }
}
