/*
 * Groups integer string-resource ids as public compile-time constants in the nested StringIds
 * class, so callers can pass them wherever an Android string resource id is expected.
 */
package com.linkedin.resources;

/**
 * <p>
 *     Holds resource ids declared in LinkedIn SDK.
 * </p>
 */
public final class SdkResourceIds
{

    public static final class StringIds {
        public static final int status_bar_notification_info_overflow = 0x7f1003c7;
        public static final int update_linkedin_app_cancel = 0x7f100409;
        public static final int update_linkedin_app_download = 0x7f10040a;
        public static final int update_linkedin_app_message = 0x7f10040b;
        public static final int update_linkedin_app_title = 0x7f10040c;
    }
}
