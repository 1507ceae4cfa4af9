package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortFinder {

    /**
     * The max attempts at opening a random port before giving up.
     */
    static int maxAttempts = 20;

    /**
     * The port found so far; 0 until one has been found.
     */
    static int port = 0;

    /**
     * This method will return a random port in the range 49152-65534 that could be
     * opened, or the port found by an earlier call.
     *
     * @return A port that could be opened and closed again.
     */
    public static int findOpenPort() throws IOException {
        int result;
        // The found port is cached in a static field. Later calls return it without probing, even
        // if something else has taken it since.
        if (port == 0) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            int attempts = 0;
            // Up to 20 submissions, each of which tries up to maxAttempts + 1 random ports.
            while (attempts < 20) {
                try {
                    result = service.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return pickRandomPort();
                        }

                        private Integer pickRandomPort() throws Exception {
                            Random random = new Random();
                            int attempts = 0;
                            while (true) {
                                // nextInt(16383) yields 0..16382, so ports range from 49152 to
                                // 65534.
                                Integer localPort = random.nextInt(16383) + 49152;
                                try {
                                    // Opening and closing shows only that the port was free at
                                    // that moment.
                                    ServerSocket socket = new ServerSocket(localPort);
                                    socket.close();
                                    port = localPort;
                                    break;
                                } catch (Exception e) {
                                    attempts++;
                                    // With maxAttempts at 20, the 21st failure rethrows and fails
                                    // this submission.
                                    if (attempts > maxAttempts) {
                                        e.getMessage();
                                        throw e;
                                    }
                                }
                            }
                            return port;
                        }
                    }).get();
                    service.shutdown();
                    return result;
                } catch (Exception e) {
                    attempts++;
                }
            }
            // Reached only after all 20 submissions have failed.
            service.shutdown();
            throw new IOException("Failed to find an open http port...");
        }
        return port;
    }
}
