package com.lornerel.app.simpledlna.loginAndVip.model;

/** Answer of api/vip/queryVipCardConfig: the promo card picture. */
public class VipCardConfigModel {
    public int code;
    public Card obj;

    public static class Card {
        public String imageUrl;
    }
}
