// Stand-in for the phone network behind MicroEmulator's sms:// connection, which sends nothing: it
// takes each text message and writes its number and text, one line each, to the file the system
// property sms.log names, or to standard output. It takes the place of microemu-jsr-120's class of
// the same name, since the project's classes come first on the class path.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String number = to, text;

            public String getAddress() { return number; }
            public void setAddress(String value) { number = value; }
            public Date getTimestamp() { return null; }
            public String getPayloadText() { return text; }
            public void setPayloadText(String value) { text = value; }
        };
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this network only sends");
    }

    public void send(Message message) throws IOException {
        String log = System.getProperty("sms.log");
        PrintStream out = log == null ? System.out : new PrintStream(new FileOutputStream(log, true), true, "UTF-8");
        String number = message.getAddress();
        if (number.startsWith("sms://")) number = number.substring("sms://".length());
        out.println(number + " " + ((TextMessage) message).getPayloadText());
        if (log != null) out.close();
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
