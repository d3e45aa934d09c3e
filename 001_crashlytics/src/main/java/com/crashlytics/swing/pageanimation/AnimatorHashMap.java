package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.animator.PageAnimator;
import com.crashlytics.swing.pageanimation.animator.PageAnimator.Type;

import java.util.HashMap;

/**
 * Used solely for the purpose of storing {@link PageAnimator} objects in
 * a {@link PageAnimationStrategy}. Keeps the {@link Type#NONE} {@link PageAnimator}
 * as a fallback for animators that are not present in this map.
 */
class AnimatorHashMap extends HashMap<Type, PageAnimator> {
  private static final long serialVersionUID = 1L;

  /**
   * remove and clear always throw, so entries stored here, including NONE, cannot be dropped
   * through them.
   */
  @Override
  public PageAnimator remove(Object key) {
    throw new UnsupportedOperationException("Cannot remove animations from this hash map.");
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException("Cannot clear this hash map.");
  }

  @Override
  public PageAnimator put(Type key, PageAnimator value) {
    // Only a second put of NONE is refused; any other key may be replaced.
    if (key == Type.NONE && containsKey(Type.NONE)) {
      throw new UnsupportedOperationException("Cannot overwrite NONE animation.");
    }

    return super.put(key, value);
  }

  /**
   * Convenience method for retrieving a PageAnimator that may not exist. If it does not exist,
   * simply return a {@link Type#NONE}, otherwise, return the specified PageAnimator.
   */
  public PageAnimator getOrDefault(Type key) {
    // A missing key falls back to NONE; if NONE was never stored, this returns null.
    return get(containsKey(key) ? key : Type.NONE);
  }
}
