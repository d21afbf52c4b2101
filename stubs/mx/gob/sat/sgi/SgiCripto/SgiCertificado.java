/*
 * Stand-in: reemplazo pequeño de la clase de certificado de la biblioteca SgiCripto, que
 * ningun registro publica; lee el certificado X.509 con java.security y BouncyCastle. Solo
 * tiene lo que Firma usa.
 * No distingue al emisor de un certificado FIEL (tipo 1) del de uno de SELLO (tipo 2):
 * getType() siempre da 3, "juzgar por el uso de la llave", y deciden las reglas de
 * tipoDeCertificado en Firma.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class SgiCertificado {

  //nombres de los bits de keyUsage, en el orden de RFC 5280
  private static final String[] USOS = {"digitalSignature", "nonRepudiation", "keyEncipherment",
    "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

  private X509Certificate certificado;

  /**
   * Lee un certificado X.509 (archivo .cer en DER). El tipo que pasa Firma es 1.
   */
  public void inicia(int tipo, InputStream entrada) throws SgiCriptoException {
    try {
      certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(entrada);
    } catch (CertificateException e) {
      throw new SgiCriptoException("No fue posible leer el certificado: " + e.getMessage());
    }
  }

  /**
   * Un dato del titular: 1 es x500UniqueIdentifier (el RFC), 24 es organizationalUnitName.
   * Regresa null si el certificado no lo tiene.
   */
  public String getTitular(int dato) throws SgiCriptoException {
    String oid;
    if (dato == 1) {
      oid = "2.5.4.45";
    } else if (dato == 24) {
      oid = "2.5.4.11";
    } else {
      throw new SgiCriptoException("Dato del titular no soportado: " + dato);
    }
    RDN[] rdns = X500Name.getInstance(certificado.getSubjectX500Principal().getEncoded())
            .getRDNs(new ASN1ObjectIdentifier(oid));
    if (rdns.length == 0) {
      return null;
    }
    return ((ASN1String) rdns[0].getFirst().getValue()).getString();
  }

  /**
   * Numero del certificado: el numero de serie guarda sus digitos como bytes ASCII.
   */
  public String getNumSerie() {
    return new String(certificado.getSerialNumber().toByteArray(), StandardCharsets.US_ASCII);
  }

  /**
   * Fin de la vigencia, en UTC, con el formato yyMMddHHmmss.
   */
  public String getVigenciaFinal() {
    SimpleDateFormat formato = new SimpleDateFormat("yyMMddHHmmss");
    formato.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formato.format(certificado.getNotAfter());
  }

  public int getType() {
    return 3;
  }

  /**
   * Nombres de los bits de keyUsage encendidos, o null si el certificado no tiene esa extension.
   */
  public List<String> getKeyUsageExt() {
    boolean[] bits = certificado.getKeyUsage();
    if (bits == null) {
      return null;
    }
    List<String> usos = new ArrayList<String>();
    for (int i = 0; i < bits.length && i < USOS.length; i++) {
      if (bits[i]) {
        usos.add(USOS[i]);
      }
    }
    return usos;
  }

  /**
   * Valor de la extension Netscape certificate type; lanza SgiCriptoException si no existe.
   */
  public String getNetscapeTypeCert() throws SgiCriptoException {
    byte[] valor = certificado.getExtensionValue("2.16.840.1.113730.1.1");
    if (valor == null) {
      throw new SgiCriptoException("El certificado no tiene la extension Netscape certificate type");
    }
    try {
      return new NetscapeCertType(DERBitString.getInstance(JcaX509ExtensionUtils.parseExtensionValue(valor)))
              .toString();
    } catch (IOException e) {
      throw new SgiCriptoException("Extension Netscape certificate type invalida: " + e.getMessage());
    }
  }

  PublicKey getLlavePublica() {
    return certificado.getPublicKey();
  }
}
