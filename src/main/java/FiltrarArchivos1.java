import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del JFileChooser de la applet: deja ver las carpetas y los archivos cuya extension
 * es alguna de las agregadas, sin importar mayusculas o minusculas.
 */
public class FiltrarArchivos1 extends FileFilter {

  //extensiones aceptadas, en minusculas y sin punto
  private final List<String> extensiones = new ArrayList<String>();
  private String descripcion;

  public FiltrarArchivos1(String extension, String description) {
    addExtension(extension);
    setDescription(description);
  }

  public void addExtension(String extension) {
    extensiones.add(extension.toLowerCase());
  }

  public void setDescription(String description) {
    descripcion = description;
  }

  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    String nombre = f.getName();
    int punto = nombre.lastIndexOf('.');
    return punto >= 0 && extensiones.contains(nombre.substring(punto + 1).toLowerCase());
  }

  public String getDescription() {
    return descripcion;
  }
}
