/*
 * Holds one track record: a time, a type and its content, all as strings.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

public class TrackMode extends BaseData {

    public String time;

    public String _type;

    public String content;

}
