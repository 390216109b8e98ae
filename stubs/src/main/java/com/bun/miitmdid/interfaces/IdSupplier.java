// Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves: the ids of one device.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();
}
