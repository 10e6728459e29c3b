package com.fenvevik.devicesync.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.threeten.bp.Instant;

@Entity(tableName = "analytics_event_record")
public class EventRecord {
    /**
     * An id of 0 is sent as NULL on insert, so a new record gets a fresh id, while a non-zero id
     * replaces the row that holds it.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "event_generation_time")
    public Instant generationTime;

    @ColumnInfo(name = "label")
    public String label;

    @ColumnInfo(name = "event_data")
    public String data;

    //<editor-fold desc="Getters and Setters">
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Instant getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Instant generationTime) {
        this.generationTime = generationTime;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getData() {
        return data;
    }

    public void setData(String val) {
        this.data = val;
    }
    //</editor-fold>
}
