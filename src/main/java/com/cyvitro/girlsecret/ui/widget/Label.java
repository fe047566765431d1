/*
 * Plain holder of a label's id, name, number and version, as public fields set by the constructor.
 */
package com.cyvitro.girlsecret.ui.widget;

/**
 * A feature label shown by CoolLabelView.
 */
public class Label {

    public int id;
    public String name;
    public int number;
    public int version;

    public Label(int id, String name, int number, int version) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.version = version;
    }
}
