@file:JvmName("ProgramsKt")

package org.kp.consumer.remotepatientmonitoring.entity

fun List<Program>?.findCurrentOrMostRecentProgram(currentProgramID: Int): Program? {
    // Falls back to the most recent program when no id matches; a null list yields null.
    return this?.find { program ->
        program.id == currentProgramID
    } ?: this.findMostRecentProgram()
}

fun List<Program>?.findMostRecentProgram(): Program? {
    // Timestamps compare as strings, so ordering is only chronological if all share one sortable
    // format. Programs with no activity rank as empty and lose to any with a timestamp.
    return this?.maxByOrNull {
        it.latestActivity() ?: ""
    }
}

// Latest last_uploaded_at among the program's measurement types;
// if none is set, the latest source_connected_at is used as fallback
private fun Program.latestActivity() =
    measurement_types.maxByOrNull { measurementType ->
        measurementType.last_uploaded_at ?: ""
    }.let { measurementType ->
        measurementType?.last_uploaded_at?.takeIf { it.isNotEmpty() } ?: measurement_types.maxByOrNull { connectedType ->
            connectedType.source_connected_at ?: ""
        }?.source_connected_at
    }
