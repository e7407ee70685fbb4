/*
 * Plain value holder for one local media file that can travel in Intents and Bundles as a
 * Parcelable. MediaUtils fills path and name, and fills duration and size only when it reads
 * metadata, leaving zeros otherwise.
 */
package com.lornerel.app.simpledlna.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A local media file: path, file name, duration in ms, pixel width and height. */
public class MediaModel implements Parcelable {
    private String path;
    private String name;
    /**
     * Stays 0 unless metadata was read; width and height likewise.
     */
    private long duration;
    private int width;
    private int height;

    public MediaModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them; changing one order without
     * the other mixes up the values.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses this to rebuild single instances and arrays of them when unparcelling.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
