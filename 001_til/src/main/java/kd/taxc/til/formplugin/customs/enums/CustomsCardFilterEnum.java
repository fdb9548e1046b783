/*
 * Maps a card key to a fixed query filter built from verify status, term status and type.
 * getFilter looks the key up among the three constants and returns that constant's filter.
 */
package kd.taxc.til.formplugin.customs.enums;

import kd.bos.orm.query.QFilter;

public enum CustomsCardFilterEnum {
    BQKDK_CARD("cp121", new QFilter("verifystatus","=","true").and(new QFilter("cometermstatus","=","yesverify")).and(new QFilter("type","=","zzs"))),
    SYKDK_CARD("cp122", new QFilter("verifystatus","=","true").and(new QFilter("cometermstatus","=","not")).and(new QFilter("type","=","zzs"))),
    BQJH_CARD("cp221", new QFilter("verifystatus","in", new String[]{"false","lack","repeat"}));


    private  String cardKey;
    private QFilter qFilter;

    /**
     * Searches the constants in order. An unknown or null key gives null, and a match returns the
     * one QFilter made with the constant, so every caller shares it.
     */
    public static QFilter getFilter(String cardKey){
        for (CustomsCardFilterEnum value : values()) {
            if (value.getCardKey().equals(cardKey)){
                return value.getqFilter();
            }
        }
        return null;
    }

    CustomsCardFilterEnum(String cardKey, QFilter qFilter) {
        this.cardKey = cardKey;
        this.qFilter = qFilter;
    }

    public String getCardKey() {
        return cardKey;
    }

    public QFilter getqFilter() {
        return qFilter;
    }
}
