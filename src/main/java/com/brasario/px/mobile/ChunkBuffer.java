/*
 * Stores a sequence of byte chunks behind one abstract contract, either passing them to a
 * ByteQueue or keeping the arrays in a LinkedList in memory. Callers append chunks, walk them in
 * order through a ChunkReader that can stop the walk early, and discard a count of chunks once
 * they are handled.
 */
package com.brasario.px.mobile;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

abstract class ChunkBuffer implements Closeable {

    abstract int size();

    abstract void discard(int count) throws IOException;

    abstract void append(byte[] chunk) throws IOException;

    abstract void readChunks(ChunkReader reader) throws IOException;

    static class QueueChunkBuffer extends ChunkBuffer {
        final ByteQueue queue;

        QueueChunkBuffer(ByteQueue queue) {
            this.queue = queue;
        }

        @Override
        int size() {
            return queue.size();
        }

        @Override void discard(int count) throws IOException {
            try {
                // The queue's index exception is wrapped so that callers only see the IOException
                // the abstract contract declares.
                queue.remove(count);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IOException(e);
            }
        }

        @Override void append(byte[] chunk) throws IOException {
            queue.add(chunk);
        }

        @Override void readChunks(ChunkReader reader) throws IOException {
            queue.forEachChunk(reader);
        }

        @Override
        public void close() throws IOException {
            queue.close();
        }
    }

    static class MemoryChunkBuffer extends ChunkBuffer {
        final LinkedList<byte[]> chunks = new LinkedList<byte[]>();

        @Override
        int size() {
            // Counts chunks, not bytes.
            return chunks.size();
        }

        @Override void discard(int count) throws IOException {
            for (int i = 0; i < count; i++) {
                // LinkedList.remove() takes the head, so the oldest chunks go first. Asking for
                // more chunks than are held throws NoSuchElementException after the earlier ones
                // are already gone.
                chunks.remove();
            }
        }

        @Override void append(byte[] chunk) throws IOException {
            chunks.add(chunk);
        }

        @Override void readChunks(ChunkReader reader) throws IOException {
            for (int i = 0; i < chunks.size(); i++) {
                byte[] chunk = chunks.get(i);
                // Each chunk is handed over as a new stream together with its length. A false
                // return stops the walk and leaves the later chunks unread.
                if (!reader.readChunk(new ByteArrayInputStream(chunk), chunk.length)) {
                    return;
                }
            }
        }

        @Override
        public void close() throws IOException {
            // nop
        }
    }

    interface ChunkReader {

        /**
         * Return true to go on to the next chunk, or false to stop.
         */
        boolean readChunk(InputStream stream, int chunkSize) throws IOException;

    }
}
