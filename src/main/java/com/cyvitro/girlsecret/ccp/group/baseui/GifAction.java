package com.cyvitro.girlsecret.ccp.group.baseui;

/**
 * Callback reporting whether a GIF parse succeeded and which frame it reached.
 */
public interface GifAction{
    void parseOk(boolean parseStatus, int frameIndex);
}
