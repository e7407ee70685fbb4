package com.lornerel.app.simpledlna.loginAndVip.model;

/** Answer of api/userIsVip. */
public class ApiModel {
    public int code;
    public User obj;

    public static class User {
        /** 1: VIP, 0: not. */
        public int isVip;
    }
}
