/*
 * Answers DNS queries over UDP and TCP on port 53 of one address, from zone files loaded at start.
 * Each query goes through answer, which looks the name up in the deepest matching zone and
 * replaces the reply with SERVFAIL when any RRSIG is outside its time window.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.RRSIGRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;

/**
 * STAND-IN, not part of fccgrade: it stands in for the recursive resolver under test and for
 * the report server report.grader.example, neither of which can be reached here.
 * Answers from the master files in a folder, one file a zone, named by the zone.
 *
 * java -cp target/fccgrade.jar stubs/StandInResolver.java 127.0.0.1 stubs/zones
 */
public class StandInResolver {

	static List<Zone> zones = new ArrayList<Zone>();

	static void print(Object o) {
		System.out.println(o);
	}

	static Zone closest_zone(Name name) {
		Zone best = null;
		for (Zone z : zones) {
			if (name.subdomain(z.getOrigin()) &&
					(best == null || z.getOrigin().labels() > best.getOrigin().labels()))
				best = z;
		}
		return best;
	}

	/**
	 * Add an RRset to a section, with its RRSIGs only when DO was asked for
	 */
	static void add_rrset(Message reply, RRset set, int section, boolean dnssec) {
		for (Iterator it = set.rrs(); it.hasNext(); )
			reply.addRecord((Record) it.next(), section);
		for (Iterator it = set.sigs(); dnssec && it.hasNext(); )
			reply.addRecord((Record) it.next(), section);
	}

	/**
	 * Answer name/type from the zone closest above it, following CNAME and DNAME
	 */
	static void lookup(Message reply, Name name, int type, boolean dnssec) throws Exception {
		Zone zone = closest_zone(name);
		// A name under no loaded zone gets NXDOMAIN at once, with no recursion, whereas a
		// recursive resolver would query the authoritative servers for it.
		if (zone == null) {
			reply.getHeader().setRcode(Rcode.NXDOMAIN);
			return;
		}
		SetResponse sr = zone.findRecords(name, type);
		if (sr.isSuccessful()) {
			for (RRset set : sr.answers())
				add_rrset(reply, set, Section.ANSWER, dnssec);
		} else if (sr.isCNAME()) {
			add_rrset(reply, zone.findExactMatch(name, Type.CNAME), Section.ANSWER, dnssec);
			lookup(reply, sr.getCNAME().getTarget(), type, dnssec);
		} else if (sr.isDNAME()) {
			add_rrset(reply, zone.findExactMatch(sr.getDNAME().getName(), Type.DNAME), Section.ANSWER, dnssec);
			Name target = name.fromDNAME(sr.getDNAME());
			reply.addRecord(new CNAMERecord(name, DClass.IN, sr.getDNAME().getTTL(), target), Section.ANSWER);
			lookup(reply, target, type, dnssec);
		} else {
			if (sr.isNXDOMAIN())
				reply.getHeader().setRcode(Rcode.NXDOMAIN);
			add_rrset(reply, zone.findExactMatch(zone.getOrigin(), Type.SOA), Section.AUTHORITY, dnssec);
			for (int denial : new int[] {Type.NSEC, Type.NSEC3}) {
				RRset set = zone.findExactMatch(name, denial);
				if (dnssec && set != null)
					add_rrset(reply, set, Section.AUTHORITY, true);
			}
		}
	}

	/**
	 * Build the reply to one query; udp replies are cut to the query's payload size
	 */
	static byte[] answer(byte[] in, InetAddress client, boolean udp) throws Exception {
		Message query = new Message(in);
		Record question = query.getQuestion();
		print(client.getHostAddress() + " " + question.getName() + " " + Type.string(question.getType()));

		OPTRecord opt = query.getOPT();
		boolean dnssec = opt != null && (opt.getFlags() & ExtendedFlags.DO) != 0;
		Message reply = new Message(query.getHeader().getID());
		reply.addRecord(question, Section.QUESTION);
		if (question.getName().toString().equals("whatsmyip.fccgrade.grader.example.") && question.getType() == Type.TXT)
			reply.addRecord(new TXTRecord(question.getName(), DClass.IN, 0, client.getHostAddress()), Section.ANSWER);
		else
			lookup(reply, question.getName(), question.getType(), dnssec);

		// Validation by time only: any RRSIG outside its window makes the answer bogus
		Date now = new Date();
		boolean signed = false, bogus = false;
		for (int section : new int[] {Section.ANSWER, Section.AUTHORITY}) {
			for (Record r : reply.getSectionArray(section)) {
				if (r instanceof RRSIGRecord) {
					RRSIGRecord sig = (RRSIGRecord) r;
					signed = true;
					bogus |= now.before(sig.getTimeSigned()) || now.after(sig.getExpire());
				}
			}
		}
		if (bogus) {
			reply = new Message(query.getHeader().getID());
			reply.addRecord(question, Section.QUESTION);
			reply.getHeader().setRcode(Rcode.SERVFAIL);
		}
		reply.getHeader().setFlag(Flags.QR);
		reply.getHeader().setFlag(Flags.RA);
		if (query.getHeader().getFlag(Flags.RD))
			reply.getHeader().setFlag(Flags.RD);
		if (signed && !bogus)
			reply.getHeader().setFlag(Flags.AD);
		if (opt != null)
			reply.addRecord(new OPTRecord(4096, 0, 0, dnssec ? ExtendedFlags.DO : 0), Section.ADDITIONAL);

		if (!udp)
			return reply.toWire();
		return reply.toWire(opt == null ? 512 : opt.getPayloadSize());
	}

	static void serve_tcp(ServerSocket server) throws Exception {
		for (;;) {
			// Reads one query per connection and then closes it, whereas DNS over TCP lets a
			// client send several queries on one connection.
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] query = new byte[in.readUnsignedShort()];
				in.readFully(query);
				byte[] reply = answer(query, s.getInetAddress(), false);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeShort(reply.length);
				out.write(reply);
			} catch (Exception e) {
				print("TCP error " + e);
			}
		}
	}

	public static void main(String args[]) throws Exception {
		InetAddress addr = InetAddress.getByName(args[0]);
		for (File f : new File(args[1]).listFiles())
			zones.add(new Zone(Name.fromString(f.getName(), Name.root), f.getPath()));

		DatagramSocket udp = new DatagramSocket(53, addr);
		ServerSocket tcp = new ServerSocket(53, 50, addr);
		new Thread(() -> {
			try {
				serve_tcp(tcp);
			} catch (Exception e) {
				print("TCP stopped " + e);
			}
		}).start();
		print("Stand-in resolver listening on " + addr.getHostAddress() + " port 53, " + zones.size() + " zones");

		byte[] buf = new byte[65535];
		for (;;) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			try {
				byte[] query = Arrays.copyOf(p.getData(), p.getLength());
				byte[] reply = answer(query, p.getAddress(), true);
				udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
			} catch (Exception e) {
				print("UDP error " + e);
			}
		}
	}
}
