/*
 * Holds one student or test record with public fields, compared by `id` and `type` and passable
 * between Android components as a `Parcelable`. Only a subset of the fields travels through a
 * parcel. The private `CREATOR` rebuilds an instance with the `Parcel` constructor, which reads
 * the values in the same order `writeToParcel` wrote them.
 */
package com.TelbeRa.hepsc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class StudentData implements Parcelable {

    public String _type;
    public String id;
    public int status;
    public String topic_name;
    public String competition_name;
    public String student_id;
    public String test_started;
    public String test_complete;
    public String demo_started;
    public String demo_complete;
    public String start_time;
    public String end_time;
    public String email;
    public String duration;
    public String name;
    public String school;
    public String roll_number;
    public String standard;
    public String section;
    public String phone_number;
    public String created_at;
    public String updated_at;
    public String type;
    public String title;
    public String category;
    public String subTitle;
    public String image;
    public String file_name;
    public String date;
    public String path;
    public String views;
    public int width;
    public int height;

    /**
     * Leaves every field null or zero. Callers assign the public fields directly.
     */
    public StudentData() {

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof StudentData)) return false;
        StudentData data = (StudentData) obj;
        // Two records are equal when both `id` and `type` match, ignoring case. Both fields must
        // be set on each object being compared.
        return data.id.equalsIgnoreCase(this.id) && data.type.equalsIgnoreCase(this.type);
    }

    @Override
    public int hashCode() {
        // Adds the hash codes of `id` and `type`, so both must be non-null.
        return this.id.hashCode() + this.type.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "type = " + this.type + " ,id = " + this.id + " ,status = " + this.status;
    }

    /**
     * Used by the platform to rebuild `StudentData` objects, and arrays of them, from a `Parcel`.
     */
    public static final Creator<StudentData> CREATOR = new Creator<StudentData>() {
        @Override
        public StudentData createFromParcel(Parcel in) {
            return new StudentData(in);
        }

        @Override
        public StudentData[] newArray(int size) {
            return new StudentData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes `path`, `title`, `subTitle`, `category`, `date`, `views`, `image`, `type`, `name`
        // and `id`, then `height`, `width` and `status`. Every other field is not written and
        // comes back null or zero after unparceling.
        parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeString(subTitle);
        parcel.writeString(category);
        parcel.writeString(date);
        parcel.writeString(views);
        parcel.writeString(image);
        parcel.writeString(type);
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeInt(height);
        parcel.writeInt(width);
        parcel.writeInt(status);
    }

    /**
     * Reads must follow the write order exactly; adding or moving a field in only one of the two
     * methods shifts every later value.
     */
    public StudentData(Parcel p) {
        path = p.readString();
        title = p.readString();
        subTitle = p.readString();
        category = p.readString();
        date = p.readString();
        views = p.readString();
        image = p.readString();
        type = p.readString();
        name = p.readString();
        id = p.readString();
        height = p.readInt();
        width = p.readInt();
        status = p.readInt();
    }
}
