/*
 * Drives the Firma applet through VisorApplet.cargar, which puts it in a Frame and writes each
 * page the applet asks to open into the paginas buffer, so tests check navigation by reading that
 * text. All interaction runs on the Swing event thread. escribirRfc sets the RFC and fires the
 * field's focus-lost listeners. pulsar clicks a button and, while the click is blocked, keeps
 * answering the modal dialogs it opens. llenar chains these steps in form order. verifica checks a
 * signature against the public key of fiel.cer. cerrar disposes every window after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pruebas de Firma, cargada por VisorApplet como en un navegador.
 *
 * Datos de prueba en src/test/resources (contraseña 12345678a), hechos con openssl 3.0:
 *   openssl genrsa -out fiel.pem 2048; openssl genrsa -out otra.pem 2048
 *   openssl pkcs8 -topk8 -v2 des3 -in fiel.pem -outform DER -out fiel.key -passout pass:12345678a
 *   openssl pkcs8 -topk8 -v2 des3 -in otra.pem -outform DER -out otra.key -passout pass:12345678a
 *   openssl req -new -key fiel.pem -subj "/CN=CONTRIBUYENTE DE PRUEBA/x500UniqueIdentifier=GODE561231GR8" -out fiel.csr
 *   openssl req -new -key fiel.pem -subj "/CN=CONTRIBUYENTE DE PRUEBA/OU=SUCURSAL 1/x500UniqueIdentifier=GODE561231GR8" -out sello.csr
 *   touch index.txt; echo 3030303031303030303030353030303030303031 > serial
 *   openssl ca -batch -config ca.cnf -selfsign -keyfile fiel.pem -in fiel.csr -preserveDN -extensions fiel
 *     -startdate 20260101000000Z -enddate 20301231120000Z -notext -out fiel.crt   (lo mismo para sello)
 *   openssl x509 -in fiel.crt -outform DER -out fiel.cer   (lo mismo para sello)
 * con ca.cnf:
 *   [ca] default_ca = d | [d] database = index.txt, new_certs_dir = ., serial = serial, default_md = sha256, policy = p
 *   [p] | [fiel] keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment, keyAgreement
 *   nsCertType = client, email | [sello] keyUsage = critical, digitalSignature, nonRepudiation
 */
class FirmaTest {

  static final String SAT = "https://portalsat.plataforma.sat.gob.mx/";
  static final String CADENA = "|GODE561231GR8|00001000000500000001|";
  static final String CORRECTO = "Datos correctos, puede Continuar.";

  /**
   * Receives one line per URL, because the host prints each one with println. Tests expect it to
   * be empty when nothing navigates, and reset it between two loads in the same test.
   */
  final ByteArrayOutputStream paginas = new ByteArrayOutputStream();
  Firma firma;

  void abrir(String... args) throws Exception {
    // Autoflush is on, so each println reaches the byte buffer at once.
    firma = VisorApplet.cargar(args, new PrintStream(paginas, true));
  }

  @AfterEach
  void cerrar() throws Exception {
    // Running this on the event thread with invokeAndWait finishes disposal before the next test
    // starts. It also closes any dialog left open by a pulsar call that timed out.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  static String recurso(String nombre) throws Exception {
    // Converts a classpath resource into a file system path, because the file chooser and the path
    // fields need a real file. getResource returns null for a missing resource, so a bad name
    // fails here with an exception.
    return new File(FirmaTest.class.getResource("/" + nombre).toURI()).getPath();
  }

  /**
   * Searches depth first and returns the first match in component order, never padre itself. For
   * example, a JDialog's chooser is found inside its root and content panes.
   */
  static <T> T buscar(Container padre, Class<T> clase) {
    for (Component c : padre.getComponents()) {
      if (clase.isInstance(c)) {
        return clase.cast(c);
      }
      T hallado = c instanceof Container ? buscar((Container) c, clase) : null;
      if (hallado != null) {
        return hallado;
      }
    }
    return null;
  }

  /**
   * Pulsa el boton en el hilo de eventos y atiende los dialogos que abre: en un JFileChooser elige el
   * archivo; de un JOptionPane lee el mensaje y lo cierra. Regresa los mensajes.
   */
  List<String> pulsar(JButton boton, String archivo) throws Exception {
    // The click is queued with invokeLater and not invokeAndWait. A click that opens a modal
    // dialog stays blocked until the dialog closes, and this thread must stay free to close it.
    // The future records when doClick has returned.
    CompletableFuture<Void> hecho = new CompletableFuture<Void>();
    SwingUtilities.invokeLater(() -> {
      boton.doClick();
      hecho.complete(null);
    });
    List<String> mensajes = new ArrayList<String>();
    // After 30 seconds the assertion fails and reports the messages collected so far, instead of
    // letting the test hang on a dialog nobody answers.
    long limite = System.currentTimeMillis() + 30000;
    while (!hecho.isDone()) {
      assertTrue(System.currentTimeMillis() < limite, "el clic no termino: " + mensajes);
      // Modal dialogs pump events in a nested loop, so this polling task still runs on the event
      // thread while doClick is blocked.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JFileChooser chooser = buscar(w, JFileChooser.class);
          JOptionPane panel = buscar(w, JOptionPane.class);
          // isShowing skips dialogs that are already disposed but still listed by
          // Window.getWindows. The one-argument overload passes null, and new File(null) throws,
          // so that overload only suits clicks that open no chooser.
          if (w instanceof JDialog && w.isShowing() && chooser != null) {
            chooser.setSelectedFile(new File(archivo));
            chooser.approveSelection();
          } else if (w instanceof JDialog && w.isShowing() && panel != null) {
            // String.valueOf turns an Object message into comparable text. Disposing the dialog
            // lets the blocked call return, and the click then goes on, possibly to the next
            // dialog in a later poll.
            mensajes.add(String.valueOf(panel.getMessage()));
            w.dispose();
          }
        }
      });
      Thread.sleep(50);
    }
    return mensajes;
  }

  List<String> pulsar(JButton boton) throws Exception {
    return pulsar(boton, null);
  }

  /** Escribe el RFC y deja el campo, como al pasar al siguiente. */
  void escribirRfc(String rfc) throws Exception {
    // setText fires no focus events, so each FocusListener's focusLost is called directly. That
    // runs whatever the applet does when the user tabs away, such as uppercasing the text and
    // updating rfcValido.
    SwingUtilities.invokeAndWait(() -> {
      firma.tfrfc.setText(rfc);
      for (FocusListener l : firma.tfrfc.getFocusListeners()) {
        l.focusLost(new FocusEvent(firma.tfrfc, FocusEvent.FOCUS_LOST));
      }
    });
  }

  void llenar(String rfc, String contrasena, String llave, String certificado) throws Exception {
    escribirRfc(rfc);
    // The password is written straight into its field, while the key and certificate go through
    // their buttons, so the chooser code fills tfruta and tfruta2.
    SwingUtilities.invokeAndWait(() -> firma.tfcontra.setText(contrasena));
    pulsar(firma.buscarLlave, recurso(llave));
    pulsar(firma.buscarCert, recurso(certificado));
  }

  /**
   * Decodes the Base64 signature and verifies it with the public key of fiel.cer over the bytes of
   * datos.
   */
  static boolean verifica(String algoritmo, String firmaBase64, String datos) throws Exception {
    Signature verificador = Signature.getInstance(algoritmo);
    verificador.initVerify(CertificateFactory.getInstance("X.509")
            .generateCertificate(new FileInputStream(recurso("fiel.cer"))).getPublicKey());
    verificador.update(datos.getBytes());
    return verificador.verify(Base64.getDecoder().decode(firmaBase64));
  }

  @Test
  void abreElFormulario() throws Exception {
    abrir(SAT, "Pagina=firma");
    assertTrue(firma.isShowing());
    assertNotNull(firma.icon, "logo");
    // The applet is expected to have exactly 13 direct children, and the send button's first
    // listener must be the applet itself.
    assertEquals(13, firma.getComponentCount());
    assertEquals(firma, firma.env.getActionListeners()[0]);
  }

  @Test
  void reglaDelRfc() throws Exception {
    abrir(SAT, "Pagina=firma");
    // The valid list mixes three- and four-letter prefixes and '&' characters. The invalid list
    // changes one thing at a time: a digit in the letter part, a letter in the digit part, a bad
    // last character, or a wrong length.
    String[] validos = {"GODE561231GR8", "GOD561231GR8", "GOD&561231GR8", "A&C561231&&1"};
    for (String rfc : validos) {
      escribirRfc(rfc);
      assertTrue(firma.rfcValido, rfc);
    }
    escribirRfc("gode561231gr8");
    // Leaving the field uppercases the text before the rule is checked.
    assertEquals("GODE561231GR8", firma.tfrfc.getText());
    assertTrue(firma.rfcValido);
    String[] invalidos = {"G0DE561231GR8", "GODE56A231GR8", "GODE561231GR-", "GODE561231GR", "GOD5612319R8X",
      "GODE561231GR89", "GODE5"};
    for (String rfc : invalidos) {
      escribirRfc(rfc);
      assertFalse(firma.rfcValido, rfc);
    }
  }

  @Test
  void buscarLlenaLasRutas() throws Exception {
    abrir(SAT, "Pagina=firma");
    pulsar(firma.buscarLlave, recurso("fiel.key"));
    assertEquals(recurso("fiel.key"), firma.tfruta.getText());
    // The key filter accepts an uppercase .KEY extension and accepts directories. It rejects
    // ".cer" and rejects "key", which has no dot, so lastIndexOf gives -1 and accept returns
    // false.
    assertTrue(firma.keyfilter.accept(new File("a.KEY")) && firma.keyfilter.accept(new File("/tmp")));
    assertFalse(firma.keyfilter.accept(new File("a.cer")) || firma.keyfilter.accept(new File("key")));
    pulsar(firma.buscarCert, recurso("fiel.cer"));
    assertEquals(recurso("fiel.cer"), firma.tfruta2.getText());
    // The shared chooser keeps the last filter used and offers no accept-all option.
    assertEquals(firma.cerfilter, firma.chooser.getFileFilter());
    assertFalse(firma.chooser.isAcceptAllFileFilterUsed());
  }

  @Test
  void confirmarFirmaLaCadena() throws Exception {
    abrir(SAT, "Pagina=firma");
    llenar("GODE561231GR8", "12345678a", "fiel.key", "fiel.cer");
    assertEquals(List.of(CORRECTO), pulsar(firma.env));
    // getSign holds the SHA1withRSA signature of CADENA in Base64.
    assertTrue(verifica("SHA1withRSA", firma.getSign(), CADENA));
    assertEquals("31/12/2030", firma.getFechaCertificado());
    assertFalse(firma.tfrfc.isEditable());
    // With Pagina=firma, a successful sign opens no page.
    assertEquals("", paginas.toString());
  }

  void rechaza(String mensaje) throws Exception {
    assertEquals(List.of(mensaje), pulsar(firma.env));
    // A rejected form leaves the signature at its initial "*".
    assertEquals("*", firma.getSign());
  }

  @Test
  void rechazaUnFormularioIncompleto() throws Exception {
    abrir(SAT, "Pagina=firma");
    // Each step fixes the previous problem, so the messages show the order of the checks: empty
    // form, missing RFC, invalid RFC, missing password, missing key file, missing certificate
    // file.
    rechaza("Favor de introducir los datos requeridos.");
    SwingUtilities.invokeAndWait(() -> firma.tfcontra.setText("12345678a"));
    rechaza("ERROR: Favor de proporcionar su RFC.");
    escribirRfc("GODE5");
    rechaza("ERROR: Favor de proporcionar un RFC válido.");
    SwingUtilities.invokeAndWait(() -> firma.tfcontra.setText(""));
    escribirRfc("GODE561231GR8");
    rechaza("ERROR: Favor de proporcionar su contraseña de clave privada.");
    SwingUtilities.invokeAndWait(() -> firma.tfcontra.setText("12345678a"));
    rechaza("ERROR: Favor de proporcionar el nombre de su archivo de llave privada.");
    pulsar(firma.buscarLlave, recurso("fiel.key"));
    rechaza("ERROR: Favor de proporcionar el nombre de su archivo de certificado.");
  }

  @Test
  void rechazaCertificadoOLlaveQueNoCorresponden(@TempDir Path carpeta) throws Exception {
    abrir(SAT, "Pagina=firma");
    // Each call changes one input from the correct set, and llenar picks both files again each
    // time. Per the class comment, sello.cer was issued with fewer key usages and without
    // nsCertType.
    llenar("GODE561231GR8", "otra", "fiel.key", "fiel.cer");
    rechaza("ERROR: La contraseña de su llave privada es incorrecta.");
    llenar("GODE561231GR8", "12345678a", "otra.key", "fiel.cer");
    rechaza("ERROR: El certificado y la llave no corresponden");
    llenar("XAXX010101000", "12345678a", "fiel.key", "fiel.cer");
    rechaza("ERROR: El RFC del certificado no corresponde al RFC proporcionado por usted.");
    llenar("GODE561231GR8", "12345678a", "fiel.key", "sello.cer");
    rechaza("ERROR: El certificado que está usando no es un certificado tipo FIEL.");
    // Any file that is not a DER certificate triggers the read error.
    Path basura = Files.write(carpeta.resolve("basura.cer"), "no es un certificado".getBytes());
    pulsar(firma.buscarCert, basura.toString());
    rechaza("ERROR: No fue posible leer el archivo que contiene el certificado.");
  }

  @Test
  void vaALaPaginaConLaCadenaFirmada() throws Exception {
    abrir(SAT, "Pagina=inicio.jsp", "operacion=7");
    llenar("GODE561231GR8", "12345678a", "fiel.key", "fiel.cer");
    assertEquals(List.of(CORRECTO), pulsar(firma.env));
    String url = paginas.toString().trim();
    // The signature lies between "&firma=" and the trailing "&operacion=7".
    String inicio = SAT + "inicio.jsp?cadenaO=" + CADENA + "&firma=";
    assertTrue(url.startsWith(inicio) && url.endsWith("&operacion=7"), url);
    String firmaMD5 = url.substring(inicio.length(), url.length() - "&operacion=7".length());
    // '|' is turned back into '+' before Base64 decoding, so the page form carries '+' written as
    // '|'; this signature uses MD5withRSA.
    assertTrue(verifica("MD5withRSA", firmaMD5.replace('|', '+'), CADENA));

    // Closing the windows and emptying the buffer keeps the second load's URL as the only line.
    cerrar();
    paginas.reset();
    abrir(SAT, "Pagina=inicio.jsp");
    llenar("GODE561231GR8", "12345678a", "fiel.key", "fiel.cer");
    pulsar(firma.env);
    url = paginas.toString().trim();
    // Without operacion, the page goes through Redirect.asp with pagina= at the end, and the
    // password must never appear in the URL.
    assertTrue(url.startsWith(SAT + "Redirect.asp?cadenaO=" + CADENA + "&firma=")
            && url.endsWith("&pagina=inicio.jsp") && !url.contains("12345678a"), url);
  }

  @Test
  void sitioAjenoMuestraElAvisoYNoFirma() throws Exception {
    // A code base other than the expected site is refused. Both buttons show one warning that
    // names the site, and each click opens one page.
    abrir("http://localhost/", "Pagina=firma");
    escribirRfc("GODE561231GR8");
    SwingUtilities.invokeAndWait(() -> firma.tfcontra.setText("12345678a"));
    for (JButton boton : new JButton[] {firma.buscarLlave, firma.env}) {
      List<String> mensajes = pulsar(boton);
      assertEquals(1, mensajes.size());
      assertTrue(mensajes.get(0).contains("sitio no autorizado") && mensajes.get(0).contains("<http://localhost/>"));
    }
    // \R splits on any line break, so the platform's line separator does not matter.
    String[] urls = paginas.toString().trim().split("\\R");
    assertEquals(2, urls.length);
    for (String url : urls) {
      assertTrue(url.startsWith(SAT + "psp/psatpp/CUSTOMER/CRM_S/c/RC_SELF_SERVICE.RC_CASE_SW_SS_RPT.GBL?"), url);
    }
    assertEquals("", firma.tfruta.getText());
    assertEquals("*", firma.getSign());
  }

  @Test
  void elScriptDeLaPaginaLeeLosResultados() throws Exception {
    abrir(SAT, "Pagina=firma");
    for (String metodo : new String[] {"getSerialNumber", "getSign", "getStringToSign", "getFechaCertificado"}) {
      // Before anything is signed, each getter returns "*", shown by llamar as "name = result".
      assertEquals(metodo + " = *", VisorApplet.llamar(firma, metodo));
    }
    llenar("GODE561231GR8", "12345678a", "fiel.key", "fiel.cer");
    pulsar(firma.env);
    assertEquals("getRFC = GODE561231GR8", VisorApplet.llamar(firma, "getRFC"));
    assertEquals("getSerialNumber = 00001000000500000001", VisorApplet.llamar(firma, "getSerialNumber"));
    assertEquals("getStringToSign = " + CADENA, VisorApplet.llamar(firma, "getStringToSign"));
    assertEquals("getFechaCertificado = 31/12/2030", VisorApplet.llamar(firma, "getFechaCertificado"));
    assertEquals("getSign = " + firma.getSign(), VisorApplet.llamar(firma, "getSign"));
    VisorApplet.llamar(firma, "limpiar");
    // limpiar must empty the password and both path fields.
    assertEquals("", new String(firma.tfcontra.getPassword()) + firma.tfruta.getText() + firma.tfruta2.getText());
  }

  @Test
  void cerrarLaVentanaDetieneYDestruye() throws Exception {
    abrir(SAT, "Pagina=firma");
    Window ventana = SwingUtilities.getWindowAncestor(firma);
    // WINDOW_CLOSING runs the host's listener: stop, destroy, then dispose. Afterwards the applet
    // is hidden, has no children left, and the frame is no longer displayable.
    SwingUtilities.invokeAndWait(() -> ventana.dispatchEvent(new WindowEvent(ventana, WindowEvent.WINDOW_CLOSING)));
    assertFalse(firma.isVisible());
    assertEquals(0, firma.getComponentCount());
    assertFalse(ventana.isDisplayable());
  }
}
