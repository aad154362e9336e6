/*
 * The connection manager asks this operator for new connections, and it hands back
 * IcyClientConnection instances instead of the default kind.
 */
package com.dorlenex.tracker.helper;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * Subclass of ClientConnectionOperator, which creates {@link IcyClientConnection} instances 
 * 
 */
public class IcyClientConnectionOperator extends DefaultClientConnectionOperator {

    public IcyClientConnectionOperator(SchemeRegistry schemes) {
        super(schemes);
    }
    
    public OperatedClientConnection createConnection() {
        return new IcyClientConnection();
    }

}
