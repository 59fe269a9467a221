package kz.galrilor.business.api.ncalayer.example;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kz.galrilor.business.api.ncalayer.JbApiNcaModule;

/**
 * Plays the host's part: starts the module, hands each line of standard input to process on its own
 * thread, so a healthcheck is served while a signing window is open, and prints each reply on one
 * line of standard output. The module's own console output goes to standard error.
 */
public final class HostExample {

    public static void main(String[] args) throws Exception {
        // Replies go to the real standard output, captured before System.out is redirected, so
        // module console output never mixes into reply lines. Autoflush sends each reply as soon
        // as it is printed.
        PrintStream replies = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        JbApiNcaModule module = JbApiNcaModule.start();
        ExecutorService requests = Executors.newCachedThreadPool();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                String request = line;
                // Each request runs on its own pooled thread, so replies can come out in a
                // different order than the requests went in. PrintStream.println writes each reply
                // as one whole line.
                requests.execute(() -> replies.println(module.process(request)));
            }
        }
        requests.shutdown();
        // After standard input ends, this waits for every request still in flight to print its
        // reply before the JVM exits.
        requests.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        // The signing threads and the kept-alive JavaFX toolkit would hold the JVM open.
        System.exit(0);
    }
}
