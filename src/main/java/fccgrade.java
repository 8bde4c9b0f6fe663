import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.RRSIGRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Grade a DNS server
 * 
 */

public class fccgrade extends Version {

	static boolean abort = false;
	static boolean debug = false;
	static boolean no_report = false;
	static boolean detailed_report = false;
	static int reports_failed = 0;
	static int tests_run = 0;
	static String reason = "";
	static boolean ad_current = false;

	static int ed_buff = 2048;
	
	static boolean ad_seen;
	static boolean ad_correct;
	static boolean big_ok;
	static int response_size;
	

	static boolean tcp_works = false;

	static String warn_msg="";
	static String fcc_grade="YY";
	
	static boolean failed_test = false;
	
	/**
	 * Index 0 is unused; tests are numbered 1 to 13 to match test_name.
	 */
	final static boolean[] test = new boolean[14];
	final static boolean[] test_performed = new boolean[14];
	final static boolean[] ad_res = new boolean[14];
	final static String[]  test_msg = new String[14];
	final static int[]     test_size = new int[14];
	final static String[] test_name = {
		"None",
		"Recursive Resolver",
		"END0 Support",
		"RFC3597/Unknown Support",
		"TCP support",
		"DNAME Support",
		"Large UDP",
		"DO support + RRSIG in answer",
		"DS found",
		"Signed DNAME",
		"NSEC passed",					// 10 RFC4305
		"NSEC3 passed",					// RFC 5155
		"Big Signed",
		"Returns Bogus", 
	};
			
	
	/**
	 * Short hand for System.out.println.
	 * 
	 * @param o
	 */
	static void print(Object o) {
		System.out.println(o);
	}

	static Name Str_to_Name(String na) {
		Name my_name = null;
		
		try {
			// Names are made absolute against the root, so "com" and "com." give the same name.
			my_name = Name.fromString(na,Name.root);
		} catch (Exception e) {
			reason += "Name error rrsig_check " + na;
		}
		return my_name;
	}

	
	/**
	 * Abort on first error
	 * 
	 * @param val
	 */
	public static void set_abort(boolean val) {
		abort = val;
	}

	/**
	 * Don't submit any reports
	 * 
	 * @param val
	 */
	public static void set_no_report(boolean val) {
		no_report = val;
	}

	
	/**
	 * Set debugging
	 * 
	 * @param val
	 */
	public static void set_debug(boolean val) {
		debug = val;
	}
	
	/**
	 * Provide a description of why a DNS server failed
	 * 
	 * @param val
	 */
	public static void set_verbose_report(boolean val) {
		detailed_report = val;
	}
	

	/**
	 *  ad_reset() Call prior to performing a sequence of tests,
	 *  Call prior to each of the tests in the group
	 */
	static void ad_reset() {
		ad_seen = false;
		ad_current = false;
	}

	/**
	 * Add ad seen to the set of values 
	 * @param val
	 */
	static void ad_add(boolean val) {
		// ad_current holds only the latest response's AD bit, while ad_seen stays true once any
		// response set it until ad_reset().
		ad_current = val;
		if ( val)  // turns on when any answer sets AD
		    ad_seen = val;
	}
	
	/**
	 *  ad_correct() must return true for all tests but the bogus test
	 *  if it is missing on some but not all tests then the result is false.
	 *  Must all be true except for test#13, which is expected to be false
	 */
	static boolean ad_correct() {
		// Tests 7 to 12 must all carry AD and test 13 must not; any gap among 7 to 12 gives false.
		boolean out = ad_res[7];
		for(int i = 8; i < 13; i++) {
			out &= ad_res[i];
		}
		if ( ad_res[13])
			 out = false;
		return out;
	}

	/**
	 * reset to not done and result
	 */
	static void report_reset() {
		for(int i = 0; i < test.length; i++) {
			test_performed[i] = ad_res[i] = test[i] = false;
			test_msg[i] = null;
			test_size[i] = 0;
		}
		tests_run = 0;
		failed_test = false;
	}
	/**
	 * return false on success
	 * @param test_number
	 * @return
	 */
	static boolean register_test_result( int test_number,
								  boolean result, 
								  String msg,
								  boolean bad) {
		test_performed[test_number] = true;
		tests_run++;
		// Each test takes the AD bit of the last response it saw; ad_current is then cleared so
		// the next test starts without it.
		ad_res[test_number] = ad_current;
		ad_current = false;
		
		// A test passes when its result differs from `bad`; every caller passes false, so a true
		// result is a pass. Returns the abort flag only on failure, so callers stop early only
		// when -a was given.
		test[test_number] = bad != result;
		test_size[test_number] = response_size;
		// The reason collected so far is kept with the message, but it is emptied only after a
		// failure, so text from passing tests carries into the next one.
		test_msg[test_number] = msg + " -- " + reason;
		if (result == bad ) {
			failed_test = true;
			reason = "";
			return abort;
		}
		return false;
	}

	static String test_letter(int i) {
		
		// Letters: S skipped, A passed with AD, P passed without AD, F failed without AD, X failed
		// although AD was set.
		String letter = "Y";
		
		if ( !test_performed[i]) {
		    letter = "S";
		} else
		  if ( test[i] ) {
			  if (ad_res[i] )
				  letter = "A";
			  else
				  letter = "P";
		  } else 
			  if ( ! ad_res[i])
				  letter = "F";
			  else
				  letter = "X";
		return letter;
	}
	
	/**
	 * Reports / prints the results if there is a failure
	 * @return
	 */
	static String test_results() {
		String out = "";
		
		if (failed_test) {
		String rep="";	
		for(int i = 1 ; i < test.length ; i++) {
					out = out + " T"+ i + test_letter(i) + "/" + test_size[i];
					if ( !test_performed[i] ) {
						rep = rep+ " T" + i + " " + test_name[i] + " := Skipped\n";
					} else
						if (!test[i] && test_msg[i]!= null)
					rep = rep + " T" + i + " " + test_name[i] + " := " + test_msg[i] + "\n";
		}
		if ( detailed_report) {
			out = out + "\nFailed tests:\n" + rep;
			}
		} else
			if ( tests_run> 1 )
		      out = "All tests passed";
			else
			  out = "No Tests Run";
		return out;
	}

	static String short_result() {
		String out  = "Tests=";
		
		for(int i = 1 ; i < test.length ; i++)
			 out += test_letter(i);
		
		return out;
	}
	
	/**
	 * count the number of RR of the given type in a section.
	 * @param ca - is the section (Answer, Authority, or additional
	 * @param na - is the name being queried for (only used in debug output)
	 * @param type - is the  RR type of interest
	 * @return
	 */
	static int count_rr(Record ca[], Name na , int type) {
		int cnt = 0;
		Name nn = null;
		
		if (debug) {
			String str = "Count_rr start "+na+" type="+Type.string(type)+" size="+ca.length;
			print(str);
		}
		for(int i =0; i < ca.length ; i++) {
			if ( debug)
				nn = ca[i].getName();
			if ( ca[i].getType() == type ) {
				cnt = cnt + 1;
				if (debug) {
					String str = "count_rr loop i="+i+" type="+ca[i].getType()+" cnt="+cnt;
					print(str);
				}
			}
		}
		
		if (debug) {
			String str = "count_rr END"+ca.length+" "+ nn+ " == "+na +" type="+Type.string(type)+ " cnt="+cnt;
			print(str);
		}
		return cnt;
	}
	
	

	/**
	 * make query uses global - response size
	 * 
	 * @param domain - Name string
	 * @param type - Query Type
	 * @param res - resolver to send the query with
	 * @return Message containing answer
	 */
	static Message make_query(String domain, int type, SimpleResolver res) {
		Message query;
		Message response;
		Name name;
		int dclass = DClass.IN;
		
		// Reset first so a query that fails records size 0 for the test.
		response_size = 0;
		if ( ( name = Str_to_Name(domain)) == null  ) {
			return null;
		}
		
		Record rec = Record.newRecord(name,type,dclass); 

		try {
			query = Message.newQuery(rec);
		} catch (Exception e) {
			reason += "Query Construction Error " + domain + " " + Type.string(type);
			return null;
		}
		
		try {
		   response = res.send(query);
		} catch (Exception e) {
			reason += "Lookup failed: ";
			if (debug)
				reason += e;
			return null;
		}
		response_size = response.numBytes();

		if (debug) {
			String size = " Size " + domain + " " + Type.string(type)+" "+response.numBytes() + " GR="+fcc_grade;
			print(size);
		}
		
		return response;
	}
	
	
	/**
	 *  first_check() Checks that the server can resolve a basic lookup
	 * so this check expects the result to be positive:
	 *    return_code == RCODE_NOERROR
	 *    ra is set
	 *    answer seen
	 *    
	 * we also look at the response size so that we can:
	 *   determine if large UDP is supported
	 */
	static boolean first_check(SimpleResolver res, String domain, int qtype, boolean edns) {
		Message response;
		Record Ans[];
		Name name;
		
		if ( (response = make_query(domain,qtype,res) ) == null ) {
			return false;
		}
		
		ad_add(response.getHeader().getFlag(Flags.AD));
		
		if (debug) {
			print(response);
		}
		if ( response.getRcode() != Rcode.NOERROR  ) {
			reason += " DNS Error " + Rcode.string(response.getRcode() );
			return false;
		}
		
		if ( !response.getHeader().getFlag(Flags.RA) ) {
			reason += " Error Not a recursive server RA flag missing ";
			return false;
		}

		Ans = response.getSectionArray(Section.ANSWER);
		name = Str_to_Name(domain);
		
		if ( count_rr(Ans, name, qtype ) == 0) {
			reason += " No " + Type.string(qtype) + " seen in answer ";
			return false;
		}
		
		// Returns an ENDS OPT RR providing the server can handle ENDS.
		if ( edns ) {
			OPTRecord ORec = response.getOPT();
			int size = response.numBytes();
			
			if ( ORec == null ) {
				reason += " No Opt returned ";
				return false;
			}
			
			// Any EDNS answer over 512 bytes marks large UDP as working; a smaller answer whose
			// advertised payload is below its own size is only noted in reason and does not fail.
			if ( size > 512 ) {
				big_ok = true;
			} else 
 			  if ( ORec.getPayloadSize() < size ) {
				reason += " Small ENDS reported " + ORec.getPayloadSize()+" < "+size;
			}
		}
		
		return true;
	}

	
	/**
	 * Performs a single dname query
	 * 
	 */
	static boolean dname_check( SimpleResolver res, 
			String  domain, 
			int type, 
			String target, 
			boolean count_rrsig) {
		
		Message response;
		
		if ( ( response = make_query(domain,type,res) ) == null ) {
			reason += "DNAME lookup failed ";
			return false;
		}

		if (debug)
			print(response);
		
		ad_add(response.getHeader().getFlag(Flags.AD));
		
		int cnt = response.getHeader().getCount(Section.ANSWER);
		
		if ( cnt  <= 0) {
			reason += "Empty DNAME Answer ";
			return false;
		}
		Name name = Str_to_Name(domain);
		Record Ans[] = response.getSectionArray(Section.ANSWER);
		
		if ( count_rr(Ans, name, Type.DNAME ) == 0) {
			reason += " NO DNAME seen in answer ";
			return false;
		}
	
		if ( count_rrsig ) { 
			
			if ( cnt < 2 ) {
				reason += "Not enough records in DNAME answer " + cnt;
				return false;
			}
			
			// With signatures requested, the second answer record must be an RRSIG covering the
			// DNAME.
			if ( Ans[1].getType() != Type.RRSIG ) {
				reason += " Missing RRSIG(DNAME)";
				return false;
			}
			
			int tt = ((RRSIGRecord)Ans[1]).getTypeCovered();
			
			if ( tt != Type.DNAME ) {
				reason += " Wrong RRSIG(" + Type.string(tt) + ")expecting RRSIG(DNAME)";
				return false;
			}
		}
		
		// The owner of the last answer record must equal target exactly; Name.toString() of an
		// absolute name ends in a dot, so target needs the trailing dot.
		String res_target = Ans[Ans.length-1].getName().toString();
	
		if ( target.equals(res_target) )
		   return true;
		else {
			reason += " Dname name mismatch " + target + " != " + res_target;
			return false;
		}
	}

	
	static boolean empty_answer(Message msg) {
		int cnt = msg.getHeader().getCount(Section.ANSWER);
		if ( cnt <= 0 )
			return true;
		return false;
	}
	
	static Message response_ok( SimpleResolver res, String domain, int type) {
		Message response = make_query(domain,type,res);
		
		if ( response == null ) {
			return null;
		}
		
		if (debug)
			print(response);
		
		ad_add(response.getHeader().getFlag(Flags.AD));
		
		if ( response.getRcode() != Rcode.NOERROR  ) {
			reason += " RCODE="+response.getRcode();
			return null;
			}
		return response;
	}
	
	static boolean expect_failure(SimpleResolver res, String domain, int type) {
		Message response;
		// A lookup failure or non-NOERROR code is the expected outcome here, so the reason text it
		// produced is thrown away.
		String save_reason = reason;
		
		response = response_ok(res, domain, type);
		if ( response == null ) {
			reason = save_reason;
			return true;
		}
		Name my_name = Str_to_Name(domain);
		Record Ans[] = response.getSectionArray(Section.ANSWER);
		int so = count_rr( Ans, my_name, type );
		int rsig = count_rr( Ans, my_name, Type.RRSIG );
		
		print("expect_failure " + domain +" "+ Type.string(type)+" Got: "+Rcode.string(response.getRcode()) + " != SERVFAIL " +
				"#"+Type.string(type)+" "+ so + " #RRSIG "+ rsig);
		if ( debug)
			print(response);

		// Any NOERROR answer, even an empty one, means the bogus data was accepted.
		return false;
	}

	static boolean is_tc_set = false;
	
	static boolean bit_tc_set() { return is_tc_set;}
	static void bit_tc_clear() { is_tc_set = false;}
	static boolean bit_tc_set(boolean val) { is_tc_set = val; return val;}
	
			
	static boolean  positive_check(SimpleResolver res,String domain,
			int    type,
			boolean dnssec) {
		Record Ans[];
		Message response;
		
		bit_tc_clear();
		if ( ( response = response_ok(res, domain, type) ) == null )  {
			return false;
		}
		
		bit_tc_set(response.getHeader().getFlag(Flags.TC));
			
		if (empty_answer(response)) {
			reason += "Empty Answer:"+domain+" "+Type.string(type)+" ";
			return false;
		}
		
		Ans = response.getSectionArray(Section.ANSWER);
		if ( Ans.length == 0 ) {
			reason += " Empty answer " + domain +" "+ Type.string(type);
			return false;
		}
		
		// Skip the leading records of the queried type; an RRSIG must follow them
		int i;
		for( i = 0; i < Ans.length; i++) {
			 if ( Ans[i].getType() != type)
				 break;
		}
			
		if (i == 0) {
			reason += " Expected " + domain +" "+ Type.string(type);
			return false;
		}

		if ( i < Ans.length && Ans[i].getType() == Type.RRSIG) {
			return true;
		}
		
		reason += " Missing RRsig "+ domain + " " + Type.string(type);
		return false;
	}
	
	static boolean negative_check(SimpleResolver res, 
								   String domain,
								    int type,
								    boolean dnssec) {
		Record Auth[];
		Name my_name;
		Message response;
		
		if ( ( my_name = Str_to_Name(domain)) == null )  {
			return false;
		}
		
		if ( ( response = response_ok(res, domain, type) ) == null )  {
			return false;
		}
		
		if (!empty_answer(response) ) {
			reason += " Answer != empty " + domain +" "+ Type.string(type);
			return false;
		}

		Auth = response.getSectionArray(Section.AUTHORITY);
		if ( Auth.length == 0 ) {
			reason = "Empty negative answer";
			return false;
		}
		
		// A valid signed denial needs an SOA, exactly one of NSEC or NSEC3, and at least two
		// RRSIGs. Without an SOA this returns false with no reason added.
		if ( count_rr(Auth, my_name, Type.SOA) > 0 ) {
			
			int n = count_rr(Auth, my_name, Type.NSEC);
			int n3 = count_rr(Auth, my_name, Type.NSEC3);
			
			if ( (n > 0 && n3 == 0 ) || (n == 0 && n3 > 0) ) {
				int rsig = count_rr(Auth,my_name, Type.RRSIG);
				if ( rsig > 1 ) {
				    return true;
				} else
				    reason += " Not enough RRSIG " + rsig + " ";
			} else
			  reason += " Missing NSEC/NSEC3 " + n + " " + n3;
		}
		return false;
	}

		
	static boolean passes_b(SimpleResolver res) {
		
		res.setEDNS(0,ed_buff,Flags.DO,null);
		
		ad_reset();
		
		// Test 7 -- Signed SOA
		if ( register_test_result(7, positive_check(res,"iab.org.",Type.SOA,true),"No Signed SOA RFC4035", false) )
		{
			return false;
		}
		
		if ( register_test_result(8,
				positive_check(res,"ietf.org.",Type.DS,true), "no DS recieved RFC4035", false))
		{
			return false;
		}
		
		if ( register_test_result(9,
				dname_check(res,"grade.goal.zone-one.example.",Type.TXT,"grade.grader.example.",true), "NO signed DNAME RFC4035", false))
		{
			return false;
		}
		
		if ( register_test_result(10,
				negative_check(res,"us.",Type.SPF, true), "Expecting NSEC RFC4305", false))
		{
			return false;
		}
		
		if ( register_test_result(11,
				negative_check(res, "de.",Type.SPF, true), "Expecting NSEC3 RFC5155", false))
		{
			return false;
		}
		
		// The larger buffer with DO lets the big signed answer come back over UDP without
		// truncation.
		res.setEDNS(0,2800,Flags.DO,null);
		// Large answer
		boolean big = positive_check(res, "bigzone.example.",Type.A, true);
		
		// & binds tighter than ||, so this is big || (truncated && TCP works): a truncated big
		// answer still passes if the server showed it can answer over TCP.
		boolean big_passed = big || bit_tc_set() & tcp_works;
		
		if ( register_test_result(12,big_passed, "Big UDP answer > 1500 failed bad path?", false ))
		{
		    return false;
		}
		
		if ( ! big )
		    warn_msg = "Link does not support fragmented UDP";
		
		return true;
	}
	
	/**
	 * Test "a" grading
	 *   only run if b passes
	 * @param res
	 * @return
	 */
	static boolean passes_a(SimpleResolver res) {
		boolean out = ad_seen;
		
		// The bogus-answer test runs only if AD was seen at all and was present on every signed
		// test; otherwise test 13 stays skipped.
		if (ad_seen) {
			if ( ad_correct() ) {
				if ( register_test_result(13,expect_failure(res,"dnssec-failed.org.",Type.A),
						"Bogus returned on badly singed answer",false)) {
					reason += " returned known bad DNSSEC answer ";
					out = false;
				}
			} else 
			   reason += " AD sometimes missing ";
		}
		
		return out;
	}

	
	static SimpleResolver get_resolver(String server) {
		SimpleResolver res;
		
		try {
			if (server != null) 
			    res = new SimpleResolver(server);
			else
				res = new SimpleResolver();
		} catch (Exception e) {
			reason += " Can not create resolver ";
			if(debug)
				reason += e;
			return null;
		}
		return res;
	}
	
	/**
	 * We need some kind of positive TCP check that does not rely
	 * on other code paths
	 * 
	 * @param server
	 * @return
	 */
	public static boolean tcp_test(String server) {
		SimpleResolver tcp;
		
		tcp_works = false;
		
		if ((tcp = get_resolver(server)) == null)
			return false;
		
		tcp.setTCP(true);
		
		if ( ! first_check(tcp,"net.",Type.SOA,false) ) {
			reason += "TCP not offered";
		    return false;
		}
		
		tcp_works = true;
		
		return true;
	}
	
	/**
	 * Run the tests associated with server
	 * 
	 * @return false if the server could not be tested or is not a useful resolver
	 */
	public static boolean  run_tests(String server) {
		big_ok = false;
		SimpleResolver res = get_resolver(server);
		String msg = null;
		boolean first_one = false;
		
		if ( res == null) {
			reason += " Can not create resolver";
			return false;
		}
		
		res.setTCP(false);
		// Truncated UDP answers are returned as they are rather than retried, so the TC bit can be
		// inspected in positive_check.
		res.setIgnoreTruncation(true);
		
		first_one = first_check(res, "com.", Type.SOA,false);
		msg = "Can't resolve com. soa not a useful resolver ";
		if ( register_test_result(1, first_one, msg, false)) {
			// A server that cannot resolve com. SOA is not graded further, whether or not -a was
			// given.
			return false;
			}
			
		if ( !first_one) {
			return false;
		}
		
		
	    res.setEDNS(0,ed_buff, 0,null);

	    // A failure here never aborts the run
	    boolean save_abort = abort;
	    abort = true;
		if ( register_test_result(2, 
				first_check(res, "org.", Type.DNSKEY, true),"org DNSKEY lookup failed RFC4034", false)) {
		}
		
		abort = save_abort;
		
		// Unknown record type support
		boolean fc = first_check(res, "tlsa.zone-one.example", Type.TLSA, true);
		msg = "Unknown RR failure RFC3597";
		
		if ( register_test_result(3, fc, msg, false) ) {
		} 
		
		// Without TCP the run stops here but still counts as tested, so a grade and report are
		// produced.
		if ( register_test_result(4,tcp_test(server),"TCP Failed RFC1035/RFC5966 violation", false)) {
			// If can not run TCP queries
			// we are giving up
			return true;
		}

		msg = "DNAME Not Supported RFC2672/RFC6672";
		boolean dn_s = dname_check(res,"grade.goal.zone-one.example.",Type.TXT,"grade.grader.example.",false);
		
		if ( register_test_result(5,dn_s,msg, false)) {
			return true;
		}
		
		// big_ok is set only by first_check calls made with edns true (tests 2 and 3), so this
		// must stay after them; run_tests clears it at the start.
		if ( register_test_result(6, big_ok, "No answers > 512 seen", false)) {
			return true;
		}
		
		if ( passes_b(res)) {
			passes_a(res);
		}
		
		return true;
	}
	
	static String explain(String Grade) {
		
		if ( Grade.equals("F") )
			return "Not a resolver";
		else 
			if ( Grade.equals("D") )
				return "RFC1034 (old) style resolver";
			else
				if ( Grade.equals("D-") || Grade.equals("D--") )
					return "old RFC1034 style server with defects";
				else
					if ( Grade.equals("C"))
						return "Newer Pre-DNSSEC style resolver";
					else
						if ( Grade.equals("C-"))
							return "Newer Pre-DNSSEC style resolver No Unknown support";
						else
							if (Grade.equals("B") )
								return "DNSSEC capable resolver";
						else 
							if ( Grade.equals("B-"))
								return "DNSSEC capable resolver No unknown support";
							else
								if ( Grade.equals("Ax") )
								   return "DNSSEC capable resolver Validates but ignores DNSSEC failures";
								else
								if ( Grade.equals("Ax-") )
								   return "DNSSEC capable resolver Validates but ignores DNSSEC failures; No Unknown support";
								else
								    if ( Grade.equals("A") )
									   return "DNSSEC Validating resolver";
								    else
									    if ( Grade.equals("A-") )
									       return "DNSSEC Validating resolver; No Unknown support";
								    else
								    	return "Unkonwn grade: "+Grade;
	}
		
	/**
	 * @param server is the address of the DNS server for "Me"
	 */
	public static String addr_lookup(String server) {
		Message msg;
		SimpleResolver mRes  = get_resolver( server );
		
		if (mRes == null) {
			String err = "addr_lookup() failed "+server;
			print(err);
			return null;
		}
		
		msg = make_query("whatsmyip.fccgrade.grader.example.",Type.TXT,mRes);
		// The A lookup is tried only when the TXT query failed outright, not when it returned an
		// empty answer.
		if ( msg == null )
		    msg = make_query("whatsmyip.fccgrade.grader.example.",Type.A,mRes);
		
		if ( msg == null )
			return "NANA";
		
		Record Ans[] = msg.getSectionArray(Section.ANSWER);
		if (Ans.length > 0) {
			int type = Ans[0].getType();
			if( type == Type.TXT || type == Type.A || type == Type.AAAA ) {
				Record rr = Ans[0];
				String out = rr.rdataToString();
				if ( out != null ) {
					// only TXT data is wrapped in quotes
					if ( type != Type.TXT )
						return out;
					// TXT rdata text comes with surrounding quotes, which are stripped here.
					return out.substring(1, out.length()-1);
				} else
					return "BAD";
			} else
		      return Type.string(Ans[0].getType());		
		}
		return "EMPTY";
	}
	
	/**
	 * Provide the ADDR of the IP I am using, as seen through the given server.
	 * 
	 * @return
	 */
	public static String myaddr(String str) {
		return addr_lookup(str);
	}
	
	/**
	 * Provide the IP address as seen by the report server.
	 * 
	 * @return
	 */
	public static String myaddr() {
		return addr_lookup("report.grader.example.");
	}
		
	static String user_message = ".Msg=";
	
	public static void set_message(String msg) {
		// Each -m appends, so several messages are joined together after ".Msg=".
		user_message += msg;
	}
	
	/**
	 * report the result as a DNS query to the report server
	 * 
	 * @return String containing the report name
	 */
	public static String generate_report(String grade, String server) {
		String out = "Generate_report:" + grade + " " + server+" "+no_report;
		
		String Resolv = "N/A";
		Message msg = null;
		
		if (debug) {
			print(out);
		}
		
		String result = short_result();
		Resolv = myaddr(server);	
		String My_addr = myaddr();
        String name = "Grade=" + grade + "."+result+
			".NS="+ server 	+
			".Resolv=" + Resolv + ".Me=" + My_addr + ".Version=" + get_version()+
			user_message;

		if (! no_report) {
			SimpleResolver rep = get_resolver("report.grader.example");
			// Short values such as "NANA", "BAD" or "EMPTY" (under 6 characters) mean the report
			// server's address was not learned, so the system resolver is used instead.
			if ( My_addr == null) {
				rep = get_resolver(null);
			} else if ( My_addr.length() < 6) {
				rep = get_resolver(null);
			}
			
			if ( rep != null ) {
				if (debug) {
					out = "Making query " + name;
					print(out);
				}
				
				// The report travels as the query name itself; the answer is not read, only
				// whether a response arrived.
				String qname = name + ".report.fccgrade.grader.example";
				msg = make_query(qname, Type.TXT, rep);
			}
			
			if (rep == null || msg == null) {
				print("Reporting failed: " + name);
				reports_failed++;
			}	
		} else  {
			String output = "Result Not submitted: " + name;
			print( output );
		}
		return name;
	}
	
	static boolean check(boolean[] arr, int no) {
		// A test counts only if it actually ran; skipped tests read as false.
		return test_performed[no] && arr[no];
	}
	
	public static String grade_with_tcp() {
		// Now decide the Grade
		String Grade = "F";
			if (check(test,1)) { // Recursive if here
				Grade = "D";
					if (check(test,2) &&
							check(test,4) &&
							check(test,5) &&
							check(test,6)) {
						Grade = "C";
						if (check(test,7) && // signed SOA
								check(test,8) && // DS
								check(test,9) && // DNAME
								check(test,10) && // NSEC
								check(test,11) && // NSEC 3
								check(test,12)  // Large UDP
								) {
							Grade = "B";
							if (check(ad_res,7) && // signed SOA
									check(ad_res,8) && // DS
									check(ad_res,9) && // DNAME
									check(ad_res,10) && // NSEC
									check(ad_res,11) && // NSEC 3
									check(ad_res,12)  // Large UDP
									) {
								if (check(test,13))
								  Grade = "A"; // t13g = all b test and not forged
								else 
								  Grade = "Ax";
						      }
						}	
					}
				// Non critical unknown RR support		
				if (!check(test,3))
					Grade = Grade + "-";
		    }
		return Grade;
	}
	
	public static String grade_wo_tcp() {
		
		String Grade = "F";
		// If TCP passed, both grades are the same; this grading differs only by ignoring test 4.
		if (check(test,4)) {
			return grade_with_tcp();
		}
		
		if (check(test,1)) { // Recursive if here
			Grade = "D";
				if (check(test,2) &&
						check(test,5) &&
						check(test,6)) {
					Grade = "C";
					if (check(test,7) && // signed SOA
							check(test,8) && // DS
							check(test,9) && // DNAME
							check(test,10) && // NSEC
							check(test,11) && // NSEC 3
							check(test,12)  // Large UDP
							) {
						Grade = "B";
						if (check(ad_res,7) && // signed SOA
								check(ad_res,8) && // DS
								check(ad_res,9) && // DNAME
								check(ad_res,10) && // NSEC
								check(ad_res,11) && // NSEC 3
								check(ad_res,12)  // Large UDP
								) {
							if (check(test,13))
							  Grade = "A"; // t13g = all b test and not forged
							else 
							  Grade = "Ax";
					      }
					}	
				}
			// Non critical unknown RR support		
			if (!check(test,3))
				Grade = Grade + "-";
		}
		
		return Grade;

	}
	
	/**
	 * Actually perform the evaluation of the server, grading, etc
	 * @param server
	 */
	public static String evaluate_server(String server) {
		
		String out = "";
		String msg = "Server " + server;
		boolean success = false;
		String Grade;
		String Grade_UDP;
		
		reason = "";
		// Per-test state and reason must be cleared before each server, since all state is static.
		report_reset();
		
		if (debug)
			print(msg);
		
		success = run_tests(server);
		
		Grade = grade_with_tcp();
		Grade_UDP = grade_wo_tcp();
		
		msg = msg + " Grade= " + Grade + " ==> " + explain(Grade);
			
		if ( reason.length() > 0) {
			if ( detailed_report) {
			    msg += " --> " + reason;
		    }
		}
		
		if ( success ) {
			// String order, not grade order: "A", "A-", "Ax" and "B" are <= "B" and print alone,
			// while "B-" (longer) and C, D, F also list the test results.
			if ( Grade.compareTo("B") <= 0)
				out = msg;
			else
			    out = msg + "  "+test_results();
		}
		
		if ( out.length() > 0)
		     print(out);
		
		if ( debug ) {
			print("TCP_grade= "+Grade);
			print("UDP_grade= "+Grade_UDP);
		}
		
		if ( success ) {
			generate_report( Grade, server);
			
			// only submit UDP grade, if the grade
			// is different from the TCP grad
			if ( (Grade.equals("D") ||
				  Grade.equals("D-")) &&
				  ! Grade_UDP.equals(Grade) ) {
				generate_report( Grade_UDP, server);
				Grade += "/" + Grade_UDP;
				out = "Server " + server + " Re-Grade " + Grade + " ==> " + explain(Grade_UDP);
				print(out);
			}
		} else {
			print("Not a resolver Grade = F: " + server);
		}
		return Grade;
	}
	
	public static void main(String args[]) throws Exception {
		String usage = "Usage: java -jar fccgrade.jar -[ahdrS] <servers> \n"+
				"     :  -a # Aborts on first error for each server\n"+
		        "     :  -d # prints lots of debug info\n"+
		        "     :  -h # prints help and exits\n"+
		        "     :  -l # Lists the locally configured resolvers and exits\n"+
		        "     :  -r # detailed report on screen\n"+
		        "     :  -m # A string that gets added to the report an identifier or something like that\n"+
		        "\tExample: starbucks\n"+
		        "     :  -S # DO not SUBMIT results\n"+
		        "     :    # No servers listed, use configured resolvers\n"+
		        "   servers can be addresses or names";
		
		int no_server = 0;
		boolean server_evaluated = false;
		String list [] =  ResolverConfig.getCurrentConfig().servers();
		// Sentinel: setting the index to it ends argument parsing and also stops the fallback to
		// configured resolvers.
		int end_of_args = 999999999;
		
		set_abort( false );
		set_no_report( false );
		
		// Options and servers are handled in order, so an option only affects servers listed after
		// it.
		for(;args.length > no_server; no_server++) {
			if ( args[no_server].equals("-a") ) {
				set_abort(true);
			} else
			  if ( args[no_server].equals("-d") ) {
				  set_debug(true);
			  } else
			    if ( args[no_server].equals("-r") ) {
				    set_verbose_report(true);
			    } else
			       if ( args[no_server].equals("-S") ) {
				       set_no_report(true);
			      } else
			        if (args[no_server].equals("-m")) {
				       if (no_server+1 < args.length ) {
					        no_server += 1;
				        	set_message(args[no_server]);
				       } else
				    	    print ("-m must be followed by a message");
			        }
			          else 
			            if (args[no_server].equals("-l")) {
			            	String msg = "Configured resolvers ";
			            	for(int i = 0 ; i < list.length; i++) {
			            		msg += " " + list[i];
			            	}
			            	print(msg);
			            	no_server = end_of_args; // So server list does not exist
			            } else
			            	if (args[no_server].equals("-h")) {
			            		print(usage);
			            		no_server = end_of_args;
			                } else { 
			                	evaluate_server(args[no_server]);
			                    server_evaluated = true;
			                }
		}
		
		// Only when no server was named on the command line are the locally configured resolvers
		// graded.
		if ( ! server_evaluated  && no_server < end_of_args) {
			for(no_server = 0; no_server < list.length; no_server++ ) {
			     evaluate_server(list[no_server]);
			}
		}
		
		// The exit status is the number of reports that could not be sent; 0 means all were sent
		// or reporting was disabled.
		System.exit(reports_failed);
	}

}
