/*
 * Models a question with its text and a list of answer options, parsed from a JSON list result.
 * parseListResult asks ResultParser for an ItemList<Question>, and parseList unwraps that to its
 * datas(). Each Option carries its own content, color and feature plus the inherited id.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

public class Question extends BaseData {

    private static final long serialVersionUID = -7587996136339270978L;

    public String ownerUserId;

    public String content;

    public List<Option> options;


    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getContent() {
        return content;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * Returns null instead of throwing when idx is past the end: with three options, idx 2 gives
     * the third option and idx 3 gives null.
     */
    public Option getOption(int idx) {
        return idx >= options.size() ? null : options.get(idx);
    }


    public static ItemList<Question> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<Question>>(){}.getType());
    }

    public static List<Question> parseList(String jsonString) {
        ItemList<Question> questionRes = parseListResult(jsonString);
        return questionRes.datas();
    }


    /**
     * This is a non-static inner class, so each Option belongs to an enclosing Question instance.
     */
    public class Option extends BaseData {
        private static final long serialVersionUID = -278471885636301374L;

        public String content;

        public String color;

        public String feature;


        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public String getFeature() {
            return feature;
        }

    }
}
