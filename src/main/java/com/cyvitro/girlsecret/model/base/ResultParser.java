/*
 * Turns JSON text or a parsed JsonElement into an Item or ItemList through GsonUtil. It then calls
 * each parsed BaseData's post-parse hook: once on the single res for an Item, once per element of
 * datas for an ItemList. Any failure, including a bad cast or a throwing hook, is logged with the
 * input and turns into a null return. Callers therefore check for null rather than catch.
 */
package com.cyvitro.girlsecret.model.base;

import com.google.gson.JsonElement;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;

import java.lang.reflect.Type;
import java.util.List;

public final class ResultParser<T extends BaseData> {

    /**
     * The static methods declare their own T, so the BaseData bound is enforced only by the casts
     * at run time; a non-BaseData result fails there and yields null.
     */
    public static <T> Item<T> parse(String jsonResult, Type type) {
        Item<T> res = null;

        try {
            // type must be the full generic Item type, such as one from a Gson TypeToken, or res
            // is not built as T and the cast below fails.
            res = (Item<T>) GsonUtil.fromJson(jsonResult, type);
            // A null Item or missing res is accepted here and simply skips the hook.
            if (res != null && null != res.res())
            {
                ((BaseData) res.res()).afterGsonParseCallback(res);
            }
        } catch (Throwable e) {
            LogCat.e("parse json error:" + jsonResult);
            LogCat.e(e.getMessage(), e);
            return null;
        }
        return res;
    }

    public static <T> Item<T> parse(JsonElement data, Type type) {
        Item<T> res = null;

        try {
            // Unlike the string form, a null result or missing res throws inside the try and so
            // returns null.
            res = (Item<T>) GsonUtil.fromJson(data, type);
            ((BaseData) res.res()).afterGsonParseCallback(res);
        } catch (Throwable e) {
            LogCat.e("parse json error:" + data.toString());
            LogCat.e(e.getMessage(), e);
            return null;
        }
        return res;
    }

    public static <T> ItemList<T> parseList(String jsonResult, Type type) {
        try {
            ItemList<T> res = (ItemList<T>) GsonUtil.fromJson(jsonResult, type);

            // Each element receives the whole list response; an empty datas runs no hooks, while a
            // missing res or datas throws and returns null.
            List<T> l = res.datas();
            for (T data : l) {
                ((BaseData) data).afterGsonParseListCallback(res);
            }

            return res;
        } catch (Throwable e) {
            LogCat.e("parse json error:" + jsonResult);
            LogCat.e(e.getMessage(), e);
            return null;
        }
    }

    public static <T> ItemList<T> parseList(JsonElement data, Type type) {
        try {
            ItemList<T> res = (ItemList<T>) GsonUtil.fromJson(data, type);
            List<T> l = res.datas();
            for (T i : l) {
                ((BaseData) i).afterGsonParseListCallback(res);
            }
            return res;
        } catch (Throwable e) {
            LogCat.e("parse json error:" + data.toString());
            LogCat.e(e.getMessage(), e);
            return null;
        }
    }
}
