/*
 * Runs fccgrade's main in a fresh JVM with the test classpath and the given arguments, and checks
 * that the merged output for three options begins with the expected usage line, resolver list or
 * error text.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * main ends in System.exit, so it runs in a child JVM, always pointed at this machine
 */
public class CommandLineTest {

	static String run(String... args) throws Exception {
		// The child uses the java binary from java.home, and jdk.net.hosts.file makes its
		// InetAddress resolve names from stubs/hosts instead of the system resolver.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Ddns.server=127.0.0.1", "-Djdk.net.hosts.file=stubs/hosts", "fccgrade"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Stderr is merged into this stream, and all output is read before waitFor, so the child
		// cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	void help_prints_usage() throws Exception {
		assertTrue(run("-h").startsWith("Usage: java -jar fccgrade.jar -[ahdrS] <servers>"));
	}

	@Test
	void list_prints_configured_resolvers() throws Exception {
		assertTrue(run("-l").startsWith("Configured resolvers  127.0.0.1\n"));
	}

	@Test
	void message_option_needs_a_message() throws Exception {
		assertTrue(run("-S", "-m").startsWith("-m must be followed by a message\n"));
	}
}
