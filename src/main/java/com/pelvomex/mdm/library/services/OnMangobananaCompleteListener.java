package com.pelvomex.mdm.library.services;

/**
 * Completion callback for Mangobanana.
 */
public interface OnMangobananaCompleteListener {
    /**
     * The result code (an ErrorCode value or the server's code) and its message.
     */
    public void onMangobananaComplete(String code, String message);
}
