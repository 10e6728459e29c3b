/*
 * Two Gson instances are built once, at class load: base carries the Date and Pattern adapters,
 * and gson copies base and adds a Record deserializer that picks the concrete record class. The
 * deserializer reads through base, not gson, so the record's own fields are parsed by reflection
 * instead of recursing back into the deserializer. getInstance hands out gson, which the API
 * client's Retrofit converter uses.
 */
package com.belnovel.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The SDK's one Gson: dates in the UTC form of {@link DateHelper}, patterns as their text.
 */
public final class GsonUtil {
    public static final Gson base = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            // nullSafe wraps this adapter, so a null date is written as JSON null and never
            // reaches format.
            out.value(DateHelper.generateUTCDateFormatter().format(date));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            try {
                return DateHelper.generateUTCDateFormatter().parse(in.nextString());
            } catch (ParseException e) {
                // Wrapped because TypeAdapter.read may only throw IOException.
                throw new IOException(e);
            }
        }
    }.nullSafe()).registerTypeAdapter(Pattern.class, new TypeAdapter<Pattern>() {
        @Override
        public void write(JsonWriter out, Pattern pattern) throws IOException {
            out.value(pattern.pattern());
        }

        @Override
        public Pattern read(JsonReader in) throws IOException {
            // Every pattern read back is compiled case-insensitive and Unicode-aware, whatever
            // flags it had when written, since only its text is stored.
            return Pattern.compile(in.nextString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }.nullSafe()).create();

    /** Records come back as the class of their type, so listeners can tell them apart. */
    public static final Gson gson = base.newBuilder().registerTypeAdapter(Record.class, new JsonDeserializer<Record>() {
        @Override
        public Record deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // A missing or unrecognised type field leaves recordType null, and the record is then
            // read as the plain Record class.
            Record.RecordType recordType = base.fromJson(json.getAsJsonObject().get("type"), Record.RecordType.class);
            return base.fromJson(json, recordType == null ? Record.class : recordType.recordClass);
        }
    }).create();

    public static Gson getInstance() {
        return gson;
    }
}
