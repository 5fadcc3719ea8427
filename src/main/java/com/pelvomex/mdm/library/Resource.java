/*
 * Holds integer keys that pick entries by number. The keys are protected, so only this package and
 * subclasses can use them. As static final int compile-time constants, they are copied into each
 * class that uses them, so a class compiled against an old number keeps that number until it is
 * recompiled.
 */
package com.pelvomex.mdm.library;

/**
 * Integer keys, one per entry, numbered consecutively from 1 to 61; each value must stay unique,
 * since a duplicate would make two names select the same entry.
 */
public class Resource {

    /**
     * Keys start at 1, not 0, so code that indexes a zero-based array with a key must subtract 1
     * first.
     */
    protected static final int UA_BYPASS = 1;
    protected static final int UA_E2E = 2;
    protected static final int CODE_0000 = 3;
    protected static final int CODE_D4210014 = 4;
    protected static final int CODE_D4210015 = 5;
    protected static final int CODE_D4210016 = 6;
    protected static final int CODE_D4210017 = 7;
    protected static final int CODE_DB310021 = 8;
    protected static final int CODE_DB310022 = 9;
    protected static final int CODE_DB310023 = 10;
    /**
     * The STRING_ keys begin here and are interleaved with CODE_, PREF_ and PORT_ keys up to 61. A
     * numeric range therefore cannot select one prefix group.
     */
    protected static final int STRING_Error = 11;
    protected static final int STRING_Message = 12;
    protected static final int STRING_Notice = 13;
    protected static final int STRING_VersionName = 14;
    protected static final int STRING_VersionCode = 15;
    protected static final int STRING_SHA256 = 16;
    /**
     * STRING_SHA256 (16) and STRING_SHA_256 (17) are separate keys, so using one in place of the
     * other selects a different entry.
     */
    protected static final int STRING_SHA_256 = 17;
    protected static final int STRING_API = 18;
    protected static final int STRING_Device = 19;
    protected static final int STRING_ACTION = 20;
    protected static final int STRING_CheckApp4Lib = 21;
    protected static final int STRING_Company = 22;
    protected static final int STRING_DisableUserCheck = 23;
    protected static final int STRING_MemberID = 24;
    protected static final int STRING_MD5 = 25;
    protected static final int STRING_Rooting = 26;
    protected static final int STRING_Normal = 27;
    protected static final int STRING_DeviceID = 28;
    protected static final int STRING_PackageName = 29;
    protected static final int STRING_LibVersion = 30;
    protected static final int STRING_APMac = 31;
    protected static final int STRING_AccessControl = 32;
    protected static final int STRING_LibraryAppInstall = 33;
    protected static final int STRING_KNOX = 34;
    protected static final int STRING_Enterprise = 35;
    protected static final int STRING_Class = 36;
    protected static final int STRING_IMEI = 37;
    protected static final int STRING_WiFi_MAC_ADDRESS_FILE_PATH = 38;
    protected static final int STRING_MDM_APP_LIST_UI_URL_SCHEME = 39;
    protected static final int STRING_UTF_8 = 40;
    protected static final int STRING_SEED = 41;
    /**
     * PREF_publicKey (42) and STRING_PublicKey (50) are likewise separate keys despite their
     * similar names.
     */
    protected static final int PREF_publicKey = 42;
    protected static final int STRING_randomKey = 43;
    protected static final int STRING_Language = 44;
    protected static final int STRING_encryptedData = 45;
    protected static final int STRING_ENCDATA = 46;
    protected static final int STRING_responseData = 47;
    protected static final int CODE_0xFFFFFFFF = 48;
    protected static final int STRING_GetPublicKey = 49;
    protected static final int STRING_PublicKey = 50;
    /**
     * CODE_0x00000000 (51) and CODE_0000 (3) are distinct keys as well.
     */
    protected static final int CODE_0x00000000 = 51;
    protected static final int PORT_44300 = 52;
    protected static final int STRING_Payload = 53;
    protected static final int STRING_URL = 54;
    protected static final int STRING_METHOD = 55;
    protected static final int STRING_MDM_APP_INSTALL_URL_SCHEME = 56;
    protected static final int STRING_MDM_AGENT_INSTALL_URL_SCHEME = 57;
    protected static final int STRING_MDM = 58;
    protected static final int STRING_ANDROIDMDM = 59;
    /**
     * Add new keys after the last one, 61, so that existing numbers keep their meaning.
     */
    protected static final int STRING_Command = 60;
    /**
     * This is currently the highest key.
     */
    protected static final int STRING_InstallApplication = 61;

}
