// Stand-in for the IDE's Language: the language a file is written in.
package com.intellij.lang;

public class Language {
  /** Files of no particular language. */
  public static final Language ANY = new Language("");

  private final String _id;

  public Language(String id) {
    _id = id;
  }

  @Override
  public String toString() {
    return "Language: " + _id;
  }
}
