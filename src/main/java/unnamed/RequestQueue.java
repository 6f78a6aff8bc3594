/*
 * Runs requests one at a time on a worker thread that the constructor starts. Callers append
 * entries under the object lock and notify the worker. run waits while the queue is empty, takes
 * entries in first-in order and performs each one outside the lock. Entries with method "sms" are
 * sent as a text message and all others as an HTTP request to the current url, which a successful
 * reply can replace. Each processed entry reports through its callback on the worker thread:
 * onSelect on success, or onStringSelect with the exception message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RequestQueue implements Runnable {
    /**
     * Changed only by the worker thread after construction, through an X-RewrittenURL header on a
     * 200 reply, so later requests go to the new address.
     */
    private String url;
    /**
     * volatile so that a stop() from another thread is seen by the run loop.
     */
    private volatile boolean stopped = false;
    /**
     * Accessed under this object's monitor in enqueue, cancel and run.
     */
    public Vector queue = new Vector();

    public RequestQueue(String url) {
        this.url = url;
        // The worker starts before the constructor returns and immediately waits on this object
        // for the first entry.
        new Thread(this).start();
    }

    public void send(String method, DataMap params, Callback callback) throws IOException {
        enqueue(method, "application/octet-stream", params, callback);
    }

    /**
     * Synchronized so the append and the notify happen while holding the monitor the worker waits
     * on.
     */
    private synchronized void enqueue(String method, String contentType, DataMap params, Callback callback) {
        QueueEntry queueEntry = new QueueEntry(this, null);
        queueEntry.method = method;
        queueEntry.params = params;
        queueEntry.callback = callback;
        queueEntry.contentType = contentType;
        this.queue.addElement(queueEntry);
        // Wake the worker thread, retrying until the notify succeeds
        boolean notified = false;
        while (!notified) {
            try {
                notify();
                notified = true;
            } catch (IllegalMonitorStateException e) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public synchronized void cancel(Callback callback) {
        int size = this.queue.size();
        // Removing an entry shifts later ones down, so the index and bound step back to re-check
        // the same slot. Example: cancelling A in [A, B, A] removes index 0, then finds A again at
        // index 1. An entry the worker has already taken is not reached.
        for (int i = 0; i < size; i++) {
            if (((QueueEntry) this.queue.elementAt(i)).callback.equals(callback)) {
                this.queue.removeElementAt(i);
                i--;
                size--;
            }
        }
    }

    public void run() {
        QueueEntry queueEntry;
        // Checked only between entries, so after stop() any entries still queued are left
        // unprocessed.
        while (!this.stopped) {
            synchronized (this) {
                // The loop guards against waking with nothing queued; when stop() wakes this wait,
                // the thread ends here.
                while (this.queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    if (this.stopped) {
                        return;
                    }
                }
                // Taken from the front, so requests run in the order they were queued.
                queueEntry = (QueueEntry) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // The request runs after the lock is released, so enqueue and cancel are not held up
            // by network or messaging work.
            if (!queueEntry.method.equals("sms")) {
                sendHttp(queueEntry.method, queueEntry.contentType, queueEntry.params, queueEntry.callback);
            } else {
                sendSms((String) queueEntry.params.get("msisdn"), (String) queueEntry.params.get("msg"), queueEntry.callback);
            }
        }
    }

    private void sendSms(String msisdn, String message, Callback callback) {
        // Uses the msisdn and msg parameters; success reports onSelect(null), failure reports the
        // exception message through onStringSelect.
        boolean failed = false;
        String error = null;
        try {
            SmsReceiver.sendSms(msisdn, message);
        } catch (Exception e) {
            error = e.getMessage();
            failed = true;
        }
        if (failed) {
            callback.onStringSelect(error);
        } else {
            callback.onSelect(null);
        }
    }

    private void sendHttp(String method, String contentType, DataMap params, Callback callback) {
        HttpConnection httpConnection = null;
        DataMap response = null;
        String error = null;
        boolean failed = false;
        try {
            // A new connection is opened for each request and closed in finally whatever the
            // outcome.
            httpConnection = (HttpConnection) Connector.open(this.url);
            httpConnection.setRequestMethod(method);
            if (contentType != null) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }
            writeBody(httpConnection, params);
            // The body is read before the status is checked. A status other than 200 becomes an
            // IOException, so it joins the failure path with a message such as "Unsupported
            // response code: 404".
            response = readResponse(httpConnection);
            int responseCode = httpConnection.getResponseCode();
            switch (responseCode) {
                case HttpConnection.HTTP_OK:
                    // The server may hand out a new address for later requests
                    String headerField = httpConnection.getHeaderField("X-RewrittenURL");
                    if (headerField != null) {
                        this.url = headerField;
                        break;
                    }
                    break;
                default:
                    throw new IOException(new StringBuffer().append("Unsupported response code: ").append(responseCode).toString());
            }
        } catch (Exception e) {
            failed = true;
            error = e.getMessage();
        } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The callback runs after the connection is closed, still on the worker thread.
        if (failed) {
            callback.onStringSelect(error);
        } else {
            callback.onSelect(response);
        }
    }

    private void writeBody(HttpConnection httpConnection, DataMap params) throws IOException {
        OutputStream outputStream = null;
        try {
            byte[] bytes = params.toBytes();
            // The length header is taken from the serialized bytes and set before the stream
            // opens, so it matches exactly what is written below.
            httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            outputStream = httpConnection.openOutputStream();
            outputStream.write(bytes);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private DataMap readResponse(HttpConnection httpConnection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = httpConnection.openInputStream();
            // getLength returns -1 when the reply states no length, which selects the read-to-end
            // branch below.
            int length = (int) httpConnection.getLength();
            byte[] body = null;
            if (length != -1) {
                body = new byte[length];
                int offset = 0;
                // read may return fewer bytes than asked for, so the loop continues until the
                // declared length is filled.
                while (offset < length) {
                    int read = inputStream.read(body, offset, length - offset);
                    if (read == -1) {
                        // The reply ended before its Content-Length: a failed request
                        throw new IOException("Reply shorter than its Content-Length");
                    }
                    offset += read;
                }
            } else {
                // Unknown length: read until end of stream
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                while (true) {
                    int read = inputStream.read();
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(read);
                }
                body = byteArrayOutputStream.toByteArray();
            }
            DataMap dataMap = new DataMap();
            // The whole body is parsed in one go, so the reply must fit in memory.
            dataMap.readFrom(body);
            return dataMap;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The flag is set before notifying, so a worker woken inside wait sees it and returns; a
     * worker busy with a request stops once that request finishes.
     */
    public void stop() {
        this.stopped = true;
        synchronized (this) {
            notify();
        }
    }
}
