/*
 * Holds string result codes grouped by the check that produces them. Because the codes are
 * Strings, they must be compared with equals rather than ==.
 */
package com.pelvomex.mdm.library;

public class ErrorCode {
    // ErrorCode
    public static final String COMMON_SUCCESS_CODE = "0x00000000";
    public static final String COMMON_FAILED_CODE = "0x0000FFFF";

    //Check ErrorCode
    public static final String CHECK_CANNOT_USE_NETWORK_CODE    = "0xD8000018";
    public static final String CHECK_UNKNOWN_ERROR_CODE         = "0xD800001H";
    public static final String CHECK_UNKNOWN_HOST_CODE          = "0xD8000019";
    public static final String CHECK_BAD_PARAMETER_CODE         = "0xC3000007";
    public static final String CHECK_INTERNAL_SERVER_ERROR_CODE = "0xD8000020";

    //Rooted Device Check ErrorCode
    public static final String ROOTED_DEVICE_CHECK_ROOTED_CODE     = "0xD000000C";
    /**
     * Has the same text as COMMON_SUCCESS_CODE, so comparing by value cannot tell a not-rooted
     * result from a general success.
     */
    public static final String ROOTED_DEVICE_CHECK_NOT_ROOTED_CODE = "0x00000000";

    //Integrity Check ErrorCode
    public static final String INTEGRITY_CHECK_NOT_INSTALLED_CODE  = "0xD800001I";

    // Library Inner Process Error
    public static final String E2E_PROCESS_ERROR_CODE = "0xD800FFFF";

}
