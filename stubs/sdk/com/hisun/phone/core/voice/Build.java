// Stand-in for the CCP IM/voice SDK's Build: the SDK version that the app puts into its user-agent string.
package com.hisun.phone.core.voice;

public final class Build {

    private Build() {
    }

    public static final class LIBVERSION {

        /** Version of this stand-in SDK. */
        public static final String FULL_VERSION = "standin-1.0";

        private LIBVERSION() {
        }
    }
}
