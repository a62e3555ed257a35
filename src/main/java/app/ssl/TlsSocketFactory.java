/*
 * Each of the seven overridden methods passes its arguments unchanged to the delegate and returns
 * its result, so the cipher suites offered and the sockets made, whether new or layered over an
 * existing one, behave as the default factory's do.
 */
package app.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that SignedHttpTask installs for every HttpsURLConnection; it hands each call to
 * the platform's default SSL socket factory.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Read once when an instance is built, so an instance keeps the factory it got; getDefault is
     * declared to return a SocketFactory, hence the cast.
     */
    private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
