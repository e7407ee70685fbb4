/*
 * Read-only VIP package entry with getters only; prices are kept as strings. VipCenterActivity
 * passes the selected one to the billing service as the item to buy.
 */
package com.lornerel.app.simpledlna.loginAndVip.model;

/** One VIP package as the package list shows it. */
public class VipGoodsModel {
    private String paperWork;
    private String accName;
    private String productPrice;
    private String productOriginalPrice;

    public String getPaperWork() {
        return paperWork;
    }

    public String getAccName() {
        return accName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getProductOriginalPrice() {
        return productOriginalPrice;
    }
}
