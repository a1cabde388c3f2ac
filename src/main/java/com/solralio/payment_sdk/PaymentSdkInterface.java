package com.solralio.payment_sdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PaymentSdk is an interface to the Solralio
 * Payment SDK (PSDK) engine
 *
 * Clients should use this class to communicate with the pinpad
 * devices. This class acts
 * as an interface to the module that handles all communication
 * to and from the device.
 *
 * This class contains functions for transaction control, interacting
 * with devices, and platform interaction.
 */
public abstract class PaymentSdkInterface {
    /**
     * Initialize the payment sdk.
     *
     */
    abstract public void initialize(
            CommerceListener2 pInitializationListener);

    /**
     * Initialize using a file containing information about the PaymentAdapter.
     *
     */
    abstract public void initializeFromFile(
            CommerceListener2 pInitializationListener,
            String pIniFileName);

    /**
     * Initialize the payment sdk using a HashMap containing information about the PaymentAdapter to
     * be used.
     *
     */
    abstract public void initializeFromValues(
            CommerceListener2 pInitializationListener,
            HashMap<String, String> initPropMap);

    /** Initialize using a specific instance of a class implementing the ConnectionInterface. */
    abstract public void initializeWithConnection(
            CommerceListener2 pInitializationListener,
            HashMap<String, String> initPropMap,
            ConnectionInterface pConnection);

    /**
     * Display device configuration settings.
     *
     */
    abstract public void displayConfiguration(
            CommerceListener2 pDisplayConfigurationListener);

    /**
     * When the client is finished using the PaymentSdk, it is a best practice to call teardown
     * so that all appropriate clean-up can be done.
     */
    /*public*/ abstract public void tearDown();

    /**
     * Add an object listening for messages from the payment SDK.
     *
     */
    abstract public void addListener(
            CommerceListener2 pListener);

    /**
     * Remove an object listening for messages from the payment SDK.
     *
     */
    abstract public void removeListener(
            CommerceListener2 pListener);

    /** Get the device information of the active device. */
    /*public*/ abstract public PsdkDeviceInformation getDeviceInformation();
    /** Get the accessibility manager. */
    /*public*/ abstract public AccessibilityManager getAccessibilityManager();

    /** Get the transaction manager. */
    /*public*/ abstract public TransactionManager getTransactionManager();

    /**
     * Set the active device.
     *
     * @param pDeviceInformation Information about the device
     * @param pTearDownExisting If true then tear down the current connection.
     */
    /*public*/ abstract public void UseDevice(
            PsdkDeviceInformation pDeviceInformation,
            boolean pTearDownExisting);

    /**
     * Java handle for a native object. nativeRef is the native pointer, and every call forwards it
     * together with its arguments.
     */
    private static final class CppProxy extends PaymentSdkInterface
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at once, so a proxy never holds a null native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /*public*/ public void _djinni_private_destroy()
        {
            // getAndSet makes the native destroy run only once, even when an explicit call and
            // finalize race each other.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native object if it was not already destroyed. finalize timing depends
            // on the garbage collector, so an explicit destroy call frees it sooner.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void initialize(CommerceListener2 pInitializationListener)

        {
            native_initialize(this.nativeRef, pInitializationListener);
        }
        private native void native_initialize(long _nativeRef, CommerceListener2 pInitializationListener);

        @Override
        public void initializeFromFile(CommerceListener2 pInitializationListener, String pIniFileName)

        {
            native_initializeFromFile(this.nativeRef, pInitializationListener, pIniFileName);
        }
        private native void native_initializeFromFile(long _nativeRef, CommerceListener2 pInitializationListener, String pIniFileName);

        @Override
        public void initializeFromValues(CommerceListener2 pInitializationListener, HashMap<String,String> initPropMap)

        {
            native_initializeFromValues(this.nativeRef, pInitializationListener, initPropMap);
        }
        private native void native_initializeFromValues(long _nativeRef, CommerceListener2 pInitializationListener, HashMap<String,String> initPropMap);

        @Override
        public void initializeWithConnection(CommerceListener2 pInitializationListener, HashMap<String,String> initPropMap, ConnectionInterface pConnection)

        {
            native_initializeWithConnection(this.nativeRef, pInitializationListener, initPropMap, pConnection);
        }
        private native void native_initializeWithConnection(long _nativeRef, CommerceListener2 pInitializationListener, HashMap<String,String> initPropMap, ConnectionInterface pConnection);

        @Override
        public void displayConfiguration(CommerceListener2 pDisplayConfigurationListener)

        {
            native_displayConfiguration(this.nativeRef, pDisplayConfigurationListener);
        }
        private native void native_displayConfiguration(long _nativeRef, CommerceListener2 pDisplayConfigurationListener);

        @Override
        public void tearDown()

        {
            // The proxy stays usable after tearDown, because only _djinni_private_destroy releases
            // nativeRef.
            native_tearDown(this.nativeRef);
        }
        private native void native_tearDown(long _nativeRef);

        @Override
        public void addListener(CommerceListener2 pListener)

        {
            native_addListener(this.nativeRef, pListener);
        }
        private native void native_addListener(long _nativeRef, CommerceListener2 pListener);

        @Override
        public void removeListener(CommerceListener2 pListener)

        {
            native_removeListener(this.nativeRef, pListener);
        }
        private native void native_removeListener(long _nativeRef, CommerceListener2 pListener);

        @Override
        public PsdkDeviceInformation getDeviceInformation()

        {
            return native_getDeviceInformation(this.nativeRef);
        }
        private native PsdkDeviceInformation native_getDeviceInformation(long _nativeRef);

        @Override
        public AccessibilityManager getAccessibilityManager()

        {
            return native_getAccessibilityManager(this.nativeRef);
        }
        private native AccessibilityManager native_getAccessibilityManager(long _nativeRef);

        @Override
        public TransactionManager getTransactionManager()

        {
            return native_getTransactionManager(this.nativeRef);
        }
        private native TransactionManager native_getTransactionManager(long _nativeRef);

        @Override
        public void UseDevice(PsdkDeviceInformation pDeviceInformation, boolean pTearDownExisting)

        {
            native_UseDevice(this.nativeRef, pDeviceInformation, pTearDownExisting);
        }
        private native void native_UseDevice(long _nativeRef, PsdkDeviceInformation pDeviceInformation, boolean pTearDownExisting);

        public static native String getVersion();
        public static native boolean configureLogFile(String psdkLogFilePath, long psdkLogFileMaxSize);
        public static native boolean configureLogFileWithRotation(String psdkLogFilePath, long psdkLogFileMaxSize, long psdkLogRotateCount);
        public static native void configureLogLevel(PsdkLogLevel psdkLogLevel);
        /**
         * The static natives need no instance handle, so they work before any SDK object exists.
         */
        public static native PaymentSdkInterface create(PlatformContextInterface pci);
    }

    /**
     * Factory method to create an actual PSDK
     *
     * @param pci - ptr to implementations routines
     */
    static public PaymentSdkInterface create(PlatformContextInterface pci)
    {
        // Returns a Java proxy backed by a newly created native engine that uses pci for platform
        // calls.
        return PaymentSdkInterface.CppProxy.create(pci);
    }

    /**
     * Retrieve the version number of the PSDK library.
     */
    static public String getVersion()
    {
        return PaymentSdkInterface.CppProxy.getVersion();
    }

    /**
     * Configure logging file
     *
     * @param psdkLogFilePath file path where new messages are written
     * @param psdkLogFileMaxSize max size(in bytes) for the current file after which new file
     *          needs to created.
     */
    static public boolean configureLogFile(String psdkLogFilePath, long psdkLogFileMaxSize)
    {
        return PaymentSdkInterface.CppProxy.configureLogFile(psdkLogFilePath, psdkLogFileMaxSize);
    }

    /**
     * Configure logging file with rotation
     *
     * @param psdkLogFilePath file path used as prefix for the log files
     * @param psdkLogFileMaxSize max size(in bytes) for the current file after which new file
     *          needs to created.
     * @param psdkLogRotateCount  Max Number of log files.
     */
    static public boolean configureLogFileWithRotation(String psdkLogFilePath, long psdkLogFileMaxSize, long psdkLogRotateCount)
    {
        // The file path is used as a prefix, and at most psdkLogRotateCount files of up to
        // psdkLogFileMaxSize bytes each are kept. For example, a limit of 1048576 bytes with a
        // count of 5 gives about 5 MB of logs.
        return PaymentSdkInterface.CppProxy.configureLogFileWithRotation(psdkLogFilePath, psdkLogFileMaxSize, psdkLogRotateCount);
    }

    /**
     * Change the log level at run time
     *
     * @param psdkLogLevel enum value to specify the level of log needed.
     */
    static public void configureLogLevel(PsdkLogLevel psdkLogLevel)
    {
        PaymentSdkInterface.CppProxy.configureLogLevel(psdkLogLevel);
    }
}
