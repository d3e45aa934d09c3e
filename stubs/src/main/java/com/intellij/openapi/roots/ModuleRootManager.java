// Stand-in for the IDE: a module's dependencies: its .iml orderEntry elements, then libraries added.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.libraries.Library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleRootManager {
  private static final Map<Module, ModuleRootManager> MANAGERS = new WeakHashMap<Module, ModuleRootManager>();

  private final Module _module;
  private List<Library> _moduleLibraries = new ArrayList<Library>();

  private ModuleRootManager(Module module) {
    _module = module;
  }

  public static synchronized ModuleRootManager getInstance(Module module) {
    return MANAGERS.computeIfAbsent(module, ModuleRootManager::new);
  }

  /**
   * Unlike the IDE, this rereads the .iml on every call, lists no JDK or module-source entries,
   * and puts committed module libraries after those read.
   */
  public synchronized OrderEntry[] getOrderEntries() {
    List<OrderEntry> entries = new ArrayList<OrderEntry>();
    File iml = new File(_module.getModuleFilePath());
    if (iml.isFile()) {
      try {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(iml)
            .getElementsByTagName("orderEntry");
        for (int i = 0; i < nodes.getLength(); i++) {
          Element entry = (Element) nodes.item(i);
          String type = entry.getAttribute("type");
          if (type.equals("library")) {
            entries.add(new LibraryOrderEntry(entry.getAttribute("name")));
          } else if (type.equals("module-library") && entry.getElementsByTagName("library").getLength() > 0) {
            entries.add(new LibraryOrderEntry(((Element) entry.getElementsByTagName("library").item(0)).getAttribute("name")));
          } else if (type.equals("module")) {
            entries.add(new ModuleOrderEntry(_module.getProject(), entry.getAttribute("module-name")));
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read " + iml, e);
      }
    }
    for (Library library : _moduleLibraries) {
      entries.add(new LibraryOrderEntry(library.getName()));
    }
    return entries.toArray(new OrderEntry[0]);
  }

  public synchronized ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(this, _moduleLibraries);
  }

  synchronized void setModuleLibraries(List<Library> libraries) {
    _moduleLibraries = new ArrayList<Library>(libraries);
  }
}
