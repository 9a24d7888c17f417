/* Stand-in for MSA OAID SDK (not served): identifier supplier handed to IIdentifierListener. */
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    void shutDown();
}
