package com.pelvomex.mdm.library.services;

/**
 * Completion callback for Mangobanana.
 */
public interface OnMangobananaCompleteListener {
    /**
     * Both URIs are passed as strings; the code shown does not say whether either may be null.
     */
    public void onMangobananaComplete(String contentsUri, String uninstallUri);
}
