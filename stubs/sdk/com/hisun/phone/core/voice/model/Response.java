// Stand-in for the CCP IM/voice SDK's Response: the serializable base of the SDK's REST result models.
package com.hisun.phone.core.voice.model;

import java.io.Serializable;

public class Response implements Serializable {

    private static final long serialVersionUID = 1L;
}
