/*
 * Stand-in: reemplazo pequeño de la clase de llave privada de la biblioteca SgiCripto, que
 * ningun registro publica; lee la llave con BouncyCastle. Solo tiene lo que Firma usa.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class SgiLlavePrivada {

  private PrivateKey llave;

  /**
   * Lee una llave privada PKCS#8 cifrada (archivo .key en DER) y la descifra con la contraseña.
   */
  public void inicia(InputStream entrada, byte[] contrasena) throws SgiCriptoException {
    try {
      PKCS8EncryptedPrivateKeyInfo cifrada = new PKCS8EncryptedPrivateKeyInfo(entrada.readAllBytes());
      llave = new JcaPEMKeyConverter().getPrivateKey(cifrada.decryptPrivateKeyInfo(
              new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                      .build(new String(contrasena).toCharArray())));
    } catch (Exception e) {
      throw new SgiCriptoException("No fue posible leer la llave privada: " + e.getMessage());
    }
  }

  /**
   * Indica si la llave es la parte privada de la llave publica del certificado.
   */
  public boolean correspondenciaConCertificado(SgiCertificado certificado) {
    if (!(llave instanceof RSAPrivateCrtKey) || !(certificado.getLlavePublica() instanceof RSAPublicKey)) {
      return false;
    }
    RSAPrivateCrtKey privada = (RSAPrivateCrtKey) llave;
    RSAPublicKey publica = (RSAPublicKey) certificado.getLlavePublica();
    return privada.getModulus().equals(publica.getModulus())
            && privada.getPublicExponent().equals(publica.getPublicExponent());
  }

  PrivateKey getLlave() {
    return llave;
  }
}
