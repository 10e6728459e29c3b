/*
 * Holds the commands of one operation in send order for a single device. The constructor prepares
 * each command for the device type and resets its message state. It also inserts the premium-mode
 * preamble before the first secured command, then caches the head. Callers read the head through
 * currentOperation, drop it with removeHead once it is done, and use isEmpty to tell when all
 * commands are gone.
 */
package com.fenvevik.devicesync.scan;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.command.read.EnablePremiumModeCommand;
import com.fenvevik.devicesync.command.read.ReadDieIdCommand;
import com.fenvevik.devicesync.response.Message;
import com.fenvevik.devicesync.response.SendMessage;

import java.util.LinkedList;

public final class OperationQueue
{
    public final DeviceCommand[] operations;
    public final OneTouchDeviceType deviceType;
    public LinkedList<DeviceCommand> pending = new LinkedList<>();
    public DeviceCommand current;

    public OperationQueue(final DeviceCommand[] operations,
                          final OneTouchDeviceType deviceType)
    {
        this.operations = operations;
        this.deviceType = deviceType;
        prepareQueue();
        currentOperation();
    }

    public static OperationQueueBuilder builder()
    {
        return new OperationQueueBuilder();
    }

    private void prepareQueue()
    {
        boolean premiumQueued = false;

        for (final DeviceCommand operation : this.operations)
        {
            // Resetting the frame counters and rewinding the response let a command object be sent
            // again without leftover state from an earlier run.
            operation.setDeviceType(this.deviceType);
            SendMessage response = operation.getResponse();
            if (response != null)
            {
                response.resetReceivedFrames();
                response.rewind();
            }
            Message frame = operation.getFrame();
            if (frame != null)
            {
                frame.resetReceivedFrames();
            }

            // secured commands need the premium mode to be enabled first, once per queue
            if (!premiumQueued && operation.isSecured())
            {
                // The die ID read is queued before the premium-mode enable, both directly ahead of
                // the first secured command; later secured commands get no second preamble.
                this.pending.add(new ReadDieIdCommand());
                this.pending.add(new EnablePremiumModeCommand());
                premiumQueued = true;
            }

            this.pending.add(operation);
        }
    }

    @NonNull
    public DeviceCommand currentOperation()
    {

        // When the queue is empty, the last head seen is returned, which is null if no command was
        // ever queued.
        if (!pending.isEmpty())
        {
            current = pending.peek();
        }
        return current;
    }

    public boolean isEmpty()
    {
        return pending.isEmpty();
    }

    public void removeHead()
    {
        // Does nothing on an empty queue; current is not updated until currentOperation is called
        // again.
        if (!pending.isEmpty())
        {
            pending.remove();
        }
    }

    public static final class OperationQueueBuilder
    {
        public OneTouchDeviceType deviceType;
        public DeviceCommand[] operations;

        public OperationQueueBuilder setDeviceType(final OneTouchDeviceType deviceType)
        {
            this.deviceType = deviceType;
            return this;
        }

        public OperationQueueBuilder setOperations(final DeviceCommand... operations)
        {
            this.operations = operations;
            return this;
        }

        /**
         * Passes the builder's fields as they are; building with no operations set throws
         * NullPointerException when the constructor iterates them.
         */
        @NonNull
        public OperationQueue build()
        {
            return new OperationQueue(this.operations,
                    this.deviceType);
        }
    }
}
