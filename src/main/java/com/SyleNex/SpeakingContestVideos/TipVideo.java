/*
 * Serves as a parcelable value for a tip video. Callers build it with the no-argument constructor
 * and public fields, writeToParcel flattens it, and CREATOR with the Parcel constructor rebuilds
 * it on the receiving side. Two entries count as equal when their id and type match without regard
 * to case.
 */
package com.SyleNex.SpeakingContestVideos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Tip video entry. Its fields, equality and parcel layout match the thirteen fields that
 * StudentData parcels.
 */
public class TipVideo implements Parcelable {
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

    public TipVideo() {
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o == this)
            return true;

        if (!(o instanceof TipVideo))
            return false;

        TipVideo other = (TipVideo) o;

        // Both id and type must be non-null on each object, since equalsIgnoreCase is called on
        // them directly; "T1"/"tip" equals "t1"/"TIP".
        return (other.id.equalsIgnoreCase(this.id) && other.type.equalsIgnoreCase(this.type));
    }


    @Override
    public int hashCode() {
        // Built from the same two fields that equals reads, so both must be non-null here as well.
        return id.hashCode() + type.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // For example, type tip, id 3 and status 0 print as "type = tip ,id = 3 ,status = 0".
        return "type = " + this.type + " ," + "id = " + this.id + " ," + "status = " + this.status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout, and the Parcel constructor must match it read
        // for read: ten strings followed by three ints.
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

    public TipVideo(Parcel in) {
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

    public static final Parcelable.Creator<TipVideo> CREATOR = new Parcelable.Creator<TipVideo>() {
        @Override
        public TipVideo createFromParcel(Parcel source) {
            return new TipVideo(source);
        }

        @Override
        public TipVideo[] newArray(int size) {
            // Only allocates a null-filled array of the requested size for Android to fill.
            return new TipVideo[size];
        }
    };
}
