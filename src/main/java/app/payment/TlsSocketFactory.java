/*
 * Layered socket factory that HttpClient uses for https. It creates TLS sockets from an SSLContext
 * whose only trust manager is KeyStoreTrustManager over the default trust store. Both connection
 * paths end in verifyHost, which runs the handshake and closes the socket unless the certificate
 * matches the host name. The SSLContext is created on first use and reused by the same instance
 * afterwards.
 */
package app.payment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory {

    private SSLContext sslContext = null;

    /**
     * Wraps any setup failure in an IOException that carries only the original message.
     */
    private static SSLContext createTlsContext() throws IOException {

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");

            // 創建 KeyStoreTrustManager 的實例
            TrustManager[] trustManagers = new TrustManager[] {
                    new KeyStoreTrustManager(null)
            };

            ctx.init(null, trustManagers, null);
            return ctx;

        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }

    }

    private SSLContext getTlsContext() throws IOException {

        if (sslContext == null) {
            sslContext = createTlsContext();
        }

        return sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {
        // Both timeouts come from the HttpParams, which AppUtils.postForm sets to 40 seconds each.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in is expected to come from createSocket and so to be an SSLSocket
        // already.
        SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());

        // Binds only when a local address or a positive port is requested. A negative port becomes
        // 0, which lets the system pick one.
        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);

            sslsock.bind(isa);
        }

        // The connect waits at most connTimeout; soTimeout then bounds each read, including those
        // during the handshake in verifyHost.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        return verifyHost(sslsock, host);

    }

    // Handshakes, then closes the socket unless its certificate holds the host name.
    private static SSLSocket verifyHost(SSLSocket sslsock, String host) throws IOException {
        sslsock.startHandshake();
        if (!new DefaultHostnameVerifier().verify(host, sslsock.getSession())) {
            sslsock.close();
            throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
        }
        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {

        return getTlsContext().getSocketFactory().createSocket();
    }

    /**
     * Every instance equals every other, which matches hashCode, since that depends only on the
     * class.
     */
    @Override
    public boolean equals(Object obj) {

        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {

        return TlsSocketFactory.class.hashCode();
    }

    /**
     * Every socket from this factory is reported as secure.
     */
    @Override
    public boolean isSecure(Socket socket) {

        return true;
    }

    /**
     * Layers TLS over an already connected socket, such as a proxy tunnel. autoClose decides
     * whether closing the TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslsock = (SSLSocket) getTlsContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        return verifyHost(sslsock, host);
    }
}
