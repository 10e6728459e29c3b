/*
 * Serializable snapshot of one session, written whole with Java serialization to one file in the
 * app's files directory and read back by load. The maps are concurrent so several threads can use
 * them at once, but only save persists them: storeUser saves, while putRecord, removeRecord, clear
 * and the peripheral setter change memory only. Record images are separate PNG files named after
 * the record identifier. Without the SDK's application context the file helpers return null or do
 * nothing.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.graphics.Bitmap;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The session's storage: the user, the records waiting for upload, their images and the
 * peripherals' data, kept in one file of the app's files folder.
 */
public class SessionData implements SessionStorage, Serializable {
    public static final String FILE_NAME = "belnovel_session";

    public User user;
    public final ConcurrentHashMap<String, Record> records = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Record> imageRecordQueue = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, File> recordImageMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> peripheralData = new ConcurrentHashMap<>();

    /**
     * Null until the SDK has an application context.
     */
    public static File file(String name) {
        Context context = BelnovelMobile.getApplicationContext();
        return context == null ? null : new File(context.getFilesDir(), name);
    }

    /** The stored session, or null when there is none. */
    public static SessionData load() {
        File file = file(FILE_NAME);
        if (file == null || !file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // An unreadable or incompatible file is logged and treated as no stored session.
            return (SessionData) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            BelnovelLog.e(e);
            return null;
        }
    }

    public static void deleteSessionDataFile() {
        File file = file(FILE_NAME);
        if (file != null) {
            file.delete();
        }
    }

    public void storeUser(User user) {
        this.user = user;
        save();
    }

    public User getUser() {
        return user;
    }

    @Override
    public boolean putRecord(Record record) {
        // Keyed by identifier, so a second record with the same identifier replaces the first; the
        // result is always true.
        records.put(record.getIdentifier(), record);
        return true;
    }

    @Override
    public Record getRecord(String identifier) {
        return identifier == null ? null : records.get(identifier);
    }

    @Override
    public boolean removeRecord(Record record) {
        return records.remove(record.getIdentifier()) != null;
    }

    @Override
    public synchronized void save() {
        File file = file(FILE_NAME);
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The whole object graph is written, so every record and peripheral value must be
            // serializable, or the write fails and is only logged.
            out.writeObject(this);
        } catch (IOException e) {
            BelnovelLog.e(e);
        }
    }

    @Override
    public void clear() {
        // Image files are deleted first, while their identifiers are still in recordImageMap; the
        // user is kept and nothing is saved.
        for (String identifier : recordImageMap.keySet()) {
            deleteFile(identifier);
        }
        records.clear();
        imageRecordQueue.clear();
        recordImageMap.clear();
        peripheralData.clear();
    }

    @Override
    public File getImage(String identifier) {
        return identifier == null ? null : recordImageMap.get(identifier);
    }

    @Override
    public boolean deleteFile(String name) {
        File file = file(name + ".png");
        // e.g. name r1 deletes r1.png in the files directory; the result is false when there is no
        // context or nothing was deleted.
        return file != null && file.delete();
    }

    @Override
    public Map<String, Record> getImageRecordQueue() {
        // The live map, not a copy, so changes a caller makes go straight into the session.
        return imageRecordQueue;
    }

    @Override
    public Queue<Record> getQueuedRecords() {
        // A fresh queue of the records present now, in map order rather than submission order;
        // changing it leaves the map alone.
        return new ConcurrentLinkedQueue<>(records.values());
    }

    @Override
    public Map<String, File> getRecordImageMap() {
        return recordImageMap;
    }

    @Override
    public File saveImageForRecord(Record record, Bitmap image) {
        File file = file(record.getIdentifier() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            BelnovelLog.e(e);
            return null;
        }
    }

    @Override
    public void setDataForBluetoothPeripheral(Integer peripheralID, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> newData) {
        peripheralData.put(peripheralID, newData);
    }

    @Override
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(Integer peripheralID) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data = peripheralData.get(peripheralID);
        // A missing id gets a new empty map that is not stored, so changes to it are kept only if
        // they are set back.
        return data == null ? new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>() : data;
    }
}
