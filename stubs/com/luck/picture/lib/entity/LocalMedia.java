// Stand-in for the PictureSelector library (not served): a picked file.
package com.luck.picture.lib.entity;

/**
 * Holds only path, duration, width and height; the library's LocalMedia also carries MIME type,
 * file size and more.
 */
public class LocalMedia {
    private String path;
    private long duration; // ms
    private int width;
    private int height;

    public LocalMedia() {}

    public LocalMedia(String path) { this.path = path; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }
}
