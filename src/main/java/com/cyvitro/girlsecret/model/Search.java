/*
 * Holds search results in a Datas object: matching users as a UserInfo list and matching topics as
 * a SearchItem list.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;

public class Search extends BaseData {
    private static final long serialVersionUID = -4597438420559016339L;

    public Datas datas;

    public class Datas {

        public ArrayList<UserInfo> userDatas;

        public ArrayList<SearchItem> topicDatas;

    }
}
