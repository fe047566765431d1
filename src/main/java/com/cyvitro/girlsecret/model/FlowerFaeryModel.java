/*
 * Holds a level and reward state, with nested records for rewards, level states and tasks, and
 * builds it from an ApiResponse. It reads the res payload into the model, then copies the owner's
 * level from the response's ext users. Missing level and lastDew values are filled with "0".
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.utils.GsonUtil;

import java.util.List;

public class FlowerFaeryModel extends BaseData {

    public NextLevelState nextLevelState;
    public String serverTime;
    public String ownerUserId;
    public Reward reward;
    public AllReward allReward;
    public String status;
    public String lever;
    public LevelState levelState;

    public class AllReward extends BaseData {
        public String allDew;
        public String allMoney;

    }

    public class Reward extends BaseData {
        public String ceilDewCount;
        public String dewCount;
        public String moneyCount;
        public String ceilMoneyCount;
        public List<Datas> datas;

    }

    public class LevelState extends BaseData {
        public String weight;
        public String state;
        public String show;
        public String lastDew;
        public String dew;


    }

    public class Datas extends BaseData {
        public String requireTimes;
        public String leftImageId;
        public String label;
        public String times;
        public String trackType;
        public String gainDew;
        public String target;
        public String gainMoney;


    }

    public class NextLevelState extends BaseData {
        public String weight;
        public String state;
        public String show;
        public String dew;


    }

    public static FlowerFaeryModel parseFlowerFaeryModel(ApiResponse data) {
        FlowerFaeryModel res;
        // A response without res gives an empty model whose fields, nested objects included, are
        // all null.
        if (data.res == null) {
            res = new FlowerFaeryModel();
        } else {
            res = GsonUtil.fromJson(data.res.toString(), FlowerFaeryModel.class);

            // This must run after parsing, because the ext user is looked up by the ownerUserId
            // just read from res.
            res.lever = data.getExtUser(res.ownerUserId).getLevel();
            // The level defaults to "0" when the ext user has none. The lastDew step below reads
            // levelState directly, so it needs that object to be present in res.
            if (res.lever == null) {
                res.lever = "0";
            }

            if (res.levelState.lastDew == null) {
                res.levelState.lastDew = "0";
            }
        }

        return res;
    }


}
