package com.lornerel.app.simpledlna.entity;

/** Answer of api/appIsRenew. */
public class AppUpdateResp {
    public int code;
    public AppUpdateModel obj;
}
