/*
 * Holds the fields every uploaded record shares, plus the base logic for creating, ordering and
 * identifying records. Subclasses set their RecordType by calling the typed constructor, which
 * also copies a peripheral's id and name when one is given. Each instance gets a random identifier
 * and the current time when it is created, and a JSON value for either replaces it. Activity ids
 * are set either directly or as a SHA-256 hash of a device-side key, and both ways write the same
 * field.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A measurement or entry of the user that the session uploads to the device cloud.
 */
public class Record implements Serializable {
    /**
     * Pairs each type's JSON name with the class that holds its fields. None, Routine and
     * THIRD_PARTY have no subclass of their own and map to Record.
     */
    public enum RecordType {
        None("none", Record.class),
        Biometrics("biometrics", Biometrics.class),
        Weight("weight", Weight.class),
        Diabetes("diabetes", Diabetes.class),
        Routine("routine", Record.class),
        THIRD_PARTY("third_party", Record.class);

        public final String typeName;
        public final Class<? extends Record> recordClass;

        RecordType(String typeName, Class<? extends Record> recordClass) {
            this.typeName = typeName;
            this.recordClass = recordClass;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /** Oldest first; records without a timestamp come first. */
    public static class TimestampComparator implements Comparator<Record> {
        @Override
        public int compare(Record a, Record b) {
            // A null timestamp becomes Long.MIN_VALUE, below every real time, and Long.compare
            // avoids the overflow a subtraction could hit. Two records without timestamps compare
            // equal.
            long ta = a.getTimestamp() == null ? Long.MIN_VALUE : a.getTimestamp().getTime();
            long tb = b.getTimestamp() == null ? Long.MIN_VALUE : b.getTimestamp().getTime();
            return Long.compare(ta, tb);
        }
    }

    /**
     * Each instance gets a fresh random UUID. There is no setter, so only deserialization or
     * direct field access changes it.
     */
    @SerializedName("identifier") public String identifier = UUID.randomUUID().toString();
    @SerializedName("type") public RecordType recordType;
    @SerializedName("id") public String recordID;
    @SerializedName("activity_id") public String activityID;
    /**
     * Defaults to the creation time, so it is null only when set to null or read as null from
     * JSON.
     */
    @SerializedName("timestamp") public Date timestamp = new Date();
    @SerializedName("comment") public String comment;
    @SerializedName("peripheral_id") public Integer peripheralID;
    @SerializedName("source_peripheral") public String sourcePeripheral;
    @SerializedName("original_source") public String originalSource;
    @SerializedName("intermediary_source") public String intermediarySource;
    @SerializedName("validated") public Boolean validated;
    @SerializedName("media") public Media[] media;
    /**
     * Starts empty rather than null. getExtras hands out this same map, so changes made through it
     * change the record. getExtra returns null both for a missing key and for a key mapped to
     * null.
     */
    @SerializedName("extras") public HashMap<String, Object> extras = new HashMap<>();

    public Record() {
        this.recordType = RecordType.None;
    }

    /**
     * A null peripheral leaves peripheralID and sourcePeripheral null.
     */
    public Record(RecordType recordType, Peripheral peripheral) {
        this.recordType = recordType;
        if (peripheral != null) {
            this.peripheralID = peripheral.getPeripheralID();
            this.sourcePeripheral = peripheral.getName();
        }
    }

    /** SHA-256 of the text, as lowercase hex. */
    public static String getHashedString(String text) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the text. BigInteger(1, …) reads the 32-byte digest as a
        // positive number, and %064x pads leading zeros, so a digest that starts with a zero byte
        // still gives 64 characters. A null text throws NullPointerException.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    public RecordType getRecordType() { return recordType; }

    public String getIdentifier() { return identifier; }

    public String getRecordID() { return recordID; }

    public void setRecordID(String recordID) { this.recordID = recordID; }

    public String getActivityID() { return activityID; }

    public void setActivityID(String activityID) { this.activityID = activityID; }

    /**
     * Returns activityID as stored. It is a hash only if setHashedActivityId was the last writer,
     * because setActivityID writes the same field.
     */
    public String getHashedActivityId() { return activityID; }

    /** The activity id becomes the hash of the given device-side key, so a re-read record keeps its id. */
    public void setHashedActivityId(String key) throws NoSuchAlgorithmException { this.activityID = getHashedString(key); }

    public Date getTimestamp() { return timestamp; }

    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public String getSourcePeripheral() { return sourcePeripheral; }

    public void setSourcePeripheral(String sourcePeripheral) { this.sourcePeripheral = sourcePeripheral; }

    public String getOriginalSource() { return originalSource; }

    public void setOriginalSource(String originalSource) { this.originalSource = originalSource; }

    public String getIntermediarySource() { return intermediarySource; }

    public void setIntermediarySource(String intermediarySource) { this.intermediarySource = intermediarySource; }

    public Boolean getValidated() { return validated; }

    public void setValidated(Boolean validated) { this.validated = validated; }

    public Media[] getMedia() { return media; }

    public void setMedia(Media[] media) { this.media = media; }

    public Map<String, Object> getExtras() { return extras; }

    public Object getExtra(String key) { return extras.get(key); }

    /**
     * Makes an exact, case-sensitive match on originalSource; a null source gives false.
     */
    public boolean isSHealthRecord() { return "S Health".equals(originalSource); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identifier=" + identifier + ", id=" + recordID + ", activityID=" + activityID + ", timestamp=" + timestamp + "}";
    }
}
