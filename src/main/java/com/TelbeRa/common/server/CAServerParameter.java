/*
 * Holds one string key and value used as a server request parameter, and implements Parcelable so
 * the pair can travel inside an Intent or Bundle.
 */
package com.TelbeRa.common.server;

import android.os.Parcel;
import android.os.Parcelable;

public class CAServerParameter implements Parcelable {

    public String key = null;
    public String value = null;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public CAServerParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads the key first and then the value, the same order writeToParcel writes them; changing
     * one order without the other would swap the two fields.
     */
    public CAServerParameter(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<CAServerParameter> CREATOR = new Parcelable.Creator<CAServerParameter>() {
        @Override
        public CAServerParameter createFromParcel(Parcel in) {
            return new CAServerParameter(in);
        }

        @Override
        public CAServerParameter[] newArray(int size) {
            return new CAServerParameter[size];
        }
    };

    @Override
    public int hashCode() {
        // Calls hashCode on both fields, so key and value must be non-null here; for example key
        // "a" and value "b" give 123 + 97 + 98 = 318.
        return 123 + key.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return (key + ": " + value);
    }
}
