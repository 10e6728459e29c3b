/*
 * Downloads glucose records from a meter and reports them together with the highest anchor seen.
 * The constructor fixes the command list once, using the counts from a GlucoseCounterResult. It
 * chooses between a single fixed-index read, chunked bulk reads for Reflect meters, per-index
 * reads from the last known anchor, or a reverse read of every stored record. handlePacket parses
 * each reply and keeps only valid, matching records, which accumulate across packets and are never
 * cleared; getResult sorts them by anchor.
 */
package com.fenvevik.devicesync.scan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OperationCallback;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.ReadBulkRecordsCommand;
import com.fenvevik.devicesync.command.read.ReadEnhancedRecordCommand;
import com.fenvevik.devicesync.command.read.ReadGlucoseRecordCommand;
import com.fenvevik.devicesync.command.read.WriteRealTimeClockCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GlucoseRecordOperation extends DeviceOperation<BloodGlucoseRecordResponse>
{
    public final List<BloodGlucoseRecord> records = new ArrayList<>();
    /**
     * Counts from an earlier GlucoseCounterOperation: testCount bounds the anchor-based reads, and
     * recordCount bounds the full read.
     */
    public final GlucoseCounterOperation.GlucoseCounterResult counter;
    /**
     * Anchor of the last record already synced, or null to start without one.
     */
    @Nullable
    public final Integer lastAnchor;
    /**
     * When set, only records of this test type are kept; null keeps every type.
     */
    @Nullable
    public final BloodGlucoseTestType testTypeFilter;
    /**
     * Orders records by descending anchor: for anchors 12 and 30, comparing the 12 record with the
     * 30 record returns 18, which places 30 first.
     */
    public final Comparator<BloodGlucoseRecord> anchorComparator =
            new Comparator<BloodGlucoseRecord>()
    {
        @Override
        public int compare(final BloodGlucoseRecord lhs,
                           final BloodGlucoseRecord rhs)
        {
            return (rhs.getAnchor() - lhs.getAnchor());
        }
    };
    public final boolean includeClockSync;
    public final OneTouchDevice device;
    public final boolean useFixedIndex;
    /**
     * -1 means no start index was given, in which case the Reflect bulk read begins at 1.
     */
    public final int startIndex;
    public DeviceCommand[] operations;

    public GlucoseRecordOperation(@NonNull final Context context,
                                  final OperationCallback<BloodGlucoseRecordResponse> callback,
                                  final OneTouchDevice device,
                                  final GlucoseCounterOperation.GlucoseCounterResult counter,
                                  @Nullable final Integer lastAnchor,
                                  @Nullable final BloodGlucoseTestType testTypeFilter,
                                  final boolean includeClockSync,
                                  final boolean useFixedIndex,
                                  final int startIndex)
    {
        super(context, callback, device);
        OneTouchLogger.getInstance().logDebug(context, StringKey.GLUCOSE_RECORDS_OPERATION_STARTED.getString());
        this.counter = counter;
        this.lastAnchor = lastAnchor;
        this.testTypeFilter = testTypeFilter;
        this.includeClockSync = includeClockSync;
        this.device = device;
        this.useFixedIndex = useFixedIndex;
        this.startIndex = startIndex;
        this.buildOperations();
    }

    private boolean isNegative(final BloodGlucoseRecord record){
        return record.getValue() < 0;
    }



    private void buildOperations()
    {
        List<DeviceCommand> operations = new ArrayList<>();
        if (this.includeClockSync)
        {
            operations.add(new WriteRealTimeClockCommand(Calendar.getInstance()
                    .getTimeInMillis()));
        }

        // The fixed-index case replaces every other strategy and issues only the single enhanced
        // read at index 749.
        if (useFixedIndex)
        {
            operations.add(new ReadEnhancedRecordCommand(749));
        }
        else if (device.getType().isReflectMeter())
        {
            int start;
            // Reading resumes just after the last anchor; without one, the given start index is
            // used, or 1 if none was given.
            if (null != this.lastAnchor)
            {
                start = this.lastAnchor + 1;
            }
            else
            {
                start = startIndex != -1 ? startIndex : 1;
            }
            // Counts the records from start to testCount inclusive. For testCount 40 and
            // lastAnchor 5, start is 6, and 35 records are read as chunks of 17, 17 and 1 starting
            // at 6, 23 and 40. If start exceeds testCount the count is zero or negative, and no
            // bulk read is added.
            final int recordsToRead = (this.counter.getTestCount() - start) + 1;
            final int maxBulkRead = 17;
            int remaining = recordsToRead;
            // bulk reads are split into chunks of at most maxBulkRead records
            while (remaining > 0)
            {
                final int chunk = remaining > maxBulkRead ? maxBulkRead : remaining;
                operations.add(new ReadBulkRecordsCommand(start,
                        chunk));
                remaining -= chunk;
                start += chunk;
            }
        }
        else if ((null != this.lastAnchor) &&
                ((this.counter.getTestCount() - this.lastAnchor) < 500) &&
                (this.counter.getTestCount() > this.lastAnchor))
        {
            // Indices run from lastAnchor + 1 through testCount inclusive; for anchor 10 and
            // testCount 13 that is 11, 12 and 13.
            for (int i = this.lastAnchor + 1; i <= this.counter.getTestCount(); i++)
            {
                operations.add(new ReadGlucoseRecordCommand(i));
            }
        }
        else
        {
            // Reads every stored record by position, from recordCount - 1 down to 0; a record
            // count of 0 adds nothing.
            for (int i = this.counter.getRecordCount() - 1; i >= 0; i--)
            {
                operations.add(new ReadEnhancedRecordCommand(i));
            }
        }
        this.operations = operations.toArray(new DeviceCommand[operations.size()]);
    }

    @Override
    public void handlePacket(final byte[] data, final DeviceCommand command)
    {
        // Replies are first collected into a list, so single and bulk reads pass through one
        // filter.
        final List<BloodGlucoseRecord> glucoseRecords = new ArrayList<>();
        switch (command.getCommandType())
        {
            case READ_ENHANCED_GLUCOSE_RECORD:
                final BloodGlucoseRecord enhancedRecord =
                        ((ReadEnhancedRecordCommand) command).parseRecord(data);
                glucoseRecords.add(enhancedRecord);
                break;
            case READ_GLUCOSE_RECORD:
                final BloodGlucoseRecord glucoseRecord =
                        ((ReadGlucoseRecordCommand) command).parseRecord(data);
                glucoseRecords.add(glucoseRecord);
                break;
            case READ_BULK_GLUCOSE_RECORD:
                final List<BloodGlucoseRecord> bulkRecords =
                        ((ReadBulkRecordsCommand) command).parseRecords(data);
                glucoseRecords.addAll(bulkRecords);
                break;
            default:
                break;
        }

        for (int i = 0; i < glucoseRecords.size(); i++)
        {
            final BloodGlucoseRecord record = glucoseRecords.get(i);
            // A record is dropped if it is null, corrupted, of another test type while a filter is
            // set, or has a negative value.
            if (null != record)
            {
                if (!record.isCorrupted() &&
                        ((this.testTypeFilter == null) ||
                                (record.getTestType() ==
                                        this.testTypeFilter)))
                {
                    if (!isNegative(record))
                    {
                        this.records.add(record);
                    }
                }
            }
        }
    }

    @Override
    public void handleValue(final String value, final MeterCommand command)
    {

    }

    @Override
    public DeviceCommand[] createCommands()
    {
        // Returns the same array on every call, built in the constructor.
        return this.operations;
    }

    @Override
    public BloodGlucoseRecordResponse getResult()
    {
        int lastSequenceNumber = this.counter.getTestCount();
        if (!this.records.isEmpty())
        {
            // Sorting reorders records in place; the first element then has the highest anchor,
            // which becomes the last sequence number. With no records, the test count is reported
            // instead.
            Collections.sort(this.records,
                    this.anchorComparator);
            lastSequenceNumber = this.records.get(0)
                    .getAnchor();
        }
        return new BloodGlucoseRecordResponse(this.records,
                lastSequenceNumber);
    }
}
