/*
 * The OpenID Connect provider of the REST API's oauth mode (lorranix.config.oauth.serverurl), on
 * loopback: the served mock-oauth2-server (no.nav.security), which keeps no users and issues a signed
 * token (RS256) to whoever asks its token endpoint, e.g. grant_type=client_credentials with
 * client_id=NAME (the token's sub is NAME), and answers its userinfo endpoint with a valid token's
 * claims. The server's OpenIdConnectConfiguration takes the key whose kid is SIGNING_KEY, with its
 * certificate (x5c), key_ops and alg: the provider's keys are named after the issuer, so the issuer is
 * SIGNING_KEY and the key is made here with a self-signed certificate.
 *
 * Usage: java standin.oidc.OpenIdProvider PORT   (the issuer URL is http://127.0.0.1:PORT/SIGNING_KEY)
 */
package standin.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.RSAKey;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.EnumSet;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.SslKeystore;

public class OpenIdProvider {
    public static final String ISSUER = "SIGNING_KEY";

    public static MockOAuth2Server start(int port) throws Exception {
        char[] pass = "provider".toCharArray();
        KeyStore keys = SslKeystore.Companion.generate("localhost", new String(pass));
        RSAKey key = new RSAKey.Builder(RSAKey.load(keys, keys.aliases().nextElement(), pass))
                .keyOperations(EnumSet.of(KeyOperation.SIGN, KeyOperation.VERIFY)).algorithm(JWSAlgorithm.RS256).build();
        // The key's JSON as a JSON string (it holds no backslash).
        String config = "{\"interactiveLogin\":false,\"tokenProvider\":{\"keyProvider\":{\"initialKeys\":\""
                + key.toJSONString().replace("\"", "\\\"") + "\",\"algorithm\":\"RS256\"}}}";
        MockOAuth2Server server = new MockOAuth2Server(OAuth2Config.Companion.fromJson(config));
        server.start(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        MockOAuth2Server server = start(Integer.parseInt(args[0]));
        System.out.println("OpenID provider: " + server.issuerUrl(ISSUER));
    }
}
