package com.dorsafen.uk.jado.uiUtilities;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this class helps in threading
 */
public class IonExecutors {
    private static final Object LOCK = new Object();
    private static volatile IonExecutors sInstance;

    private final ExecutorService diskIO;

    /**
     * Only diskIo is stored. The mainThread argument is ignored.
     */
    public IonExecutors(ExecutorService diskIo, Executor mainThread) {
        diskIO = diskIo;
    }

    /**
     * Lazy singleton. The null test is repeated inside the lock, so concurrent first calls create
     * one instance. The second executor is built but never kept.
     */
    public static IonExecutors getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) sInstance = new IonExecutors(Executors.newSingleThreadExecutor(),
                        Executors.newFixedThreadPool(5));
            }
        }
        return sInstance;
    }

    public ExecutorService diskIO() {
        return diskIO;
    }

}
