/*
 * Part of the stand-in for the MIDlet's server: what it keeps for one client session.
 */
package stubs.server;

import unnamed.DataMap;

public class Session {
    /** The session id the server put into the client's URL (X-RewrittenURL). */
    public final String id;
    /** The registered phone (its jcid) once the session has logged in, else null. */
    public String jcid;
    /** The last route computed for this session: map/getroutepage pages through it. */
    public DataMap lastRoute;

    public Session(String id) {
        this.id = id;
    }
}
