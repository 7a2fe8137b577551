/*
 * Static helpers for the MIDP RecordStore. Each store call opens the named store, does one
 * operation and closes it again. Failures are caught and become false, -1 or a marker array
 * instead of exceptions. The class also converts ints to and from four big-endian bytes and opens
 * resource streams.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    /**
     * Opening with the create flag makes the store if it is missing. Returns true when the open
     * and close both succeed.
     */
    public static boolean createRecordStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Opening without the create flag throws for a missing store, which gives false.
     */
    public static boolean recordStoreExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns the id of the new record, or -1 if opening or adding fails.
     */
    public static int addRecord(String name, byte[] data) {
        int id = -1;
        RecordStore store = null;
        try {
            id = (store = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);

            store.closeRecordStore();
        } catch (Exception e) {
            close(store);
        }
        return id;
    }

    public static boolean setRecord(String name, int id, byte[] data) {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).setRecord(id, data, 0, data.length);

            store.closeRecordStore();

            return true;
        } catch (Exception e) {
            close(store);
        }

        return false;
    }

    /**
     * A failure returns the one-byte array {-1} instead of null.
     */
    public static byte[] readRecord(String name, int id) {
        RecordStore store = null;
        try {
            byte[] data;
            data = new byte[(store = RecordStore.openRecordStore(name, false)).getRecordSize(id)];
            store.getRecord(id, data, 0);
            store.closeRecordStore();

            return data;
        } catch (Exception e) {
            close(store);
        }

        return new byte[] {-1};
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * b1 is the most significant byte. Masking with 255 drops sign extension, so (0, 0, 1, -1)
     * gives 256 + 255 = 511.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 255) << 24) + ((b2 & 255) << 16) + ((b3 & 255) << 8) + (b4 & 255);
    }

    /**
     * The inverse of bytesToInt: 511 gives {0, 0, 1, -1}.
     */
    public static byte[] intToBytes(int value) {
        byte[] data;
        (data = new byte[4])[0] = (byte) (value >> 24 & 255);
        data[1] = (byte) (value >> 16 & 255);
        data[2] = (byte) (value >> 8 & 255);
        data[3] = (byte) (value & 255);

        return data;
    }

    /**
     * Returns null when the resource is not found or opening throws.
     */
    public static DataInputStream openResource(String path) {
        try {
            InputStream in;
            if ((in = path.getClass().getResourceAsStream(path)) != null) {
                return new DataInputStream(in);
            }
        } catch (Exception e) {
        }

        return null;
    }
}
