/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.lorvinor.srys.doctor.pub;

public final class Manifest{
    public static final class permission{
        public static final String RECEIVE_MSG = "com.lorvinor.srys.doctor.pub.permission.RECEIVE_MSG";
    }
}
