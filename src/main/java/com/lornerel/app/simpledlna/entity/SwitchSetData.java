/*
 * Payload of SwitchSetModel, carrying the pay referer value.
 */
package com.lornerel.app.simpledlna.entity;

public class SwitchSetData {
    public String payReferer;
}
