/*
 * Update details carried in the obj field of AppUpdateResp.
 */
package com.lornerel.app.simpledlna.entity;

public class AppUpdateModel {
    /** 1: the update is forced. */
    public int isRenew;
    public String apkUrl;
    public String versionName;
    public String renewContent;
}
