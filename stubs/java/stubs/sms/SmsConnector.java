/*
 * Part of the stand-in for the phone's SMS network (see SmsInit): opens "sms://" connections.
 */
package stubs.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorDelegate;

public class SmsConnector implements ConnectorDelegate {
    @Override
    public Connection open(String name) throws IOException {
        return new SmsConnection(name);
    }

    @Override
    public Connection open(String name, int mode) throws IOException {
        // The mode is ignored here, so any value gives a new SmsConnection, while
        // javax.microedition.io.Connector.open(name, mode) throws IllegalArgumentException for a
        // mode other than READ, WRITE or READ_WRITE.
        return new SmsConnection(name);
    }

    @Override
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    @Override
    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms:// is no stream connection");
    }

    @Override
    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms:// is no stream connection");
    }

    @Override
    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms:// is no stream connection");
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms:// is no stream connection");
    }
}
