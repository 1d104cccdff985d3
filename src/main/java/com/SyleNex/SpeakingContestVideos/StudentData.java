/*
 * Holds one student video record: contest, student, timing and display fields as public strings
 * plus three ints. Two records are equal when their id and type match. The record is Parcelable,
 * so it can travel between Android components in an Intent or Bundle. writeToParcel and the Parcel
 * constructor must handle the same thirteen fields in the same order, and CREATOR is the hook
 * Android calls to rebuild the record.
 */
package com.SyleNex.SpeakingContestVideos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class StudentData implements Parcelable {
    public String _type;
    public String category;
    public String date;
    public int height;
    public String id;
    public String image;
    public String name;
    public String path;
    public int status;
    public String subTitle;
    public String title;
    public String type;
    public String views;
    public int width;
    public String topic_name;
    public String file_name;
    public String competition_name;
    public String demo_started;
    public String test_started;
    public String demo_complete;
    public String test_complete;
    public String created_at;
    public String updated_at;
    public String student_id;
    public String email;
    public String phone_number;
    public String standard;
    public String section;
    public String school;
    public String roll_number;
    public String start_time;
    public String end_time;
    public String duration;

    /**
     * Leaves every field null or zero until a caller assigns it directly.
     */
    public StudentData() {
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o == this)
            return true;

        if (!(o instanceof StudentData))
            return false;

        StudentData other = (StudentData) o;

        // Ids and types are compared ignoring case, so id "A1" with type "video" equals id "a1"
        // with type "VIDEO". Both fields must be non-null on each object, because equalsIgnoreCase
        // is called on them directly.
        return (other.id.equalsIgnoreCase(this.id) && other.type.equalsIgnoreCase(this.type));
    }


    @Override
    public int hashCode() {
        // Adds the hashes of id and type, the same pair that equals reads, so both must be
        // non-null here too.
        return id.hashCode() + type.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only type, id and status; for example, type video, id 7 and status 1 give "type =
        // video ,id = 7 ,status = 1".
        return "type = " + this.type + " ," + "id = " + this.id + " ," + "status = " + this.status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout: ten strings, then height, width and status. The
        // Parcel constructor reads in exactly this order, so a reordered or added field must
        // change both. Fields not written here, such as email or student_id, come back null after
        // a round trip.
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.category);
        dest.writeString(this.date);
        dest.writeString(this.views);
        dest.writeString(this.image);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeInt(this.height);
        dest.writeInt(this.width);
        dest.writeInt(this.status);
    }

    public StudentData(Parcel in) {
        this.path = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.category = in.readString();
        this.date = in.readString();
        this.views = in.readString();
        this.image = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.id = in.readString();
        this.height = in.readInt();
        this.width = in.readInt();
        this.status = in.readInt();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild single instances
     * and arrays when unparceling.
     */
    public static final Parcelable.Creator<StudentData> CREATOR = new Parcelable.Creator<StudentData>() {
        @Override
        public StudentData createFromParcel(Parcel source) {
            return new StudentData(source);
        }

        @Override
        public StudentData[] newArray(int size) {
            return new StudentData[size];
        }
    };
}
