package com.evletor.ingamemessenger.core.storage;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The store, its files store, and the threads they run on: {@link #db}, a single
 * thread, and {@link #io}, a small pool for media.
 */
public final class Storage {

    public final Store store;
    public final BlobStore files;
    public final Executor db;
    public final Executor io;
    private final ExecutorService ownDb;
    private final ExecutorService ownIo;

    private Storage(Store store, BlobStore files, Executor db, Executor io,
            ExecutorService ownDb, ExecutorService ownIo) {
        this.store = store;
        this.files = files;
        this.db = db;
        this.io = io;
        this.ownDb = ownDb;
        this.ownIo = ownIo;
    }

    /** For a real server: each pool shuts down with {@link #close}. */
    public static Storage threaded(Store store, BlobStore files) {
        // A single thread keeps every store call in order and on the one connection Database
        // holds.
        ExecutorService db = Executors.newSingleThreadExecutor(
                r -> daemon(r, "InGameMessenger db"));
        ExecutorService io = Executors.newFixedThreadPool(4,
                r -> daemon(r, "InGameMessenger files"));
        return new Storage(store, files, db, io, db, io);
    }

    /** Runs everything on the calling thread. */
    public static Storage inline(Store store, BlobStore files) {
        // Nothing is owned here, so close only closes the store.
        return new Storage(store, files, Runnable::run, Runnable::run, null, null);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void close() {
        // Pending media work is stopped first, since it may still hand work to the db thread. Each
        // pool waits at most 10 seconds.
        for (ExecutorService e : new ExecutorService[] {ownIo, ownDb}) {
            if (e != null) {
                e.shutdown();
                try {
                    e.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The store is closed last, after both pools have drained or timed out.
        store.close();
    }
}
