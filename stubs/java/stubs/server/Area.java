/*
 * Part of the stand-in for the MIDlet's server (Server-URL), which cannot be had here.
 */
package stubs.server;

import unnamed.DataMap;

/** One area of the server: the request's "-m!_" slot (DataMap.getService()). */
public interface Area {
    /**
     * Answers one request of this area. The reply already echoes the request's area and op.
     * @param op the request's operation (DataMap.getAction())
     */
    void handle(String op, DataMap request, DataMap reply, Session session) throws Exception;
}
