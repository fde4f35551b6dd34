package com.elvanor.mht;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to access getui service
         */
        public static final String mht="getui.permission.GetuiService.com.elvanor.mht";
    }
}
