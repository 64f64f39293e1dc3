/*
 * Wire protobuf message that carries string pairs as a repeated list of EntryStringString in tag
 * 1; copying, decoding, equality and hashing all work on that single list.
 */
package com.zenletra.authclient.rpcInter.model;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import com.zenletra.authclient.mobileic.core.model.rpc.EntryStringString;

import java.util.Collections;
import java.util.List;

public final class MapStringString extends Message {

    public static final List<EntryStringString> DEFAULT_ENTRIES = Collections.emptyList();
    @ProtoField(tag = 1, label = Message.Label.REPEATED)
    public List<EntryStringString> entries;

    public MapStringString(MapStringString rpcRequestPB) {
        super(rpcRequestPB);
        if (rpcRequestPB != null) {
            this.entries = copyOf(rpcRequestPB.entries);
        }
    }

    public void setEntries(List<EntryStringString> entries) {
        this.entries = entries;
    }

    public MapStringString() {
    }

    public MapStringString fillTagValue(int tag, Object value) {
        switch (tag) {
            case 1:
                // Stores an immutable copy of the decoded list; any other tag is ignored.
                this.entries = immutableCopyOf((List) value);
                break;
        }
        return this;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MapStringString)) {
            return false;
        }
        return equals(this.entries, ((MapStringString) obj).entries);
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // A null list hashes to 1, the same as an empty list, so the two share a hash; a
            // computed 0 is never treated as cached and is recomputed on each call.
            result = this.entries != null ? this.entries.hashCode() : 1;
            this.hashCode = result;
        }
        return result;
    }

    public static final int TAG_ENTRIES = 1;
}
