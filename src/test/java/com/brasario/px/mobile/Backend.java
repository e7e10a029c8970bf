package com.brasario.px.mobile;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in (stubs/backend.py) on a free port for a test, and keeps what it prints. */
class Backend implements AutoCloseable {
    final String url;
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final int port;
    private Process process;

    Backend() throws IOException, InterruptedException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        start();
    }

    /** Starts the stand-in on its port (again, after close) and waits until it listens. */
    void start() throws IOException, InterruptedException {
        long listening = count("listening");
        Process started = process = new ProcessBuilder("python3", "stubs/backend.py", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 100 && count("listening") == listening; i++) Thread.sleep(50);
    }

    /** Waits, idling the main looper, until the stand-in printed a line containing the text; false after 5 s. */
    boolean await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (count(text) > 0) return true;
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return false;
    }

    long count(String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    BrasarioPX.Builder builder(android.content.Context context, String key) {
        return new BrasarioPX.Builder(context, key).proxy(url);
    }

    /** Holds (stops) or lets go (continues) the stand-in's process: meanwhile requests wait for an answer. */
    void hold(boolean held) throws IOException, InterruptedException {
        new ProcessBuilder("sh", "-c", "kill -" + (held ? "STOP " : "CONT ") + process.pid()).start().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
