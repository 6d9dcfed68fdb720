/*
 * Static checks used before an update or account-bound action is accepted. They cover strict
 * three-part version comparison, positive account id validation, and full verification of a signed
 * update manifest. The manifest path validates the caller's policy inputs first, then the field
 * formats, then the download URL, and finally an RSA signature over a newline-joined canonical
 * string. Only after all of these pass does it build an UpdateInfo.
 */
package app.bridge;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.update.ControlCharFilter;
import app.update.UpdateInfo;

public abstract class UpdateVerifier {

    /**
     * Compare version strings strictly (MAJOR.MINOR.PATCH only, no separators/prereleases).
     */
    public static boolean isNewerVersion(String remote, String local) {
        // A null local returns false, but a null remote throws because remote is matched first.
        // Each part is 0 or up to five digits with no leading zero, so parseInt cannot overflow.
        // For example, 1.10.0 against 1.9.3 decides at the second part (10 > 9) and returns true.
        // Equal versions fall through to false.
        if (local == null || !remote.matches("(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})")
            || !local.matches("(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})")) return false;
        String[] r = remote.split("\\."), l = local.split("\\.");
        for (int i = 0; i < 3; i++) {
            int cmp = Integer.compare(Integer.parseInt(r[i]), Integer.parseInt(l[i]));
            if (cmp != 0) return cmp > 0;
        }
        return false;
    }

    // Accepts only a positive decimal id that fits in a long.
    public static void requireAccountId(String id) {
        // Nineteen digits can exceed Long.MAX_VALUE, for example 9999999999999999999. parseLong
        // then throws, and that failure maps to the same SecurityException.
        if (!id.matches("[1-9][0-9]{0,18}")) throw new SecurityException("output_account_required");
        try {
            if (Long.parseLong(id) < 1L) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw new SecurityException("output_account_required");
        }
    }

    // Checks the manifest fields, the download URL against the path template and the RSA signature.
    public static UpdateInfo verifyUpdateManifest(JSONObject m, String pk, String app, String tmpl)
        throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
        InvalidKeySpecException, JSONException {
        // The template must carry a {version} placeholder and contain no traversal,
        // percent-encoding or backslashes.
        if (!app.matches("[a-z][a-z0-9_-]{1,63}") || !tmpl.startsWith("/BuildYourBusiness/downloads/") || tmpl.indexOf("{version}") < 0 || tmpl.contains("..") || tmpl.contains("%") || tmpl.contains("\\")) throw new SecurityException("update_policy_invalid");
        String v=m.getString("version"),u=m.getString("url"),h=m.getString("sha256");
        long b=m.getLong("bytes"),code=m.getLong("version_code");
        // version_code is capped at Integer.MAX_VALUE, so the int cast on return is lossless.
        if(!v.matches("(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})") || code<1 || code>2147483647L || b<1024 || b>2147483648L || !h.matches("[a-f0-9]{64}") || m.getInt("payload_version")!=1
        || !m.getString("signature_algorithm").equals("RS256") || !m.getString("app").equals(app)
        || !m.getString("platform").equals("android"))throw new SecurityException("invalid_update_manifest");
        // getLong accepts forms such as 2048.0. This check rejects them by requiring the raw
        // value's text to be a plain positive integer.
        if(!m.get("bytes").toString().matches("[1-9][0-9]*")
           || !m.get("version_code").toString().matches("[1-9][0-9]*")) throw new SecurityException("invalid_update_integer");
        // With a template ending /downloads/{version}/app.apk and version 1.2.3, the URL's raw
        // path must equal /downloads/1.2.3/app.apk exactly.
        URI p=new URI(u);String path=tmpl.replace("{version}",v);
        if(!"https".equals(p.getScheme())||(!"novasoft.example".equals(p.getHost())&&!"www.novasoft.example".equals(p.getHost()))||(p.getPort()!=-1&&p.getPort()!=443)||p.getUserInfo()!=null||p.getQuery()!=null||p.getFragment()!=null||u.contains("%")||u.contains("\\")||!path.equals(p.getRawPath())||u.chars().anyMatch(new ControlCharFilter())) throw new SecurityException("update_url_denied");
        // The signer must join these exact fields in this order with single newlines and no
        // trailing newline. The numbers are written in plain decimal.
        String signed=String.join("\n","NOVA_UPDATE_V1",app,"android",v,Long.toString(code),u,h,Long.toString(b));
        // Whitespace is stripped so that a key body wrapped across lines still decodes as X.509
        // key bytes.
        PublicKey key=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pk.replaceAll("\\s",""))));
        if(((RSAPublicKey)key).getModulus().bitLength()<2048)throw new SecurityException("update_key_invalid");
        Signature s=Signature.getInstance("SHA256withRSA");s.initVerify(key);s.update(signed.getBytes(StandardCharsets.UTF_8));
        if(!s.verify(Base64.getDecoder().decode(m.getString("signature"))))throw new SecurityException("update_signature_invalid");
        // Reached only after every field, URL and signature check has passed.
        return new UpdateInfo(v, (int) code, u, h, b);
    }

}
