import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Grades the stand-in resolver of stubs/, started as the README says
 */
@Timeout(60)
public class GradeServerTest {

	static Process stand_in;
	static BufferedReader log;

	@BeforeAll
	static void start_stand_in() throws Exception {
		stand_in = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"stubs/StandInResolver.java", "127.0.0.1", "stubs/zones").redirectErrorStream(true).start();
		log = new BufferedReader(new InputStreamReader(stand_in.getInputStream()));
		String line = log.readLine();
		assertTrue(line != null && line.contains("listening"), line);
	}

	@AfterAll
	static void stop_stand_in() {
		stand_in.destroy();
	}

	@Test
	void stand_in_grades_a_and_gets_the_report() throws Exception {
		assertEquals("A", fccgrade.evaluate_server("127.0.0.1"));
		assertEquals(0, fccgrade.reports_failed);
		String line;
		// StandInResolver prints one line per query, client address then query name, so lines are
		// skipped until a query name carries the grade; if no such line comes, readLine blocks
		// until the 60-second timeout, or returns null once the stream ends.
		while (!(line = log.readLine()).contains("Grade="))
			;
		assertTrue(line.startsWith("127.0.0.1 Grade=A."), line);
	}

	@Test
	void nothing_listening_grades_f() {
		assertEquals("F", fccgrade.evaluate_server("127.0.0.2"));
	}

	@Test
	void configured_resolvers_are_graded_when_no_server_is_named() throws Exception {
		String out = CommandLineTest.run("-S");
		assertTrue(out.startsWith("Server 127.0.0.1 Grade= A ==> DNSSEC Validating resolver\n"), out);
	}
}
