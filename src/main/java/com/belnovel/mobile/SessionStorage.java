package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstraction for the storage and retrieval of data for a user session
 */
public interface SessionStorage {
    /**
     * Stores the given Record object in the storage.
     *
     * @param record the record to be saved as an object in the storage directory
     * @return boolean indicating whether the object was successfully saved in the storage directory
     */
    boolean putRecord(Record record);


    /**
     * Retrieves the Record object indicated by identifier from the storage if the object exists, or null otherwise.
     *
     * @param identifier the record identified relating to the record
     * @return the Record object indicated by identifier from the storage if the object exists, or null otherwise.
     */
    Record getRecord(String identifier);


    /**
     * Removes the Record object indicated by record from the storage if the object exists.
     *
     * @param record the record to remove from the storage directory if it exists
     * @return boolean indicating whether or not the record was able to be removed
     */
    boolean removeRecord(Record record);

    /**
     * write to disk all objects in memory
     *
     */
    void save();

    /**
     * Clear the storage files. Does nothing if storage files are already cleared
     */
    void clear();

    /**
     * Pulls the file from disk
     *
     * @param identifier the identifier of the record associated with the data
     * @return the file object representing the image associated to the record
     */
    File getImage(String identifier);

    /**
     * Removes a file by name from the storage.
     *
     * @param name the name of the file to delete from storage
     * @return true if the file was deleted, false otherwise.
     */
    boolean deleteFile(String name);

    /**
     * @return a map of the records queued for image upload
     */
    Map<String, Record> getImageRecordQueue();

    /**
     * @return the queue of current records that need uploading
     */
    Queue<Record> getQueuedRecords();

    /**
     * Maps a record identifier to its saved image file.
     */
    Map<String, File> getRecordImageMap();

    /**
     * Writes the bitmap to storage and returns the file queued with the record.
     */
    File saveImageForRecord(Record record, Bitmap image);

    /**
     * Sets new data for a bluetoothPeripheralID on the given data map.
     *
     * @param peripheralID the peripheral ID to set new data for
     * @param newData the new data for the specific peripheral
     */
    void setDataForBluetoothPeripheral(Integer peripheralID, ConcurrentHashMap<String,
            ConcurrentHashMap<String, Object>> newData);

    /**
     * Returns the data map for a given bluetoothPeripheralID
     *
     * @param peripheralID the peripheral ID
     * @return the map containing data for the Bluetooth peripheral
     */
    ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(Integer peripheralID);
}
