package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableXml;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

/**
 * Opens an XML file of the project (such as strings.xml) for onboarding through the editor's
 * document.
 */
public class IntelliJModifiableXmlFactory {

  /**
   * @throws IOException when the file is missing or is not well-formed XML.
   */
  public static DefaultModifiableXml create(Project project, File xmlFile, String newLine)
      throws IOException {
    final IntellijCode code = IntellijCode.fromFile(xmlFile, project);
    try {
      final XmlNode root = XmlNode.fromInput(
          new ByteArrayInputStream(code.getCode().getBytes(StandardCharsets.UTF_8)));
      return new DefaultModifiableXml(xmlFile.getName(), code,
          DefaultModifiableNode.fromDescriptor(root, newLine));
    } catch (XMLStreamException e) {
      throw new IOException("Crashlytics could not parse " + xmlFile, e);
    }
  }
}
