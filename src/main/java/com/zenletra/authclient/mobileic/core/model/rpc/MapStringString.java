/*
 * Wire protobuf message that stores a string map as a repeated list of EntryStringString under tag
 * 1; the other messages use it for their config and reportData fields. Entries come in through
 * fillTagValue during decoding, through setEntries, or from another instance via the copy
 * constructor or getEntries.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class MapStringString extends Message {
    public static final List<EntryStringString> DEFAULT_ENTRIES = Collections.emptyList();
    public static final int TAG_ENTRIES = 1;

    @ProtoField(
            tag = 1,
            label = Label.REPEATED
    )
    public List<EntryStringString> entries;

    public MapStringString(MapStringString message) {
        super(message);
        if (message != null) {
            this.entries = copyOf(message.entries);
        }

    }

    public MapStringString() {
    }

    /**
     * Replaces this instance's entries with copyOf(instance.entries) and returns that list; a null
     * instance returns null and leaves this.entries as it was.
     */
    public List<EntryStringString> getEntries(MapStringString instance) {
        return instance == null ? null : (this.entries = copyOf(instance.entries));
    }

    /**
     * Stores the caller's list as given, without the immutableCopyOf step that fillTagValue
     * applies.
     */
    public void setEntries(List<EntryStringString> entries) {
        this.entries = entries;
    }

    public MapStringString fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                // The decoded list passes through immutableCopyOf before it is stored, unlike the
                // plain assignment in setEntries.
                this.entries = immutableCopyOf((List<EntryStringString>)value);
            default:
                return this;
        }
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return !(other instanceof MapStringString) ? false : this.equals(this.entries, ((MapStringString)other).entries);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // A null list hashes to 1, the same value an empty List hashes to, so the cache is
            // non-zero and is not recomputed for a map without entries.
            result = this.entries != null ? this.entries.hashCode() : 1;
            this.hashCode = result;
        }

        return result;
    }
}
