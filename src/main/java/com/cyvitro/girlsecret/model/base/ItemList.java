/*
 * Wraps a paged reply whose "res" object carries a "count" and a "datas" list of T.
 */
package com.cyvitro.girlsecret.model.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ItemList<T> extends Response {

    private static final long serialVersionUID = 1L;
    @SerializedName("res")
    public ItemListRes<T> res;

    public ItemList() {
        super();
    }

    public ItemListRes<T> res() {
        return res;
    }

    /**
     * Both datas() and count() require res and res.datas to be present.
     */
    public List<T> datas() {
        return res.datas;
    }

    /**
     * Counts the received list, which is separate from the server's res.count field.
     */
    public int count() {
        return res.datas.size();
    }

    public class ItemListRes<T> implements Serializable {
        private static final long serialVersionUID = 5609443955881731914L;
        @SerializedName("count")
        public int count;
        @SerializedName("datas")
        public List<T> datas;
    }
}
