/*
 * Holds a counted list of topic entries. Each entry is a TopicData with name, owner, status, time,
 * icon, system flag and target as strings.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

public class TopicModel extends BaseData {
    public String count;

    public List<TopicData> datas;

    public class TopicData extends BaseData {
        public String name;

        public String ownerUserId;

        public String status;

        public String time;

        public String iconSign;

        public String isSystem;

        public String target;

    }
}
