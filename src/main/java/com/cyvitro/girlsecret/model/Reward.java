/*
 * Plain holder for what a reward grants: a money amount, a dew amount and a description, each with
 * a getter and a setter.
 */
package com.cyvitro.girlsecret.model;

public class Reward {
    private int gainMoney;

    private int gainDew;

    /**
     * Starts non-null, so getDescribe returns a string even when no description was ever set.
     */
    private String describe = "";

    public int getGainMoney() {
        return gainMoney;
    }

    public void setGainMoney(int gainMoney) {
        this.gainMoney = gainMoney;
    }

    public int getGainDew() {
        return gainDew;
    }

    public void setGainDew(int gainDew) {
        this.gainDew = gainDew;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

}
