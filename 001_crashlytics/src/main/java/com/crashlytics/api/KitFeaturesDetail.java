/*
 * Parses a JSON string into nested arrays in the order fromJson, Feature, Step, Language. Each
 * level reads its own object and treats a missing array or object as empty. Callers read a
 * feature's steps by index through getStep, which checks the bounds, and then take the step's
 * default language for its HTML and code snippets.
 */
package com.crashlytics.api;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The feature tutorials of a kit version: each feature has steps, and each step its HTML and code
 * snippets in one or more languages.
 */
public class KitFeaturesDetail {

  public final Feature[] features;

  private KitFeaturesDetail(final Feature[] features) {
    this.features = features;
  }

  /**
   * Reads {"features":[{"name", "description", "steps":[{"default_language", "languages":{name:
   * {"html", "snippets":[...]}}}]}]}. A missing features array gives no features.
   */
  public static KitFeaturesDetail fromJson(final String json) {
    // JSONValue.parse returns null for text it cannot parse, so invalid input gives zero features
    // instead of an exception. Valid JSON whose root is not an object, such as an array, fails the
    // cast.
    final JSONObject root = (JSONObject) JSONValue.parse(json);
    final JSONArray featuresJson = root == null ? null : (JSONArray) root.get("features");
    // Sized from the JSON array. For example, two entries give length 2, and the loop fills
    // indices 0 and 1. When there is no array the length is 0, so the loop never reads
    // featuresJson.
    final Feature[] features = new Feature[featuresJson == null ? 0 : featuresJson.size()];
    for (int i = 0; i < features.length; i++) {
      features[i] = new Feature((JSONObject) featuresJson.get(i));
    }
    return new KitFeaturesDetail(features);
  }

  public static class Feature {

    /**
     * Thrown for a step index outside the feature's steps.
     */
    public static class InvalidStepIndexException extends Exception {
      public InvalidStepIndexException(final String message) {
        super(message);
      }
    }

    public final String name;
    public final String description;
    public final Step[] steps;

    private Feature(final JSONObject json) {
      name = (String) json.get("name");
      description = (String) json.get("description");
      final JSONArray stepsJson = (JSONArray) json.get("steps");
      steps = new Step[stepsJson == null ? 0 : stepsJson.size()];
      for (int i = 0; i < steps.length; i++) {
        steps[i] = new Step((JSONObject) stepsJson.get(i));
      }
    }

    public int stepCount() {
      return steps.length;
    }

    public Step getStep(final int index) throws InvalidStepIndexException {
      // With 3 steps the valid indices are 0 to 2, so getStep(3) or getStep(-1) throws instead of
      // raising ArrayIndexOutOfBoundsException.
      if (index < 0 || index >= steps.length) {
        throw new InvalidStepIndexException("No step " + index + " in " + name);
      }
      return steps[index];
    }
  }

  public static class Step {

    /**
     * Keyed by the language names in the step's "languages" object.
     */
    private final Map<String, Language> _languages = new HashMap<String, Language>();
    private final String _defaultLanguage;

    private Step(final JSONObject json) {
      _defaultLanguage = (String) json.get("default_language");
      final JSONObject languagesJson = (JSONObject) json.get("languages");
      if (languagesJson != null) {
        for (Object language : languagesJson.keySet()) {
          _languages.put((String) language, new Language((JSONObject) languagesJson.get(language)));
        }
      }
    }

    /**
     * Null when the step has no language of the default name.
     */
    public Language getDefaultLanguage() {
      // Also null when the step has no default_language value.
      return _languages.get(_defaultLanguage);
    }
  }

  public static class Language {

    public final String html;
    public final String[] snippets;

    private Language(final JSONObject json) {
      html = (String) json.get("html");
      final JSONArray snippetsJson = (JSONArray) json.get("snippets");
      // An empty array when there are no snippets. Each entry is cast to String.
      snippets = new String[snippetsJson == null ? 0 : snippetsJson.size()];
      for (int i = 0; i < snippets.length; i++) {
        snippets[i] = (String) snippetsJson.get(i);
      }
    }
  }
}
