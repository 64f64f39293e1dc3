/*
 * Wire protobuf message with two string fields, key under tag 1 and value under tag 2.
 * fillTagValue sets a field by its tag. equals compares both fields, and hashCode combines them
 * and caches the result.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * One key/value entry of a MapStringString.
 */
public final class EntryStringString extends Message {
    public static final int TAG_KEY = 1;
    public static final int TAG_VALUE = 2;

    @ProtoField(tag = 1,type = Datatype.STRING)
    public String key;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String value;

    public static final String DEFAULT_KEY = "";
    public static final String DEFAULT_VALUE = "";

    /**
     * Copies the field references from the source; a null source leaves both fields null.
     */
    public EntryStringString(EntryStringString message) {
        super(message);
        if (message != null) {
            this.key = message.key;
            this.value = message.value;
        }

    }

    public EntryStringString() {
    }

    /**
     * Unknown tags are ignored and the same instance is returned. A value that is not a String
     * throws ClassCastException.
     */
    public EntryStringString fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.key = (String)value;
                break;
            case 2:
                this.value = (String)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof EntryStringString)) {
            return false;
        } else {
            EntryStringString o = (EntryStringString)other;
            return this.equals(this.key, o.key) && this.equals(this.value, o.value);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        // The hash is cached in the inherited hashCode field, where 0 means not yet computed. Set
        // fields before the first call, since a cached value is never recomputed. With both fields
        // null the hash is 0, so it is recomputed every time.
        if (result == 0) {
            result = this.key != null ? this.key.hashCode() : 0;
            result = result * 37 + (this.value != null ? this.value.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
