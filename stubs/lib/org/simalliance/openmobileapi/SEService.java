/*
 * The connected callback runs on the platform's reporting thread through Runnable::run, and
 * getReaders wraps new Readers on every call.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIMalliance Open Mobile API's SEService, which phones below API 28 ship and no
 * registry serves. It keeps the members that OmapiTransport calls and hands each on to the
 * platform android.se.omapi.SEService.
 */
public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final android.se.omapi.SEService service;

    public SEService(Context context, CallBack callBack) {
        service = new android.se.omapi.SEService(context, Runnable::run, () -> callBack.serviceConnected(this));
    }

    public String getVersion() {
        return service.getVersion();
    }

    public Reader[] getReaders() {
        android.se.omapi.Reader[] readers = service.getReaders();
        Reader[] result = new Reader[readers.length];
        for (int i = 0; i < readers.length; i++) {
            result[i] = new Reader(readers[i]);
        }
        return result;
    }

    public boolean isConnected() {
        return service.isConnected();
    }

    public void shutdown() {
        service.shutdown();
    }
}
