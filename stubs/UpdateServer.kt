// Stand-in for the update server at updates.example, which can't be had here. It serves the files
// of a folder over HTTPS on 127.0.0.1:443 as /AndroidApp/Updates/<file> (404 for a missing file), with
// a certificate for updates.example that this JVM is made to trust; stubs/hosts, given to the JVM
// as jdk.net.hosts.file, maps updates.example to this machine.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class UpdateServer(private val folder: File) : Closeable {

    val server = MockWebServer()

    fun start(): UpdateServer {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        val certificates = HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .addTrustedCertificate(certificate.certificate)
            .build()
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory())
        server.useHttps(certificates.sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(folder, request.url.encodedPath.removePrefix("/AndroidApp/Updates/"))
                if (!file.isFile) return MockResponse(code = 404)
                return MockResponse.Builder().body(Buffer().write(file.readBytes())).build()
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    override fun close() = server.close()
}
