/*
 * Holds the custom permission name for cloud-to-device messaging as one string constant.
 */
package com.zalsano.emerceupdate2voice;

public final class Manifest {
    public static final class permission {
        /**
         * Permission required for C2DM.
         */
        public static final String C2D_MESSAGE = "com.zalsano.emerceupdate2voice.permission.C2D_MESSAGE";
    }

}
