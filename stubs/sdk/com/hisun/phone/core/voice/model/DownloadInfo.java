// Stand-in for the CCP IM/voice SDK's DownloadInfo: one attachment to fetch (its URL, where to put it).
package com.hisun.phone.core.voice.model;

public class DownloadInfo {

    private final String url;
    private final String savePath;

    public DownloadInfo(String url, String savePath, boolean chunked) {
        this.url = url;
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }
}
