/*
 * Wraps a native context handle made by the native create. Other classes pass getNativeID to their
 * own natives and free their own handles through closeObject. close frees the context, and
 * finalize calls close as a fallback.
 */
package com.gallara.csp;

public class PGPContext
{
    private final long m_ceContextID;

    private PGPContext() {
        m_ceContextID = 0;
    };

    private PGPContext(long id) {
        m_ceContextID = id;
    }

    public static native PGPContext create();

    final long getNativeID() {
        return m_ceContextID;
    };

    public native static void closeContext(long g_context);
    public native static void closeObject(long cObject);

    private boolean m_closed = false;

    /**
     * m_closed makes repeated calls, including the one from finalize, free the handle only once.
     */
    public void close()  {
        if ( !m_closed ) closeContext(m_ceContextID);
        m_closed = true;
    };

    protected void finalize() throws Throwable {
       try {
           close();
       } finally {
           super.finalize();
       }
    };
};
