package org.braretec.tunnelyP2p.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UPnP discovery must not reach the real network, so the check runs in a child JVM inside a
 * network namespace of its own that has only loopback: no gateway answers there.
 */
class NATTraversalUpnpTest {
    /**
     * Entry point of the child JVM. The parent looks for the "result=" and "closed" lines in its
     * output.
     */
    public static void main(String[] args) {
        NATTraversal nat = new NATTraversal();
        System.out.println("result=" + nat.openPortUPnP(25566, 0, "test"));
        nat.closePort();
        System.out.println("closed");
    }

    @Test
    void noGatewayMeansMinusOneAndACleanShutdown(@TempDir Path dir) throws Exception {
        // Skips rather than fails where a private network namespace cannot be made. This includes
        // -1 (could not start) and -2 (timed out).
        assumeTrue(run(dir, "unshare", "-n", "ip", "link", "set", "lo", "up") == 0, "unshare -n is not permitted here");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child's config file and output stay in the temporary folder; it exits by itself only
        // if closePort ended every thread of the UPnP service.
        int exit = run(dir, "unshare", "-n", "sh", "-c", "ip link set lo up && exec \"$0\" -cp \"$1\" \"$2\"",
            java, System.getProperty("java.class.path"), NATTraversalUpnpTest.class.getName());
        // Each run truncates the same out.txt, so it holds the child's output only.
        String out = Files.readString(dir.resolve("out.txt"));
        assertEquals(0, exit, out);
        assertTrue(out.contains("result=-1") && out.contains("closed"), out);
        assertTrue(out.contains("Port mapping could not be verified"), out);
    }

    /**
     * Returns the exit code, -1 if the process could not start, or -2 if it outlived 60 s and was
     * killed.
     */
    private static int run(Path dir, String... command) throws Exception {
        File out = dir.resolve("out.txt").toFile();
        Process process;
        try {
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        } catch (IOException e) {
            return -1;
        }
        // A child kept alive by a leftover UPnP thread ends the test here instead of blocking it.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return -2;
        }
        return process.exitValue();
    }
}
