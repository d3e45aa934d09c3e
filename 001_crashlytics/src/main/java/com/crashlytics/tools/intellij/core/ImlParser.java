/*
 * Reads an IntelliJ module file inside a read action and builds an AndroidImlConfiguration from
 * the Android facet's resource, assets and manifest relative paths, its RUN_PROGUARD flag and the
 * module file's directory. getIMLConfig parses lazily on first use, and parseIml does the work: it
 * finds the FacetManager component, walks facet, configuration and option elements, and collects
 * the option values. The XML factory is first set up by disableExternalEntities, where each
 * feature goes through trySetFeature. Any exception is logged, and the configuration is still
 * built from whatever values were read before it.
 */
package com.crashlytics.tools.intellij.core;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the Android facet paths and options from an IntelliJ module (.iml) file
 * inside a read action.
 */
public class ImlParser {


  /**
   * Option names matched against the name attribute of option elements inside the Android facet's
   * configuration.
   */
  private static String RES_FOLDER_RELATIVE_PATH       = "RES_FOLDER_RELATIVE_PATH";
  private static String ASSETS_FOLDER_RELATIVE_PATH    = "ASSETS_FOLDER_RELATIVE_PATH";
  private static String MANIFEST_FILE_RELATIVE_PATH    = "MANIFEST_FILE_RELATIVE_PATH";
  private static String RUN_PROGUARD                   = "RUN_PROGUARD";
  private static String FACET                          = "facet";
  private static String NAME                           = "name";
  private static String VALUE                          = "value";
  private static String OPTION                         = "option";
  private static String CONFIGURATION                  = "configuration";
  private static String ANDROID_FACET                  = "Android";
  private static String COMPONENT                      = "component";
  private static String FACET_MANAGER                  = "FacetManager";
  private static String NEW_MODULE_ROOT_MANAGER        = "NewModuleRootManager";

  private final File _moduleFile;
  /**
   * Set before parsing starts, so getIMLConfig triggers at most one parse even when that parse
   * fails and leaves only null paths; calling the public parseIml directly parses again.
   */
  private boolean _hasAttemptedParse          = false;
  private AndroidImlConfiguration _imlConfig  = null;

  public ImlParser(File moduleFilePath) {
    _moduleFile  = moduleFilePath;
  }

  public AndroidImlConfiguration getIMLConfig() {
    if(!_hasAttemptedParse) {
      parseIml();
    }
    return _imlConfig;
  }

  public void parseIml() {
    // Setting the flag first keeps a failing parse from being retried on every getIMLConfig call.
    _hasAttemptedParse = true;
    // The Runnable hands its configuration back through readAction.result, and the value returned
    // by run becomes _imlConfig.
    ReadActionTask.Unchecked<AndroidImlConfiguration> readAction = new ReadActionTask.Unchecked<AndroidImlConfiguration>();
    _imlConfig = readAction.run(new Runnable() {
      @Override
      public void run() {
        // default values
        boolean runProguard = false;
        // Tri-state flags: null means the check was never reached, for example because an
        // exception came first; they feed only the debug log below.
        Boolean foundFacetManager = null;
        Boolean foundIML = null;
        String resRelativePath = null;
        String assetsRelativePath = null;
        String manifestRelativePath = null;
        // Stays null when the file is missing or parsing fails before the canonical path is read,
        // and is passed as null into the configuration.
        String moduleRootPath = null;
        try {
          DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
          disableExternalEntities(docBuilderFactory);
          DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
          // A missing module file is not an error: foundIML becomes false and every path stays
          // null.
          if(_moduleFile.exists()) {
            foundIML = true;
            Document doc = docBuilder.parse(_moduleFile);
            Element root = doc.getDocumentElement();
            // getElementsByTagName returns matching descendants at any depth in document order,
            // not just direct children of the root.
            NodeList components = root.getElementsByTagName(COMPONENT);
            Node facetManager = null;
            Node rootManager = null;
            for(int i=0; i < components.getLength(); i++) {
              Node currentNode = components.item(i);
              if (COMPONENT.equals(currentNode.getNodeName())) {
                NamedNodeMap attributesOfComponent = currentNode.getAttributes();
                // A component element without a name attribute makes getNamedItem return null, and
                // the resulting exception ends the whole parse in the catch below.
                if(FACET_MANAGER.equals(attributesOfComponent.getNamedItem(NAME).getNodeValue())) {
                  facetManager = currentNode;
                } else if(NEW_MODULE_ROOT_MANAGER.equals(attributesOfComponent.getNamedItem(NAME).getNodeValue())) {
                  rootManager = currentNode;
                }
              }
              // Stops scanning once both components are found, so for duplicates the first
              // FacetManager and first NewModuleRootManager win.
              if(rootManager != null && facetManager != null) {
                break;
              }
            }
            if(facetManager != null) {
              foundFacetManager = true;
              NodeList facetComponentChildren = facetManager.getChildNodes();
              for(int i=0; i < facetComponentChildren.getLength(); i++) {
                Node componentChildNode = facetComponentChildren.item(i);
                // Child lists include whitespace text nodes, which the tag-name checks skip.
                if(FACET.equals(componentChildNode.getNodeName())) {
                  NamedNodeMap facetAttributes = componentChildNode.getAttributes();
                  // Only a facet whose name attribute is exactly "Android" is read; other facets
                  // are ignored.
                  if(ANDROID_FACET.equals(facetAttributes.getNamedItem(NAME).getNodeValue())) {
                    NodeList facetChildren = componentChildNode.getChildNodes();
                    for(int j=0; j < facetChildren.getLength(); j++) {
                      Node facetChild = facetChildren.item(j);
                      if (CONFIGURATION.equals(facetChild.getNodeName())) {
                        NodeList options = facetChild.getChildNodes();
                        for (int k = 0; k < options.getLength(); k++) {
                          Node optionNode = options.item(k);
                          if (OPTION.equals(optionNode.getNodeName())) {
                            NamedNodeMap optionAttributes = optionNode.getAttributes();
                            // If the same option appears twice, the later value overwrites the
                            // earlier one.
                            if(RES_FOLDER_RELATIVE_PATH.equals(optionAttributes.getNamedItem(NAME).getNodeValue())) {
                              resRelativePath = optionAttributes.getNamedItem(VALUE).getNodeValue();
                            } else if(ASSETS_FOLDER_RELATIVE_PATH.equals(optionAttributes.getNamedItem(NAME).getNodeValue())) {
                              assetsRelativePath = optionAttributes.getNamedItem(VALUE).getNodeValue();
                            } else if(MANIFEST_FILE_RELATIVE_PATH.equals(optionAttributes.getNamedItem(NAME).getNodeValue())) {
                              manifestRelativePath = optionAttributes.getNamedItem(VALUE).getNodeValue();
                            } else if(RUN_PROGUARD.equals(optionAttributes.getNamedItem(NAME).getNodeValue())) {
                              // parseBoolean returns true only for "true" in any letter case;
                              // "yes", "1" or an empty value give false.
                              runProguard = Boolean.parseBoolean(optionAttributes.getNamedItem(VALUE).getNodeValue());
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            } else {
              foundFacetManager = false;
            }
            // The module root is the canonical form of the .iml file's parent directory, with
            // relative parts resolved.
            moduleRootPath = _moduleFile.getParentFile().getCanonicalPath();
          } else {
            foundIML = false;
          }
        } catch(Exception e) {
          // Values read before the exception are kept, so the configuration can hold some paths
          // while others stay null.
          DeveloperTools.logW("Crashlytics was unable to read the project IML in order to identify the default paths.", e);
        }
        DeveloperTools.logD("Crashlytics extracted from the IML file (Module root: " + moduleRootPath + ")" +
            " (Manifest relative: " + manifestRelativePath + ")" + " (Res relative: " + resRelativePath + ")" +
            " (Assets relative: " + assetsRelativePath + ")" + " (IML? " + foundIML + ")" + " (FacetManagerInIML? " + foundFacetManager + ")");
        // Always runs, so a missing file or failed parse still produces a configuration, with
        // nulls and runProguard false.
        readAction.result = new AndroidImlConfiguration(moduleRootPath, manifestRelativePath, resRelativePath, assetsRelativePath, runProguard);
      }
    });
  }

  // Keeps the parser from resolving external entities and DTDs; unsupported features are skipped.
  private static void disableExternalEntities(DocumentBuilderFactory factory) {
    // Each feature is tried on its own, so one unsupported feature does not stop the others from
    // being applied.
    trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
    trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // With expansion off, entity references stay in the tree as reference nodes instead of being
    // replaced by their content.
    factory.setExpandEntityReferences(false);
  }

  /**
   * Exceptions from setFeature, such as ParserConfigurationException, are swallowed so the factory
   * stays usable with its defaults.
   */
  private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
    try {
      factory.setFeature(feature, value);
    } catch (Exception ignored) {
      // feature not supported by this parser implementation
    }
  }
}
