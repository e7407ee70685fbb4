package com.lornerel.lib.screening.bean;

/** The file to cast: its path, the path in Base64 (its name on the app's HTTP server) and its kind. */
public class MediaInfo {
    public static final int TYPE_IMAGE = 1, TYPE_VIDEO = 2, TYPE_AUDIO = 3;
    private String path, base64Path;
    private int type;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getBase64Path() { return base64Path; }

    public void setBase64Path(String base64Path) { this.base64Path = base64Path; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }
}
