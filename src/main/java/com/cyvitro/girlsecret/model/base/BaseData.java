package com.cyvitro.girlsecret.model.base;

import java.io.Serializable;

/**
 * Base of the Gson models: the common "id" field and the hooks ResultParser runs after parsing.
 * The hooks do nothing here; models that copy data out of "ext" override them.
 */
public class BaseData implements Serializable, GsonParseCallback {

    /**
     * Each model declares its own serialVersionUID; this one covers only id.
     */
    private static final long serialVersionUID = 1L;

    public String id;

    public BaseData() {
    }

    @Override
    public <T> void afterGsonParseCallback(Item<T> reponse) {
    }

    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> reponse) {
    }
}
