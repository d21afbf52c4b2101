/*
 * Stand-in: reemplazo pequeño de la excepcion de la biblioteca de criptografia SgiCripto,
 * que ningun registro publica. Solo tiene lo que Firma usa.
 */
package mx.gob.sat.sgi.SgiCripto;

public class SgiCriptoException extends Exception {

  private static final long serialVersionUID = 1L;

  public SgiCriptoException(String mensaje) {
    super(mensaje);
  }

  public String getMensaje() {
    return getMessage();
  }
}
