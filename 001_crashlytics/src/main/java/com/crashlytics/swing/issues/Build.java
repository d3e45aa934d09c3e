/*
 * Pairs a build name with a numeric version id; equality, hashing and ordering all use both
 * fields.
 */
package com.crashlytics.swing.issues;

public class Build implements Comparable<Build> {

  private int _versionId;
  private String _name;

  public int getVersionId() {
    return _versionId;
  }

  public String getName() {
    return _name;
  }

  public Build(String name, int versionId) {
    if (name == null) {
      throw new IllegalArgumentException("name cannot be null.");
    }
    _versionId = versionId;
    _name = name;
  }

  @Override
  public int compareTo(Build that) {
    // Descending order: a higher id sorts first, and on equal ids names sort in reverse. For ids 5
    // and 3, 3 - 5 = -2, so 5 comes first.
    if (that._versionId == _versionId) {
      return that._name.compareTo(_name);
    }
    return that._versionId - _versionId;
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof Build) {
      Build thatBuild = (Build)that;
      return thatBuild.getVersionId() == getVersionId() && thatBuild.getName().equals(getName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    hash = hash * 17 + _versionId;
    hash = hash * 31 + _name.hashCode();
    return hash;
  }
}
