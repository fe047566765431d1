package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * A home-page cover: its image, name and price in gold; ownerStatus "Y" means the user owns it.
 */
public class HeadCoverInfo extends BaseData {

    /**
     * Fixed so serialized copies stay readable after compatible changes such as added fields.
     */
    private static final long serialVersionUID = 2319056824913752013L;

    private String imageSign;
    private String name;
    private String money;
    /**
     * Raw string from the response; setOwnerStatus and setStatus both write this field.
     */
    private String ownerStatus;

    public String getImageSign() {
        return imageSign;
    }

    /**
     * Sets the cover image shown, e.g. to the cover the user has just chosen.
     */
    public void setCoverImageSign(String coverImageSign) {
        // Writes imageSign, so getImageSign returns the new value from here on.
        this.imageSign = coverImageSign;
    }

    public String getName() {
        return name;
    }

    public String getMoney() {
        return money;
    }

    public String getOwnerStatus() {
        return ownerStatus;
    }

    public void setOwnerStatus(String ownerStatus) {
        this.ownerStatus = ownerStatus;
    }

    /**
     * Same as setOwnerStatus: HeadCoverFragment marks the cover just used as owned with "Y".
     */
    public void setStatus(String status) {
        this.ownerStatus = status;
    }
}
