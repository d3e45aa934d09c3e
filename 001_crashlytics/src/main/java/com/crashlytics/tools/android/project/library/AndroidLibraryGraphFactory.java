/*
 * For each installed module, fetches its maven-metadata.xml over HTTP from the kits' repository
 * and compares the newest listed version with the installed revision as semantic versions. Modules
 * are checked one request at a time in array order. The first module whose metadata cannot be read
 * stops the whole check with a DependencyException.
 */
package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.android.onboard.OnboardingConstants;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.semver.Version;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Compares installed library modules with the newest releases in the kits' Maven repository.
 */
public class AndroidLibraryGraphFactory {

  /**
   * A module's releases could not be read.
   */
  public static class DependencyException extends Exception {
    public DependencyException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * @return each out-of-date module mapped to its newest release; up-to-date modules are left
   *     out.
   */
  public static Map<ModuleRevisionId, ModuleRevisionId> getOutOfDateModules(ModuleRevisionId[] installed)
      throws DependencyException {
    // A LinkedHashMap keeps the result in the order of the installed array.
    Map<ModuleRevisionId, ModuleRevisionId> outOfDate = new LinkedHashMap<ModuleRevisionId, ModuleRevisionId>();
    for (ModuleRevisionId module : installed) {
      String newest = getNewestRelease(module);
      // Only a strictly newer release counts: installed 2.5.1 against newest 2.6.0 compares above
      // 0 and is listed, while 2.6.0 against 2.6.0 is skipped.
      if (Version.parse(newest).compareTo(Version.parse(module.getRevision())) > 0) {
        // Keeps the organisation and name and swaps in only the newest revision.
        outOfDate.put(module, ModuleRevisionId.newInstance(module.getOrganisation(), module.getName(), newest));
      }
    }
    return outOfDate;
  }

  /**
   * Reads the module's maven-metadata.xml: its release, else its latest version.
   */
  private static String getNewestRelease(ModuleRevisionId module) throws DependencyException {
    // Follows the Maven layout, where dots in the group become folders: group com.example.kits and
    // name core give <repository>/com/example/kits/core/maven-metadata.xml.
    String url = OnboardingConstants.FABRIC_REPOSITORY.getUrl() + "/"
        + module.getOrganisation().replace('.', '/') + "/" + module.getName() + "/maven-metadata.xml";
    try (InputStream in = new URL(url).openStream()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any document that has a DOCTYPE declaration fails to parse and lands in the catch below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document metadata = factory.newDocumentBuilder().parse(in);
      // Only the first element of each tag is read, with surrounding whitespace trimmed.
      for (String tag : new String[] {"release", "latest"}) {
        NodeList nodes = metadata.getElementsByTagName(tag);
        if (nodes.getLength() > 0) {
          return nodes.item(0).getTextContent().trim();
        }
      }
      // Thrown inside the try, so it too is wrapped into a DependencyException below.
      throw new IllegalStateException("No release listed in " + url);
    } catch (Exception e) {
      throw new DependencyException("Could not read the releases of " + module, e);
    }
  }
}
