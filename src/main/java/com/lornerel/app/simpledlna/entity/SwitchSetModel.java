/*
 * Response wrapper: a status code plus the SwitchSetData payload.
 */
package com.lornerel.app.simpledlna.entity;

/** Answer of api/switch/getSwitchValueByParam. */
public class SwitchSetModel {
    public int code;
    public SwitchSetData data;
}
