package com.cyvitro.girlsecret.ccp.tools.preference;

/**
 * Chat settings kept in CcpPreferences: the preference key and the value used while unset.
 */
public enum CCPPreferenceSettings {
    /**
     * Play voice messages through the earpiece (true) or the speaker (false).
     */
    SETTING_HANDSET("com.cyvitro.girlsecret.ccp.setting.handset", Boolean.FALSE);

    private final String mId;
    private final Object mDefaultValue;

    /**
     * The default is kept as Object. Readers cast it to the setting's own type, which is Boolean
     * for SETTING_HANDSET.
     */
    CCPPreferenceSettings(String id, Object defaultValue) {
        mId = id;
        mDefaultValue = defaultValue;
    }

    public String getId() {
        return mId;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
