/*
 * Models a task with its reward amounts, status and sub-tasks as plain string fields. parseList
 * reads them from a JSON array with a plain Gson. The static strings give the status codes (U new,
 * N in progress, Y ended) and the "true" and "false" values for isShowItemList. They also give the
 * First and NotFirst markers for isFirst.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class TaskModer extends BaseData {
    public static String NewTask = "U";
    public static String IngTask = "N";
    public static String endTask = "Y";

    public static String ShowItemList = "true";
    public static String HeidItemList = "false";

    public static String First = "First";
    public static String NotFirst = "NotFirst";


    public class SubTask extends BaseData {
        public String taskType;
        public String times;
        public String subTaskName;
        public String leftImageId;
        public String step;
        public String status;
        public String taskId;
        public String acquireRain;
        public String target;
        public String requireTimes;
        public String taskName;
        public String taskImage;
    }


    public String rewardDew;
    public String userId;
    public String rewardOpen;
    public String rewardMoney;
    public String modifyTime;
    public String status;
    public String taskName;
    public String ownerUserId;
    public String taskId;
    public String isShowItemList;
    /**
     * Starts as the First marker for objects built through the constructor.
     */
    public String isFirst = First;
    public List<SubTask> subTask;
    public String count;
    public String taskType;

    /**
     * Returns whatever Gson builds for the list type. The ArrayList made first is replaced by that
     * result.
     */
    public static List<TaskModer> parseList(JsonElement data) {
        List<TaskModer> models = new ArrayList<TaskModer>();
        Gson gson=new Gson();
        models = gson.fromJson(data,new TypeToken<List<TaskModer>>(){}.getType());
        return models;
    }

}
