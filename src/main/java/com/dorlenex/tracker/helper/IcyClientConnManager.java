/*
 * Routes every connection this single-connection manager opens through the ICY-tolerant chain.
 */
package com.dorlenex.tracker.helper;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Connection manager that uses the {@link IcyClientConnectionOperator}
 * 
 */
public class IcyClientConnManager extends SingleClientConnManager {

    public IcyClientConnManager(HttpParams params, SchemeRegistry schreg) {
        super(params, schreg);
    }

    /**
     * The base class obtains its operator through this hook, so overriding it makes connection
     * creation go through IcyClientConnectionOperator.
     */
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
        return new IcyClientConnectionOperator(schreg);
    }
}
