package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * A sentence the user reads aloud for the voice application; type names the upload slot.
 */
public class Sentence extends BaseData {

    /**
     * Fixed so serialized copies stay readable when fields are added.
     */
    private static final long serialVersionUID = 6024317840291744582L;

    private String content;
    private String type;

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
