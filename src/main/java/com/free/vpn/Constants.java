/*
 * Holds one shared flag, ENABLED, fixed to the boxed Boolean.FALSE.
 */
package com.free.vpn;

public final class Constants {
    public static final Boolean ENABLED = Boolean.FALSE;
}
