package com.lornerel.app.simpledlna.loginAndVip.model;

import java.util.List;

/** The VIP centre's package list. */
public class VipConfigModel {
    public int code;
    public List<VipGoodsModel> obj;
}
