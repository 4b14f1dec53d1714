/*
 * Final fields make a bean unchangeable once built; an empty advertId is what AdvertConfigManager
 * hands out when no reward advert is configured.
 */
package com.ad.netapi.bean;

/**
 * One configured advert: the HMS ad unit id and the ad product it is reported under.
 */
public class AdvertListBean {
    private final String advertId;
    private final int productId;

    public AdvertListBean(String advertId, int productId) {
        this.advertId = advertId;
        this.productId = productId;
    }

    public String getAdvertId() {
        return advertId;
    }

    public int getProductId() {
        return productId;
    }
}
