/*
 * A Hashtable of String keys that writes itself to a flat byte form and reads that form back.
 * toBytes writes each entry as a UTF key, a one-byte type tag, then the value. Nested maps and
 * each element of a Vector are written as a length prefix followed by the bytes of their own
 * toBytes call. readFrom reverses this, parsing each such block into a fresh DataMap. readFrom
 * adds entries to whatever the map already holds and stops at the end of the input, so the order
 * of entries in the bytes does not matter.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Element type tags: 0 string, 1 byte array, 2 nested map, 3 string array, 4 vector of maps
public final class DataMap extends Hashtable
{
    /**
     * "-m!_" and "-a!_" are reserved keys that carry the service (area) and action (operation) alongside ordinary
     * entries.
     */
    public final void setService(String service)
    {
        put("-m!_", service);
    }

    public final String getService()
    {
        return (String)get("-m!_");
    }

    public final String getAction()
    {
        return (String)get("-a!_");
    }

    public final void setAction(String action)
    {
        put("-a!_", action);
    }

    /**
     * Entries come out in Hashtable enumeration order. writeUTF throws UTFDataFormatException for
     * a key or string whose encoded form exceeds 65535 bytes.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        Enumeration e = keys();

        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            Object val = get(key);

            out.writeUTF(key);

            if (val instanceof String)
            {
                out.writeByte(0);
                out.writeUTF((String)get(key));
            }
            else if (val instanceof DataMap)
            {
                // The nested map is serialized before its tag is written so its exact length can
                // precede it; readFrom uses that length to cut out just those bytes.
                byte[] aSub = ((DataMap)val).toBytes();

                out.writeByte(2);

                out.writeInt(aSub.length);
                out.write(aSub);
            }
            else if (val instanceof String[])
            {
                out.writeByte(3);

                // Here the int after the tag is a count of strings rather than a byte length, and
                // each string carries its own UTF length prefix.
                int len = ((String[])val).length;

                out.writeInt(len);

                for (int i = 0; i < len; i++)
                {
                    out.writeUTF(((String[])val)[i]);
                }
            }
            else if (val instanceof Vector)
            {
                out.writeByte(4);

                int len = ((Vector)val).size();

                out.writeInt(len);

                for (int i = 0; i < len; i++)
                {
                    // Every Vector element must be a DataMap, or this throws
                    // ClassCastException.
                    byte[] aSub = ((DataMap)((Vector)val).elementAt(i)).toBytes();

                    // Each map gets its own length prefix, so readFrom can parse every element
                    // separately.
                    out.writeInt(aSub.length);
                    out.write(aSub);
                }
            }
            else
            {
                // Any value that is not one of the types above is cast to byte[], so a value of
                // any other type throws ClassCastException here.
                byte[] aBin = (byte[])val;

                out.writeByte(1);
                out.writeInt(aBin.length);
                out.write(aBin);
            }
        }

        out.flush();

        return byteStream.toByteArray();
    }

    /**
     * An EOFException anywhere in a record ends the loop, and entries already put are kept. This
     * includes the clean end after the last value or a record cut short. Other read errors and
     * unknown tags propagate as IOException.
     */
    public final void readFrom(byte[] bytes) throws IOException
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(byteStream);

        while (true)
        {
            try
            {
                String key = in.readUTF();
                byte type = 0;

                // The tag is read and tested in one step, and the later branches test the stored
                // value.
                if ((type = in.readByte()) == 0)
                {
                    put(key, in.readUTF());
                }
                else if (type == 2)
                {
                    int len = readLength(in);
                    byte[] data = new byte[len];

                    in.readFully(data);

                    DataMap sub = new DataMap();

                    // The recursive parse sees only the bytes of the block, so its EOF ends the
                    // nested map, not the outer one.
                    sub.readFrom(data);
                    put(key, sub);
                }
                else if (type == 3)
                {
                    int len = readLength(in);
                    String[] data = new String[len];

                    for (int i = 0; i < len; i++)
                    {
                        data[i] = in.readUTF();
                    }

                    put(key, data);
                }
                else if (type == 4)
                {
                    int len = readLength(in);
                    Vector data = new Vector();

                    for (int i = 0; i < len; i++)
                    {
                        // Each element has its own length prefix, checked against the bytes still
                        // unread.
                        int aLen = readLength(in);
                        byte[] aData = new byte[aLen];

                        in.readFully(aData);

                        DataMap aObj = new DataMap();

                        aObj.readFrom(aData);
                        data.addElement(aObj);
                    }

                    put(key, data);
                }
                else if (type == 1)
                {
                    int len = readLength(in);
                    byte[] data = new byte[len];

                    in.readFully(data);

                    put(key, data);
                }
                else
                {
                    throw new IOException("Unknown element type for key " + key + ": " + type);
                }
            }
            catch (EOFException e)
            {
                break;
            }
        }
    }

    /**
     * Every length or count is checked before it sizes an array. ByteArrayInputStream reports the
     * exact number of unread bytes, so a negative value or one larger than what is left is
     * rejected. For example, with 4 bytes left a length of 10 throws. For string and vector counts
     * this is only an upper bound, since each element needs at least two bytes.
     */
    private static int readLength(DataInputStream in) throws IOException
    {
        int len = in.readInt();

        if (len < 0 || len > in.available())
        {
            throw new IOException("Invalid element length: " + len);
        }

        return len;
    }
}
