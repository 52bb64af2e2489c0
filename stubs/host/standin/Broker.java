/*
 * Starts and stops Debian's mosquitto as the app's MQTT broker on localhost:1883, which the app
 * reaches as cloud.example:1883 through stubs/hosts.
 */
package standin;

import java.io.File;
import java.net.Socket;

public final class Broker {

    private static Process process;

    private Broker() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "1883")
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 1883)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start, see target/mosquitto.log");
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }
}
