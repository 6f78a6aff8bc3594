/*
 * Part of the stand-in for the MIDlet's server: one registered phone and what the server keeps for it.
 * jcid, pwd, msisdn and signature are kept in the server's phone store (StandInServer), the rest only
 * while the server runs.
 */
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DataMap;

public class Phone {
    public final String jcid;
    public final String pwd;
    public final String msisdn;
    /** The registration signature that the phone's first login brought (used up then). */
    public final String signature;
    /** The device properties (m.co, m.pl, ...) sent at the first login. */
    public final DataMap device = new DataMap();
    /** Saved results: identifier -> every key of the createresult request (with name and type). */
    public final Map<String, DataMap> savedResults = new LinkedHashMap<>();
    /** How many business cards (vCards) the phone reported sending. */
    public int vcardReports;

    public Phone(String jcid, String pwd, String msisdn, String signature) {
        this.jcid = jcid;
        this.pwd = pwd;
        this.msisdn = msisdn;
        this.signature = signature;
    }
}
