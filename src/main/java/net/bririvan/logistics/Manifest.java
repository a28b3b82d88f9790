/*
 * Declares the name of a custom push-message permission as a nested string constant.
 */
package net.bririvan.logistics;

public final class Manifest
{
    public static final class permission
    {
        public static final String JPUSH_MESSAGE = "net.bririvan.logistics.permission.JPUSH_MESSAGE";
    }
}
