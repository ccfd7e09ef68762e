package com.dorsafen.uk.jado.uiUtilities;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this class helps in threading
 */
public class IonExecutors {
    private static final Object LOCK = new Object();
    private static IonExecutors sInstance;

    private final ExecutorService diskIO;

    /**
     * Only diskIo is stored. The mainThread argument is ignored.
     */
    public IonExecutors(ExecutorService diskIo, Executor mainThread) {
        diskIO = diskIo;
    }

    /**
     * Lazy singleton. The null test runs outside the lock and is not repeated inside it, so
     * concurrent first calls can each create an instance. The second executor is built but never
     * kept.
     */
    public static IonExecutors getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                sInstance = new IonExecutors(Executors.newSingleThreadExecutor(),
                        Executors.newFixedThreadPool(5));
            }
        }
        return sInstance;
    }

    public ExecutorService diskIO() {
        return diskIO;
    }

}
