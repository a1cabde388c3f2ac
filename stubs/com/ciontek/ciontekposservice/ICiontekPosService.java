/*
 * Stand-in for the Ciontek POS service's AIDL interface (the printer service of Ciontek-based
 * terminals, a device; no registry serves it). Only the members that the till calls. Stub is
 * the base of a service in this process; asInterface gives back such a service.
 */
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICiontekPosService extends IInterface {
    String getDeviceId() throws RemoteException;

    int Lib_PrnInit() throws RemoteException;

    int Lib_PrnCheckStatus() throws RemoteException;

    int Lib_PrnBmp(Bitmap bitmap) throws RemoteException;

    int Lib_PrnStart() throws RemoteException;

    abstract class Stub extends Binder implements ICiontekPosService {
        private static final String DESCRIPTOR = "com.ciontek.ciontekposservice.ICiontekPosService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null if it is none. */
        public static ICiontekPosService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // Remote binders give null here; generated AIDL stubs wrap them in proxies.
            return local instanceof ICiontekPosService ? (ICiontekPosService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
