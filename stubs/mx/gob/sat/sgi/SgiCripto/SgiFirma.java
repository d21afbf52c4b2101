/*
 * Stand-in: reemplazo pequeño de la clase de firma de la biblioteca SgiCripto, que ningun
 * registro publica; firma con java.security. Solo tiene lo que Firma usa.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class SgiFirma {

  /**
   * Firma los primeros longitud bytes de datos con la llave; algoritmo 4 es MD5withRSA y 9 es SHA1withRSA.
   * Regresa la firma sin codificar.
   */
  public byte[] genFirma(SgiLlavePrivada llave, int algoritmo, byte[] datos, int longitud)
          throws SgiCriptoException {
    String nombre;
    if (algoritmo == 4) {
      nombre = "MD5withRSA";
    } else if (algoritmo == 9) {
      nombre = "SHA1withRSA";
    } else {
      throw new SgiCriptoException("Algoritmo de firma no soportado: " + algoritmo);
    }
    try {
      Signature firma = Signature.getInstance(nombre);
      firma.initSign(llave.getLlave());
      firma.update(datos, 0, longitud);
      return firma.sign();
    } catch (GeneralSecurityException e) {
      throw new SgiCriptoException("No fue posible generar la firma: " + e.getMessage());
    }
  }
}
