/*
 * Walks a directory tree in sorted path order and hands each regular file to the subclass's visit
 * method, either on the caller's thread or as tasks on a four-thread pool that each instance owns.
 * The sequential walk lets visitDirectory skip subtrees and stops the whole walk once visit
 * returns false. The parallel walk descends into directories on the caller's thread and queues the
 * files, and join must be called to wait for the queued visits.
 */
package com.weldero.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class FileWalker {

    public boolean walk( File path ) throws IOException {
        File[] ar_files = path.listFiles();
        // listFiles gives null when path is not a directory or cannot be read, and that is treated
        // as an empty directory, so the walk goes on.
        if ( ar_files == null ) {
            return true;
        }
        List<File> files = new ArrayList<>(Arrays.asList(ar_files));
        Collections.sort(files);

        for ( File file : files ) {
            if ( file.isDirectory() ) {
                // A false from visitDirectory skips only this subtree, while a false from the
                // nested walk aborts the whole walk.
                if ( !visitDirectory( file ) ) {
                    continue;
                }

                if ( !walk( file ) ) {
                    return false;
                }
            } else {
                if ( !this.visit( file ) ) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean visitDirectory(File dir) {
        return true;
    }

    private ExecutorService threadPool = Executors.newFixedThreadPool( 4 );

    public void join() {
        try {
            threadPool.shutdown();
            // After shutdown the pool accepts no more tasks, so walkParallel cannot queue files
            // once join has run.
            threadPool.awaitTermination( 1000, TimeUnit.DAYS );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class Recurse extends Thread {
        private File file;

        Recurse( File file ) {
            this.file = file;
        }

        @Override
        public void run() {
            try {
                visit( file );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean walkParallel( File path ) throws IOException {
        File[] ar_files = path.listFiles();
        if ( ar_files == null ) {
            return true;
        }
        List<File> files = new ArrayList<>(Arrays.asList(ar_files));
        Collections.sort(files);

        for ( File file : files ) {
            if ( file.isDirectory() ) {
                if ( !walkParallel( file ) ) {
                    return false;
                }
            } else {
                threadPool.execute(new Recurse(file));
            }
        }

        return true;
    }

    public abstract boolean visit( File file ) throws IOException;

}
