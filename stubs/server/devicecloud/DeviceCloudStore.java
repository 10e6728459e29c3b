/*
 * Stand-in for the device cloud's record store (the server that com.belnovel.mobile uploads to):
 * keeps the records uploaded through DeviceCloudHandler in memory and tells a listener of each
 * stored record.
 */
package devicecloud;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCloudStore {
    /** One uploaded record of a user: its type path segment ("biometrics", "weight", "diabetes", ...) and its JSON. */
    public static class StoredRecord {
        public final String organizationId;
        public final String userId;
        public final String type;
        public final JsonObject record;
        public byte[] media;

        StoredRecord(String organizationId, String userId, String type, JsonObject record) {
            this.organizationId = organizationId;
            this.userId = userId;
            this.type = type;
            this.record = record;
        }

        public String id() {
            return record.get("id").getAsString();
        }
    }

    /** Called for each record stored, new or updated. */
    public interface Listener {
        void onRecordStored(StoredRecord record);
    }

    public final List<StoredRecord> records = new CopyOnWriteArrayList<>();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public List<StoredRecord> recordsOf(String organizationId, String userId) {
        List<StoredRecord> result = new ArrayList<>();
        for (StoredRecord stored : records) {
            if (stored.organizationId.equals(organizationId) && stored.userId.equals(userId)) {
                result.add(stored);
            }
        }
        return result;
    }

    public StoredRecord find(String organizationId, String userId, String key, String value) {
        for (StoredRecord stored : recordsOf(organizationId, userId)) {
            if (stored.record.has(key) && !stored.record.get(key).isJsonNull() && stored.record.get(key).getAsString().equals(value)) {
                return stored;
            }
        }
        return null;
    }

    /**
     * Stores a new record (under its own "id" if it has one, else a new one), or replaces the
     * given one keeping its id, having told the listeners.
     */
    public synchronized StoredRecord store(String organizationId, String userId, String type, JsonObject record, StoredRecord replaced) {
        if (replaced != null) {
            records.remove(replaced);
            record.addProperty("id", replaced.id());
        } else if (!record.has("id") || record.get("id").isJsonNull()) {
            record.addProperty("id", UUID.randomUUID().toString());
        }
        StoredRecord stored = new StoredRecord(organizationId, userId, type, record);
        if (replaced != null) {
            stored.media = replaced.media;
        }
        // The listeners first: whoever sees the record stored sees what they did with it.
        for (Listener listener : listeners) {
            listener.onRecordStored(stored);
        }
        records.add(stored);
        return stored;
    }
}
