/*
 * Checks fccgrade's grade letters, their explanations, the failure listing and the short result
 * string. Each check feeds invented results for tests 1 to 13 through ran, which resets fccgrade's
 * static results first, so each assertion sees only the string passed just before it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The grading rules, with the results registered as run_tests registers them
 */
public class GradeTest {

	/**
	 * One letter a test, from test 1: S skipped, A/P passed with/without AD, F/X failed without/with AD
	 */
	static void ran(String letters) {
		fccgrade.report_reset();
		// i counts from 1 because results are registered by test number; an S registers nothing
		// for that test, which then shows as Skipped or S.
		for (int i = 1; i <= letters.length(); i++) {
			char c = letters.charAt(i - 1);
			if (c == 'S')
				continue;
			// AD is recorded as set for A and X, and the test counts as passed for A and P.
			fccgrade.ad_add(c == 'A' || c == 'X');
			fccgrade.register_test_result(i, c == 'A' || c == 'P', "msg " + i, false);
		}
	}

	@Test
	void grade_follows_the_tests_passed() {
		ran("PPPPPPAAAAAAP");
		assertEquals("A", fccgrade.grade_with_tcp());
		// Only test 13 differs from the line above, now failing, and the expected grade gains an
		// x.
		ran("PPPPPPAAAAAAF");
		assertEquals("Ax", fccgrade.grade_with_tcp());
		ran("PPPPPPPPPPPPS");
		assertEquals("B", fccgrade.grade_with_tcp());
		ran("PPPPPPFFFFFFS");
		assertEquals("C", fccgrade.grade_with_tcp());
		ran("PPFPPPAAAAAAP");
		assertEquals("A-", fccgrade.grade_with_tcp());
		ran("PPFPPPAAAAAAF");
		assertEquals("DNSSEC capable resolver Validates but ignores DNSSEC failures; No Unknown support", fccgrade.explain(fccgrade.grade_with_tcp()));
		ran("F");
		assertEquals("F", fccgrade.grade_with_tcp());
		assertEquals("F", fccgrade.grade_wo_tcp());
	}

	@Test
	void failed_tcp_grades_d_but_not_without_tcp() {
		// Only test 4 fails, and the assertions expect it to drop grade_with_tcp to D while
		// grade_wo_tcp stays A.
		ran("PPPFPPAAAAAAP");
		assertEquals("D", fccgrade.grade_with_tcp());
		assertEquals("A", fccgrade.grade_wo_tcp());
	}

	@Test
	void failed_tests_are_listed_by_number_and_name() {
		// Switched back off at the end, so later tests in the same JVM see the non-verbose report.
		fccgrade.set_verbose_report(true);
		ran("PFPPPPAAAAAAS");
		String out = fccgrade.test_results();
		assertTrue(out.contains("\n T2 END0 Support := msg 2 -- \n"), out);
		assertTrue(out.endsWith("\n T13 Returns Bogus := Skipped\n"), out);
		ran("PPFPPPAAAAAAP");
		assertTrue(fccgrade.test_results().endsWith("\n T3 RFC3597/Unknown Support := msg 3 -- \n"));
		ran("PPPPPPAAAAAAP");
		assertEquals("All tests passed", fccgrade.test_results());
		fccgrade.set_verbose_report(false);
	}

	@Test
	void short_result_letters() {
		ran("SAPFX");
		// Five letters are given; the other eight tests are never registered and show as S, which
		// makes thirteen letters in all.
		assertEquals("Tests=SAPFXSSSSSSSS", fccgrade.short_result());
	}
}
