import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import mx.gob.sat.sgi.SgiCripto.SgiCertificado;
import mx.gob.sat.sgi.SgiCripto.SgiCriptoException;
import mx.gob.sat.sgi.SgiCripto.SgiFirma;
import mx.gob.sat.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Esta clase consiste en una applet que obtiene un RFC, una Contraseña una Ruta de 
 * llave privada y una ruta de un certificado. El uso de esta Applet es para firmar el 
 * String que especifica el RFC y el numero de certificado Asignado a un Usuario.
 */
public class Firma extends Applet implements ActionListener, KeyListener, FocusListener {

  private static final long serialVersionUID = 8984346967222343634L;


  /**
	 * Tipo de certificado FIEL
	 */
	private static final String FIEL = "FIEL";
	
  private static final String versionHarvest = "drversion = @(#) DISN12171SS4 : 4 : Firma.java";
  //variable para aputarle al documento HTML en donde se aplicara el Applet
  AppletContext appletContext;
  //variable para establecer la posicion de los componentes de la applet
  GridBagLayout alin = new GridBagLayout();
  //variables de tipo JLabel para mostrar los RFC, contraseña, titulo de la ventana, etc
  JLabel rf = new JLabel("RFC");
  JLabel contra = new JLabel("Contraseña de clave privada");
  JLabel rut = new JLabel("Clave Privada (*.key)");
  JLabel rut2 = new JLabel("Certificado (*.cer)");
  JLabel titulo = new JLabel("FIRMA ELECTRÓNICA AVANZADA");
  ImageIcon icon = createImageIcon("images/logoFEA.gif", "");
  JLabel logo = new JLabel("", icon, JLabel.CENTER);
  //campos de texto para ingresar el RFC, la contraseña, rutas, etc
  JPasswordField tfcontra = new JPasswordField(255);
  TextField tfruta = new TextField(25);
  TextField tfruta2 = new TextField(25);
  TextField tfrfc = new TextField(13);
  //variables de tipo JButton para las acciones de buscar archivos y confirmar los datos
  JButton buscarLlave = new JButton("Buscar");
  JButton buscarCert = new JButton("Buscar");
  JButton env = new JButton("Confirmar");
  //declaracion de las variable para instanciar la clase JFileChooser
  JFileChooser chooser;
  //Declaracion de las variables de tipo FiltrarArchivos1 para las extensiones de los archivos que se pueden seleccionar.
  FiltrarArchivos1 keyfilter = new FiltrarArchivos1("key", "Clave Privada");
  FiltrarArchivos1 cerfilter = new FiltrarArchivos1("cer", "Certificado");
  //Declaracion de variables de tipo boolean que servirán para mandar un mensaje de error si no se encuentran los archivos
  //que se piden
  boolean llave = false, certi = false, rfcValido = false;
  //Declaracion de variables de tipo String para almacenar las rutas de los archivos tipo CER y KEY del SAT.
  String strCertificado = new String(), strllaveprivada = new String();
  //Declaracion de cada variables de tipo String.
  String cadenaO, rfcCert, pagina, operacion;
  String serialNumber = null, strPathChooser = "";
  //Declaracion de las varables que necesita la applet para obtener del certificado los datos necesarios para firmar.
  SgiCertificado certificado = new SgiCertificado();
  SgiLlavePrivada llavePrivada = new SgiLlavePrivada();
  SgiFirma firma = new SgiFirma();
  SgiFirma sgiFirma = new SgiFirma();

  String FECHA_ACTUAL = "";

  /**
   * Funcion que coloca en tamaño y en especifica en que lugar de la applet se mostraran los componentes
   * generados, usando GridBagConstraints.
   */
  public void init() {

    setLayout(alin);
    setBackground(Color.white);
    add(logo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(titulo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(rf, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(contra, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(rut, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(rut2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(tfrfc, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 0, 8, 0), 25, 0));
    add(tfcontra, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 0, 8, 0), 90, 0));
    add(tfruta, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 0, 8, 0), 90, 0));
    add(tfruta2, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 9, 0), 90, 0));
    add(buscarLlave, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
    add(buscarCert, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(env, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 9, 0), 0, 0));
    appletContext = getAppletContext(); // toma el contexto del HTML.
    keyfilter.addExtension("key");
    keyfilter.setDescription("ARCHIVO DE CLAVE PRIVADA");
    cerfilter.addExtension("cer");
    cerfilter.setDescription("ARCHIVO DE CERTIFICADO");
    //captura parametros de la etiqueta applet
    pagina = getParameter("Pagina");
    operacion = getParameter("operacion");
    //se deja pasiva la ruta de la llave privada y certificado
    tfruta.setEditable(false);
    tfruta2.setEditable(false);

    //Fuentes de los componentes
    tfruta.setFont(new Font("Arial", Font.BOLD, 10));
    tfruta2.setFont(new Font("Arial", Font.BOLD, 10));
    tfrfc.setFont(new Font("Arial", Font.BOLD, 10));
    titulo.setFont(new Font("Arial", Font.BOLD, 14));
    titulo.setForeground(Color.blue);
    rf.setFont(new Font("Arial", Font.BOLD, 11));
    contra.setFont(new Font("Arial", Font.BOLD, 11));
    rut.setFont(new Font("Arial", Font.BOLD, 11));
    rut2.setFont(new Font("Arial", Font.BOLD, 11));
    FECHA_ACTUAL = getParameter("FECHA_ACTUAL");
  } // init()

  /**
   * Funcion para activar los listeners de los componentes mostrados en la applet
   */
  public void start() {

    env.addActionListener(this);
    buscarLlave.addActionListener(this);
    buscarCert.addActionListener(this);
    tfruta.addKeyListener(this);
    tfcontra.addKeyListener(this);
    tfruta2.addKeyListener(this);
    tfrfc.requestFocus();
    tfrfc.addFocusListener(this);
    tfcontra.addFocusListener(this);
    buscarLlave.addFocusListener(this);
    buscarCert.addFocusListener(this);
    env.addFocusListener(this);
    tfrfc.setText("");
  }

  /**
   * Atiende los clics de los botones: valida los datos y genera la firma al confirmar,
   * o abre el selector de archivos para la llave privada o el certificado.
   */
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();
    boolean correspondencia;
    //codeBase obtiene la URL de donde se esta obteniendo el Applet
    URL psCadena = getCodeBase();

    if (verificarDominio(String.valueOf(psCadena))) {//si es correcto se procede con la ejecucion de la applet.
      if (source == env) { //se verifica si se dio clic al boton confirmar
        sign = null;
        //Acceso a la digitacion del RFC, Contraseña y rutas de archivos especificadas por el usuario. como tambien
        //se firma la cadena con el rfc y numero de serie del usuario.
        if (tfrfc.getText().length() < 1 && tfcontra.getText().length() < 1 && !llave && !certi) {
          JOptionPane.showMessageDialog(null, "Favor de introducir los datos requeridos.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          tfrfc.requestFocus();
          return;
        }
        if (tfrfc.getText().length() < 1) {
          JOptionPane.showMessageDialog(null, "ERROR: Favor de proporcionar su RFC.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          tfrfc.requestFocus();
          return;
        } else if (!rfcValido) {
          JOptionPane.showMessageDialog(null, "ERROR: Favor de proporcionar un RFC válido.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          tfrfc.requestFocus();
          return;
        }
        if (tfcontra.getText().length() < 1) {
          JOptionPane.showMessageDialog(null, "ERROR: Favor de proporcionar su contraseña de clave privada.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (tfruta.getText().trim().length() < 1 || llave == false) {
          JOptionPane.showMessageDialog(null, "ERROR: Favor de proporcionar el nombre de su archivo de llave privada.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (tfruta2.getText().trim().length() < 1 || certi == false) {
          JOptionPane.showMessageDialog(null, "ERROR: Favor de proporcionar el nombre de su archivo de certificado.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }

        //Metodo SgiCertificado.inicia. Primer parametro, tipo de certificado; segundo parametro, InputStream del archivo certificado.
        //Metodo String getTitular(int). El parametro de entrada indica el dato requerido; retorno, el dato solicitado en forma de String.
        String tipoCertificado;

        try (FileInputStream archivoCert = new FileInputStream(strCertificado)) {
          certificado.inicia(1, archivoCert);
          rfcCert = certificado.getTitular(1);
          //Metodo String getNumSerie(). No tiene parametros de entrada; retorno, el numero de serie del certificado en forma de String.
          serialNumber = certificado.getNumSerie().trim();
          lsFechaCertificado = certificado.getVigenciaFinal();
          tipoCertificado = tipoDeCertificado(certificado);
          //Tipo de certificado debe ser FIEL
          if (tipoCertificado != FIEL) {
            JOptionPane.showMessageDialog(null,
                    "ERROR: El certificado que está usando no es un certificado tipo FIEL.",
                    "Aviso", JOptionPane.ERROR_MESSAGE);
            return;
          }

        } catch (SgiCriptoException sce) {
          //Ocurre si el certificado no es válido.
          JOptionPane.showMessageDialog(null, "ERROR: No fue posible leer el archivo que contiene el certificado.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        } catch (IOException ioe) {
          //Ocurre si no se encuentra el archivo.
          JOptionPane.showMessageDialog(null, "ERROR: No fue posible leer el archivo que contiene el certificado.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }

        //Se comparan los RFC's
        rfcCert = rfcCert.substring(0, tfrfc.getText().trim().length());
        if (!tfrfc.getText().trim().equals(rfcCert)) {
          JOptionPane.showMessageDialog(null, "ERROR: El RFC del certificado no corresponde al RFC proporcionado por usted.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }

        Security.addProvider(new BouncyCastleProvider());
        correspondencia = false;

        //Asignacion de datos y verificacion de correspondencia.
        try (FileInputStream archivoLlave = new FileInputStream(strllaveprivada)) {
          //Metodo SgiLlavePrivada.inicia. El segundo parametro es la contraseña como arreglo de bytes
          llavePrivada.inicia(archivoLlave, tfcontra.getText().getBytes());
          correspondencia = llavePrivada.correspondenciaConCertificado(certificado);
        } catch (IOException ioe) {
          JOptionPane.showMessageDialog(null, "ERROR: No fue posible leer el archivo que contiene la llave.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        } catch (SgiCriptoException sce) {
          JOptionPane.showMessageDialog(null, "ERROR: La contraseña de su llave privada es incorrecta.",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }

        if (!correspondencia) {
          JOptionPane.showMessageDialog(null, "ERROR: El certificado y la llave no corresponden",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }
        //Si todas las validaciones estan bien

        //Formación de la cadena a firmar: |RFC|numero de serie|
        stringToSign = "|" + tfrfc.getText() + "|" + serialNumber + "|";
        try {
          //Metodo firma de la clase SgiFirma
          byte[] firmaSHA1 = firma.genFirma(llavePrivada, 9, stringToSign.getBytes(), stringToSign.getBytes().length);
          sign = new String(Base64.encode(firmaSHA1));

          JOptionPane.showMessageDialog(JOptionPane.getRootFrame().getParent(),
                  "Datos correctos, puede Continuar.", "Correcto", JOptionPane.WARNING_MESSAGE);
          tfrfc.setEditable(false);
        } catch (SgiCriptoException sce) {
          JOptionPane.showMessageDialog(null, "ERROR: " + sce.getMensaje(), "Aviso",
                  JOptionPane.ERROR_MESSAGE);
          return;
        }

        //Valida la fecha del certificado
        lsFechaCertificado = formatUtcToLocalDate(lsFechaCertificado);
        if (lsFechaCertificado == null) {
          JOptionPane.showMessageDialog(null, "ERROR: El certificado contiene una fecha inválida",
                  "Aviso", JOptionPane.ERROR_MESSAGE);
          return;
        }

        //Si se indico una pagina distinta de "firma", se redirige a ella con la cadena firmada
        if (!"firma".equalsIgnoreCase(pagina) && pagina != null) {
          try {
            cadenaO = "|" + tfrfc.getText().trim().replace('&', '*') + "|" + certificado.getNumSerie().trim() + "|";
            byte[] firmaMD5 = sgiFirma.genFirma(llavePrivada, 4, cadenaO.trim().getBytes(),
                    cadenaO.trim().getBytes().length);
            URL url;
            if (operacion != null) {
              url = new URL(psCadena + pagina + "?cadenaO=" + cadenaO
                      + "&firma=" + new String(Base64.encode(firmaMD5)).replace('+', '|')
                      + "&operacion=" + operacion);
            } else {
              url = new URL(psCadena + "Redirect.asp?cadenaO=" + cadenaO
                      + "&firma=" + new String(Base64.encode(firmaMD5)).replace('+', '|')
                      + "&pagina=" + pagina);
            }
            getAppletContext().showDocument(url);
          } catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(null, "ERROR: La página a la que desea accesar no existe.",
                    "Aviso", JOptionPane.ERROR_MESSAGE);
            return;
          } catch (SgiCriptoException sce) {
            JOptionPane.showMessageDialog(null, "ERROR: " + sce.getMensaje(), "Aviso",
                    JOptionPane.ERROR_MESSAGE);
            return;
          }
        }

        return;
      }
    } else {
      JOptionPane.showMessageDialog(null,
              "Estimado Contribuyente,\n\n" +
              "Se ha detectado que se está intentando hacer uso de la pantalla de autentificación con FIEL desde un sitio no autorizado.\n" +
              "Favor de reportarlo en la página de quejas que se le presentara a continuación.\n\n" +
              "Error al acceder a la pantalla de autentificación con FIEL del SAT desde el sitio:<" + psCadena + ">\n",
              "Aviso", JOptionPane.ERROR_MESSAGE);
      try {
        URL urlQ = new URL("https://portalsat.plataforma.sat.gob.mx/psp/psatpp/CUSTOMER/CRM_S/c/RC_SELF_SERVICE.RC_CASE_SW_SS_RPT.GBL?DISP_TMPL_ID=RC_SUPPORT&CASE_TYPE=QU&FolderPath=PORTAL_ROOT_OBJECT.SAT_CONTRIBUTOR_ATTENDANCE.SAT_CA_COMPLAINTS.SAT_CR_RC_CASE_SW_SS_RPT_QU_D2&IsFolder=false&IgnoreParamTempl=FolderPath%2cIsFolder");
        getAppletContext().showDocument(urlQ);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      return;
    }
    //se le da clic al boton buscar de la ruta de l archivo de la llave privada.
    if (source == buscarLlave) {
      try {
        chooser = new JFileChooser(strPathChooser);
        llave = explorador(source);
        strPathChooser = chooser.getCurrentDirectory().getPath();
      } // try
      catch (Exception e) {
      }
    } //if
    else {//se le da clic al boton buscar de la ruta del archivo del certificado
      if (source == buscarCert) {
        try {
          chooser = new JFileChooser(strPathChooser);
          certi = explorador(source);
          strPathChooser = chooser.getCurrentDirectory().getPath();
        } //try
        catch (Exception e) {
        }
      } //else if
    } //else
  } // actionPerformed

  /**
   * Metodo utilizado para realizar un cambio de formato de la vigencia del certificado.
   */
  private String formatUtcToLocalDate(String fechaUTC) {
    //sdfUTC contendrá el formato UTC
    //sdfLocal contendrá el formato local
    //localDate contendra el valor de la fechaUtc en formato local
    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss"), sdfLocal = new SimpleDateFormat("dd/MM/yyyy");
    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date localDate = new Date();
    try {
      localDate = sdfUTC.parse(fechaUTC);
    } catch (ParseException e) {
      return null;
    }
    sdfLocal.setTimeZone(TimeZone.getTimeZone("CST"));
    return sdfLocal.format(localDate);
  }

  /**
   * Cadena a firmar, la firma generada y la fecha de vigencia del certificado
   */
  private String stringToSign = "*", sign = null, lsFechaCertificado = "*";

  /**
   * Getter para obtener el RFC capturado en la applet
   */
  public String getRFC() {
    return tfrfc.getText();
  }

  /**
   * Getter para obtener el numero de serie del certificado cargado en la applet
   */
  public String getSerialNumber() {
    if (serialNumber != null) {
      return serialNumber;
    } else {
      return "*";
    }
  }

  /**
   * Getter para obtener la firma generada en la applet
   */
  public String getSign() {
    if (sign != null) {
      return sign;
    } else {
      return "*";
    }
  }

  /**
   * Getter para obtener la cadena correspondiente a la firma del certificado. Utilizado con un metodo de SgiFirma
   * llamado genFirma
   */
  public String getStringToSign() {
    return stringToSign;
  }

  /**
   * Getter de la fecha de vigencia del certificado
   */
  public String getFechaCertificado() {
    return lsFechaCertificado;
  }

  /**
   * Funcion que crea el JFileChooser para la seleccion del certificado y llave privada de los archivos por extension
   * del certificado habilitado para su FIEL.
   */
  public boolean explorador(Object source) {
    chooser.setAcceptAllFileFilterUsed(false);
    if (source == buscarLlave) {
      chooser.addChoosableFileFilter(keyfilter);
      chooser.setFileFilter(keyfilter);
    } //if
    else {
      if (source == buscarCert) {
        chooser.removeChoosableFileFilter(keyfilter);
        chooser.addChoosableFileFilter(cerfilter);
        chooser.setFileFilter(cerfilter);
      } //if
    } //else
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      if (chooser.getFileFilter() == keyfilter) {
        tfruta.setText(chooser.getSelectedFile().getPath());
        strllaveprivada = tfruta.getText();
      } //if
    } //if
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      if (chooser.getFileFilter() == cerfilter) {
        tfruta2.setText(chooser.getSelectedFile().getPath());
        strCertificado = tfruta2.getText();
      } //if
    } //if
    return true;
  }

  /**
   * Funcion de interfaz KeyListener
   */
  public void keyPressed(KeyEvent s) {
  }

  /**
   * Funcion de interfaz KeyListener
   */
  public void keyTyped(KeyEvent s) {
  }

  /**
   * Funcion de interfaz KeyListener
   */
  public void keyReleased(KeyEvent te) {
  }

  /**
   * Funcion de FocusListener
   */
  public void focusGained(FocusEvent e) {
  }

  /**
   * Funcion de FocusListener usado para el RFC.
   */
  public void focusLost(FocusEvent e) {
    Object fe = e.getSource();
    String rfcUsuario = "";
    char[] x = new char[13];
    boolean valido = true;
    if (fe == tfrfc) {
      tfrfc.setText(tfrfc.getText().toUpperCase());
      rfcUsuario = tfrfc.getText().trim();
      x = rfcUsuario.toCharArray();
      if (rfcUsuario.length() == 13) {
        for (int q = 10; q < 13; q++) {
          if (!Character.isLetterOrDigit(x[q]) && x[q] != '&') {
            valido = false;
            break;
          }
        } // for q
        for (int q = 4; q < 10; q++) {
          if (!Character.isDigit(x[q])) {
            valido = false;
            break;
          }
        } // for q
        for (int q = 0; q < 4; q++) {
          if (!Character.isLetter(x[q]) && x[q] != '&') {
            valido = false;
            break;
          }
        } // for q
      } // if
      else if (rfcUsuario.length() == 12) {
        for (int q = 9; q < 12; q++) {
          if (!Character.isLetterOrDigit(x[q]) && x[q] != '&') {
            valido = false;
            break;
          }
        } // for q
        for (int q = 3; q < 9; q++) {
          if (!Character.isDigit(x[q])) {
            valido = false;
            break;
          }
        } // for q
        for (int q = 0; q < 3; q++) {
          if (!Character.isLetter(x[q]) && x[q] != '&') {
            valido = false;
            break;
          }
        } // for q
      } else {
        if (rfcUsuario.length() == 0) {
          rfcValido = false;
        } // if
        else {
          valido = false;
        } // else
      } // else
      if (valido) {
        rfcValido = true;
      } // if
      else {
        rfcValido = false;
      } // else
    }
  } // focusLost

  /** Returns an ImageIcon, or null if the path was invalid. */
  protected static ImageIcon createImageIcon(String path,
          String description) {
    URL imgURL = Firma.class.getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL, description);
    } else {
      return null;
    }
  }

  /**
   * Limpia los componentes llamados por esta funcion
   */
  public void limpiar() {
    tfcontra.setText("");
    tfruta.setText("");
    tfruta2.setText("");
  }

  /**
   * Oculta la applet de la pantalla y quita los listeners que start() vuelve a poner
   */
  public void stop() {
    setVisible(false);
    env.removeActionListener(this);
    buscarLlave.removeActionListener(this);
    buscarCert.removeActionListener(this);
    tfruta.removeKeyListener(this);
    tfcontra.removeKeyListener(this);
    tfruta2.removeKeyListener(this);
    tfrfc.removeFocusListener(this);
    tfcontra.removeFocusListener(this);
    buscarLlave.removeFocusListener(this);
    buscarCert.removeFocusListener(this);
    env.removeFocusListener(this);
  }

  /**
   * Remueve todos los componentes visuales de la applet
   */
  public void destroy() {
    removeAll();
    remove(this);
  }

  /**
   *Valida que sea un dominio del SAT
   *
   */
  public boolean verificarDominio(String psCadena) {
    boolean dominioValido = false;

    String[] dominiosEncriptados = {
      "aHR0cHM6Ly93d3cuc2VydmljaW9zLnNhdC5nb2IubXg=",
      "aHR0cHM6Ly90cmFtaXRlc2RpZ2l0YWxlcy5zYXQuZ29iLm14",
      "aHR0cHM6Ly93d3cuY29uc3VsdGEuc2F0LmdvYi5teA==",
      "aHR0cHM6Ly93d3cuc2VydmljaW9zLnNhdC5nb2IubXg=",
      "aHR0cHM6Ly93d3cuaW5mb3JtYXRpdmFzLnNhdC5nb2IubXg=",
      "aHR0cDovL3d3dy5hZHVhbmFzLnNhdC5nb2IubXg=",
      "aHR0cHM6Ly9hZHVhbmFzLnNhdC5nb2IubXg=",
      "aHR0cHM6Ly9zaWNvZmkuc2F0LmdvYi5teA==",
      "aHR0cHM6Ly93d3cuYXZpc29jZXJvLnNhdC5nb2IubXg=",
      "aHR0cHM6Ly9wb3J0YWxzYXQucGxhdGFmb3JtYS5zYXQuZ29iLm14",
      "aHR0cDovLzEwMS4zMC4yMjUuMTI2",
      "aHR0cDovLzk5LjkwLjI5LjE5NQ==",
      "aHR0cDovLzk5LjkwLjI4LjM0",
      "aHR0cDovLzk5LjkwLjMyLjEwMg==",
      "aHR0cDovLzk5LjkwLjEyOC4xMjI=",
      "aHR0cDovL2FkdXNlcnZlcg==",
      "aHR0cHM6Ly90cmFtaXRlc2RpZ2l0YWxlcy5sYWJvcmF0b3Jpby5zYXQuZ29iLm14",
      "aHR0cHM6Ly8xMC41My42NS4xMQ==",
      "aHR0cDovLzEwLjUzLjY1LjEx",
      "aHR0cDovLzEwNC45MC4xMjguMw==",
      "aHR0cDovLzk5LjkwLjI4LjIwNA==",
      "aHR0cHM6Ly85OS45MC4yOC40Mw==",
      "aHR0cDovL2FkdXNlcnZlcjQ=",
      "aHR0cDovL3d3dy5hZHVhbmFzLmdvYi5teA==",
      "aHR0cDovLzEwNC45MC4xMzIuOTk6ODA4MA==",
      "aHR0cDovLzEwNC45MC4xMzIuOTk=",
      "aHR0cDovLzk5LjkwLjI5LjEyMQ==",
      "aHR0cDovLzE3Mi4xNi4xMjIuOS8="
    };

    String dominioDesencriptados;

    for (int i = 0; i < dominiosEncriptados.length; i++) {
      dominioDesencriptados = new String(Base64.decode(dominiosEncriptados[i]));
      //Criterio para validar un dominio
      if (psCadena.length() >= dominioDesencriptados.length() &&
              psCadena.substring(0, dominioDesencriptados.length()).equals(dominioDesencriptados)) {
        dominioValido = true;
        break;
      }
    }
    return dominioValido;
  }

  /**
   * Obtiene el tipo de certificado
   *
   * @param elCert certificado sat
   * @return string correspondiente al tipo de certificado
   */
  private String tipoDeCertificado(SgiCertificado elCert) {

    String sTipCert = null;

    try {
      if (elCert != null) {
        int tipoCert = elCert.getType();
        if (tipoCert == 1) {
          sTipCert = FIEL;
        } else if (tipoCert == 2) {
          sTipCert = "SELLO";
        } else if (tipoCert == 3) {
          List uso = elCert.getKeyUsageExt();
          if (uso != null) {
            // Evalua si es FIEL o SELLO
            if (uso.contains("digitalSignature") && uso.contains("nonRepudiation")) {
              if (uso.contains("keyEncipherment") || uso.contains("dataEncipherment")) {
                // tipo FIEL
                if (uso.contains("keyAgreement") && elCert.getNetscapeTypeCert() != null) {
                  sTipCert = FIEL;
                }
              } else {
                // Si la extension de tipo netscape NO existe es tipo = 3 de SELLO
                if (elCert.getTitular(24) != null) {
                  try {
                    elCert.getNetscapeTypeCert();
                  } catch (SgiCriptoException ex) {
                    sTipCert = "SELLO";
                  }
                } else {
                  sTipCert = "DESCONOCIDO";
                }
              }
            } else {
              sTipCert = "DESCONOCIDO";
            }
          } else {
            sTipCert = "DESCONOCIDO";
          }
        }
      }
    } catch (SgiCriptoException e) {
    }

    return sTipCert;
  }
} // Firma
