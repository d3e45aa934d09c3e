/*
 * Defines fixed button color schemes, each pairing background, border and text maps that give a
 * color for the pressed, hover, normal and disabled states. The public constants are assembled
 * when the class loads through two private builders: StateColorMapBuilder gathers the four state
 * colors and ColorSchemeBuilder gathers the three maps. Each build call throws
 * IllegalStateException when any slot is still null. Because the constants are static
 * initializers, a missing color would surface as a failure to initialize the class rather than at
 * the point of use. Callers see only the two interfaces, backed by holders with final fields.
 */
package com.crashlytics.swing;

import java.awt.Color;

/**
 * Color schemes for controls
 */
public class ColorSchemes
{
	/**
	 * Describes what a color should be for various states of interaction
	 */
	public interface StateColorMap
	{
		/**
		 * Each getter returns the color for one interaction state; maps come only from
		 * StateColorMapBuilder.build, which rejects unset colors, so none of these return null.
		 */
		Color getPressedColor();
		Color getHoverColor();
		Color getNormalColor();
		Color getDisabledColor();
	}

	/**
	 * A simple class that just returns the state based colors it was configured with.
	 */
	private static class StateColorMapImpl implements StateColorMap
	{
		private final Color _pressed;
		private final Color _hover;
		private final Color _normal;
		private final Color _disabled;

		/**
		 * Parameter order is pressed, hover, normal, disabled; all four are Color, so a swapped
		 * argument still compiles, and build passes them in exactly this order.
		 */
		StateColorMapImpl( final Color pressed, final Color hover, final Color normal, final Color disabled)
		{
			_pressed = pressed;
			_hover = hover;
			_normal = normal;
			_disabled = disabled;
		}

		@Override
		public Color getPressedColor()
		{
			return _pressed;
		}

		@Override
		public Color getHoverColor()
		{
			return _hover;
		}

		@Override
		public Color getNormalColor()
		{
			return _normal;
		}

		@Override
		public Color getDisabledColor()
		{
			return _disabled;
		}
	}

	/**
	 * Represents a color scheme that can be used with buttons
	 */
	public interface ColorScheme
	{
		StateColorMap getBackgroundColors();
		StateColorMap getBorderColors();
		StateColorMap getTextColors();
	}

	/**
	 * Implementation of a color scheme with background,border, and text
	 * colors that change dependent on interaction states
	 */
	private static class ColorSchemeImpl implements ColorScheme
	{
		private final StateColorMap _background;
		private final StateColorMap _border;
		private final StateColorMap _text;

		/**
		 * Called only by ColorSchemeBuilder.build, after it checks that none of the three maps is
		 * null.
		 */
		public ColorSchemeImpl( final StateColorMap background, final StateColorMap border, final StateColorMap text)
		{
			_background = background;
			_border = border;
			_text = text;
		}

		@Override
		public StateColorMap getBackgroundColors()
		{
			return _background;
		}

		@Override
		public StateColorMap getBorderColors()
		{
			return _border;
		}

		@Override
		public StateColorMap getTextColors()
		{
			return _text;
		}
	}

	/**
	 * Transparent at rest and when disabled, filled on hover; on press the background takes the
	 * normal border and text color.
	 */
	public static final ColorScheme DEFAULT_BUTTON_COLOR_SCHEME =
			ColorSchemeBuilder.with().background(
					StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							disabled( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							hover( UiConstants.BUTTON_HOVER_BACKGROUND).
							pressed( UiConstants.BUTTON_NORMAL_COLOR).build()).
					border( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_NORMAL_COLOR).
							disabled( UiConstants.BUTTON_DISABLED_BORDER_COLOR).
							hover( UiConstants.BUTTON_HOVER_BORDER_COLOR).
							pressed( UiConstants.BUTTON_HOVER_BORDER_COLOR).build()).
					text( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_NORMAL_COLOR).
							disabled( UiConstants.BUTTON_DISABLED).
							hover( UiConstants.BUTTON_HOVER_TEXT_COLOR).
							pressed( UiConstants.BUTTON_HOVER_TEXT_COLOR).build()).build();

	/**
	 * Same backgrounds as the default scheme; only border and text switch to the ON_LIGHT
	 * variants.
	 */
	public static final ColorScheme BUTTON_COLOR_SCHEME_ON_LIGHT_BACKGROUND =
			ColorSchemeBuilder.with().background(
					StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							disabled( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							hover( UiConstants.BUTTON_HOVER_BACKGROUND).
							pressed( UiConstants.BUTTON_NORMAL_COLOR).build()).
					border( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_NORMAL_COLOR_ON_LIGHT).
							disabled( UiConstants.BUTTON_DISABLED_BORDER_COLOR_ON_LIGHT).
							hover( UiConstants.BUTTON_HOVER_BORDER_COLOR_ON_LIGHT).
							pressed( UiConstants.BUTTON_HOVER_BORDER_COLOR_ON_LIGHT).build()).
					text( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_NORMAL_COLOR_ON_LIGHT).
							disabled( UiConstants.BUTTON_DISABLED_ON_LIGHT).
							hover( UiConstants.BUTTON_HOVER_TEXT_COLOR_ON_LIGHT).
							pressed( UiConstants.BUTTON_HOVER_TEXT_COLOR_ON_LIGHT).build()).build();
	
	/**
	 * Unlike the default, the normal background uses the hover fill so the button looks filled at
	 * rest, and the text keeps the hover text color in every enabled state.
	 */
	public static final ColorScheme BUTTON_COLOR_SCHEME_WHITE_ON_BLUE_BACKGROUND =
			ColorSchemeBuilder.with().background(
					StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_HOVER_BACKGROUND).
							disabled( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							hover( UiConstants.BUTTON_HOVER_BACKGROUND).
							pressed( UiConstants.BUTTON_NORMAL_COLOR).build()).
					border( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_HOVER_BORDER_COLOR).
							disabled( UiConstants.BUTTON_DISABLED_BORDER_COLOR).
							hover( UiConstants.BUTTON_HOVER_BORDER_COLOR).
							pressed( UiConstants.BUTTON_HOVER_BORDER_COLOR).build()).
					text( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_HOVER_TEXT_COLOR).
							disabled( UiConstants.BUTTON_DISABLED).
							hover( UiConstants.BUTTON_HOVER_TEXT_COLOR).
							pressed( UiConstants.BUTTON_HOVER_TEXT_COLOR).build()).build();

	/**
	 * White text in every enabled state and gray when disabled; the border uses the hover orange
	 * except when disabled.
	 */
	public static final ColorScheme BUTTON_COLOR_SCHEME_ORANGE_ON_DARK =
			ColorSchemeBuilder.with().background(
					StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_ORANGE_BACKGROUND).
							disabled( UiConstants.BUTTON_TRANSPARENT_BACKGROUND).
							hover( UiConstants.BUTTON_ORANGE_BACKGROUND_HOVER).
							pressed( UiConstants.BUTTON_ORANGE_BACKGROUND_PRESSED).build()).
					border( StateColorMapBuilder.with().
							normal( UiConstants.BUTTON_ORANGE_BACKGROUND_HOVER).
							disabled( UiConstants.BUTTON_DISABLED_BORDER_COLOR).
							hover( UiConstants.BUTTON_ORANGE_BACKGROUND_HOVER).
							pressed( UiConstants.BUTTON_ORANGE_BACKGROUND_HOVER).build()).
					text( StateColorMapBuilder.with().
							normal( Color.WHITE).
							disabled( Color.GRAY).
							hover( Color.WHITE).
							pressed( Color.WHITE).build()).build();

	/**
	 * A builder pattern class for building color maps.
	 */
	private static class StateColorMapBuilder
	{
		/**
		 * Null means unset; isComplete treats an explicitly passed null the same as a setter never
		 * called.
		 */
		private Color _pressedColor = null;
		private Color _hoverColor = null;
		private Color _normalColor = null;
		private Color _disabledColor = null;

		public static StateColorMapBuilder with()
		{
			return new StateColorMapBuilder();
		}

		/**
		 * Setters return the builder for chaining and may be called in any order; a second call
		 * for the same state overwrites the first.
		 */
		public StateColorMapBuilder pressed( final Color c)
		{
			_pressedColor = c;
			return this;
		}

		public StateColorMapBuilder hover( final Color c)
		{
			_hoverColor = c;
			return this;
		}

		public StateColorMapBuilder normal( final Color c)
		{
			_normalColor = c;
			return this;
		}

		public StateColorMapBuilder disabled( final Color c)
		{
			_disabledColor = c;
			return this;
		}

		boolean isComplete()
		{
			return _pressedColor != null &&
					_hoverColor != null &&
					_disabledColor != null &&
					_normalColor != null;
		}

		/**
		 * Fails with IllegalStateException if any of the four states is unset, so no scheme can
		 * hold a partial map.
		 */
		public StateColorMap build()
		{
			if ( !isComplete())
				throw new IllegalStateException( "Color is not fully initialized");
			return new StateColorMapImpl( _pressedColor, _hoverColor, _normalColor, _disabledColor);
		}
	}

	/**
	 * Builds a color scheme
	 */
	private static class ColorSchemeBuilder
	{
		/**
		 * Null marks a map not yet supplied; build checks all three.
		 */
		private StateColorMap _background = null;
		private StateColorMap _border = null;
		private StateColorMap _text = null;

		public static ColorSchemeBuilder with()
		{
			return new ColorSchemeBuilder();
		}

		public ColorSchemeBuilder background( final StateColorMap stateColorMap)
		{
			_background = stateColorMap;
			return this;
		}

		public ColorSchemeBuilder border( final StateColorMap stateColorMap)
		{
			_border = stateColorMap;
			return this;
		}

		public ColorSchemeBuilder text( final StateColorMap stateColorMap)
		{
			_text = stateColorMap;
			return this;
		}

		boolean isComplete()
		{
			return _background != null &&
					_border != null &&
					_text != null;
		}

		/**
		 * Package-private, unlike the setters; throws IllegalStateException when any of the three
		 * maps is missing.
		 */
		ColorScheme build()
		{
			if ( !isComplete())
				throw new IllegalStateException( "Color scheme is not fully initialized");
			return new ColorSchemeImpl( _background, _border, _text);
		}
	}
}
