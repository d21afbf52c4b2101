/*
 * Stand-in: el anfitrion de la applet, en lugar del plug-in de Java de un navegador. Crea Firma,
 * le da su code base y los parametros de la etiqueta applet, llama init() y start(), deja que
 * "el script de la pagina" llame sus metodos publicos y, en vez de ir a las paginas que pide,
 * escribe su URL. No descarga ni muestra ninguna pagina.
 *
 * Uso: VisorApplet <code base> [NOMBRE=valor ...]; cada linea de la entrada estandar nombra un
 * metodo publico de la applet sin argumentos (getRFC, getSign, limpiar, ...).
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class VisorApplet {

  public static void main(String[] args) throws Exception {
    Firma firma = cargar(args, System.out);
    //al cerrarse la ventana termina el programa
    SwingUtilities.getWindowAncestor(firma).addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        System.exit(0);
      }
    });
    BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
    String linea;
    while ((linea = entrada.readLine()) != null) {
      if (linea.trim().length() > 0) {
        System.out.println(llamar(firma, linea.trim()));
      }
    }
  }

  /**
   * Crea la applet con su code base (args[0]) y sus parametros (NOMBRE=valor), la pone en una ventana,
   * llama init() y start() y la muestra; las paginas que pide se escriben en salida.
   */
  static Firma cargar(String[] args, PrintStream salida) throws Exception {
    URL codeBase = new URL(args[0]);
    Map<String, String> parametros = new HashMap<String, String>();
    for (int i = 1; i < args.length; i++) {
      int igual = args[i].indexOf('=');
      parametros.put(args[i].substring(0, igual), args[i].substring(igual + 1));
    }
    Firma[] firma = new Firma[1];
    SwingUtilities.invokeAndWait(() -> {
      firma[0] = new Firma();
      firma[0].setStub(new Anfitrion(codeBase, parametros, salida));
      Frame ventana = new Frame("Firma");
      ventana.add(firma[0]);
      ventana.setSize(640, 300);
      ventana.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          firma[0].stop();
          firma[0].destroy();
          ventana.dispose();
        }
      });
      firma[0].init();
      firma[0].start();
      ventana.setVisible(true);
    });
    return firma[0];
  }

  /**
   * Llama en el hilo de eventos el metodo publico sin argumentos que nombra el script; regresa "nombre = resultado".
   */
  static String llamar(Firma firma, String metodo) throws Exception {
    Object[] resultado = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        resultado[0] = Firma.class.getMethod(metodo).invoke(firma);
      } catch (ReflectiveOperationException e) {
        resultado[0] = e;
      }
    });
    return metodo + " = " + resultado[0];
  }

  /**
   * El AppletStub y el AppletContext de la pagina que contiene la applet.
   */
  static class Anfitrion implements AppletStub, AppletContext {

    private final URL codeBase;
    private final Map<String, String> parametros;
    private final PrintStream salida;

    Anfitrion(URL codeBase, Map<String, String> parametros, PrintStream salida) {
      this.codeBase = codeBase;
      this.parametros = parametros;
      this.salida = salida;
    }

    public boolean isActive() {
      return true;
    }

    public URL getDocumentBase() {
      return codeBase;
    }

    public URL getCodeBase() {
      return codeBase;
    }

    public String getParameter(String nombre) {
      return parametros.get(nombre);
    }

    public AppletContext getAppletContext() {
      return this;
    }

    public void appletResize(int ancho, int alto) {
    }

    public void showDocument(URL url) {
      salida.println(url);
    }

    public void showDocument(URL url, String destino) {
      showDocument(url);
    }

    public AudioClip getAudioClip(URL url) {
      return null;
    }

    public Image getImage(URL url) {
      return null;
    }

    public Applet getApplet(String nombre) {
      return null;
    }

    public Enumeration<Applet> getApplets() {
      return Collections.emptyEnumeration();
    }

    public void showStatus(String estado) {
    }

    public void setStream(String clave, InputStream stream) {
    }

    public InputStream getStream(String clave) {
      return null;
    }

    public Iterator<String> getStreamKeys() {
      return Collections.emptyIterator();
    }
  }
}
