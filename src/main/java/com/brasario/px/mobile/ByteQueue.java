/*
 * Keeps byte chunks in a file through a tape2 QueueFile, so they persist and are read back oldest
 * first. forEachChunk hands each chunk to a ChunkBuffer.ChunkReader as a stream plus its length.
 */
package com.brasario.px.mobile;

import com.squareup.tape2.QueueFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * A file-backed queue of byte chunks, oldest first.
 */
class ByteQueue {
    private final QueueFile queueFile;

    ByteQueue(File file) throws IOException {
        this.queueFile = new QueueFile.Builder(file).build();
    }

    int size() {
        return queueFile.size();
    }

    void add(byte[] data) throws IOException {
        queueFile.add(data);
    }

    /**
     * Drops the n oldest chunks from the head of the file queue.
     */
    void remove(int n) throws IOException {
        queueFile.remove(n);
    }

    void forEachChunk(ChunkBuffer.ChunkReader reader) throws IOException {
        for (byte[] chunk : queueFile) {
            // A false return from the reader stops the walk, leaving later chunks unread.
            if (!reader.readChunk(new ByteArrayInputStream(chunk), chunk.length)) {
                return;
            }
        }
    }

    void close() throws IOException {
        queueFile.close();
    }
}
