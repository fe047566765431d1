// Stand-in for the CCP IM/voice SDK's InstanceMsg: base of the IM message objects (text and attachment).
package com.hisun.phone.core.voice.model.im;

import java.io.Serializable;

public abstract class InstanceMsg implements Serializable {

    private static final long serialVersionUID = 1L;
}
