package com.obvavik.base.document;

import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Finds the configuration files of the templates under <code>WEB-INF/config/template</code>:
 * <pre>
 * [template]/publication/[type]/publication-config.xml
 * [template]/word-export/[type]/word-export-config.xml
 * [template]/word-export/[type]/word-export-template.docx
 * [template]/word-export/user/[userId]/word-export-config.xml
 * [template]/word-export/user/[userId]/word-export-template.docx
 * </pre>
 */
public final class PSMLFiles {

  private PSMLFiles() {
  }

  /**
   * @return the publication config of the template for this type, or <code>null</code> if there is none
   */
  public static @Nullable File findPublicationConfigFile(String template, String type) {
    return find(template + "/publication/" + type + "/publication-config.xml");
  }

  /**
   * @return the Word export config of the template for the user when given, or else for the type;
   *         <code>null</code> if there is none
   */
  public static @Nullable File findWordExportConfigFile(String template, @Nullable String type, @Nullable String userId) {
    return find(template + "/word-export/" + (userId != null ? "user/" + userId : type) + "/word-export-config.xml");
  }

  /**
   * @return the Word export template of the template for the user when given, or else for the type;
   *         <code>null</code> if there is none
   */
  public static @Nullable File findWordExportTemplateFile(String template, @Nullable String type, @Nullable String userId) {
    return find(template + "/word-export/" + (userId != null ? "user/" + userId : type) + "/word-export-template.docx");
  }

  private static @Nullable File find(String path) {
    try {
      File file = Files.descendantFile(new File(Settings.getContextPath(), "WEB-INF/config/template"), path);
      return file.isFile() ? file : null;
    } catch (IOException ex) {
      // the names come from request parameters: a path that leaves the templates is not found
      return null;
    }
  }
}
