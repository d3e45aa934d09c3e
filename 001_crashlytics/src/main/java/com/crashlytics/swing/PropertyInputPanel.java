/*
 * Edits one named value in place. A width-capped name label sits on the left, and a bordered value
 * panel shows either a label with the value in single quotes or, after a click, a text field with
 * the unquoted value. Releasing Enter or leaving the field copies the text back to the label and
 * swaps the label in again. getValue reads the label, so text still being typed counts only after
 * that swap or forceFocusLost. An optional folder button passes the current value to a callback
 * and shows what it returns.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertyInputPanel extends JPanel {

  private final JLabel _property = new JLabel();
  private final JLabel _value = new JLabel();
  private final JPanel _valuePanel = new JPanel();
  private final JTextField _input = new JTextField();

  private static final Color SEPARATOR_COLOR = new Color(0x334E63);
  private static final ImageIcon IMG_FOLDER = Resources.createIcon("resources/controls/control.folder.png");

  private static final int MAX_PROPERTY_WIDTH = 140;

  /**
   * Receives the current unquoted value when the button is pressed and returns the value to show.
   * The result goes through setValue, so it must be non-null.
   */
  public static interface ButtonPressedCallback {
    String pressed(String value);
  }

  public enum Decoration {
    BUTTON, NONE
  }

  public PropertyInputPanel(Decoration decoration, String property, String defaultValue, ButtonPressedCallback callback) {
    layoutComponents(decoration, property, defaultValue, callback);
  }

  private void layoutComponents(Decoration decoration, String property, String defaultValue, final ButtonPressedCallback callback) {
    setLayout(new BorderLayout());
    setOpaque(false);

    final String value = unquote(defaultValue);
    _property.setText(property + " ");
    _property.setFont(UiConstants.CODE_FONT);
    _property.setForeground(Color.WHITE);
    _property.setOpaque(false);
    _property.setToolTipText(property);
    _property.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    // The name label's preferred width is capped at 140 pixels, so long names are cut short; the
    // tooltip still shows the full name.
    _property.setPreferredSize(new Dimension(Math.min(_property.getPreferredSize().width, MAX_PROPERTY_WIDTH), _property.getPreferredSize().height));

    _valuePanel.setBorder(BorderFactory.createLineBorder(SEPARATOR_COLOR, 1));
    _valuePanel.setLayout(MigBoxLayout.createXAxisLayout());
    _valuePanel.setBackground(UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS);

    // we quote the value in the text, but not in the input field
    _value.setText(quote(value));
    _value.setFont(UiConstants.CODE_FONT);
    _value.setOpaque(false);
    _value.setBackground(UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS);
    _value.setForeground(Color.WHITE);
    _value.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent mouseEvent) {
        _valuePanel.remove(_value);
        // Index 0 puts the field where the label was, ahead of any button. Selecting from 0 to the
        // text length selects all of it, so typing replaces the value.
        _valuePanel.add(_input, MigBoxLayout.FLEXIBLE, 0);
        _valuePanel.revalidate();
        _valuePanel.repaint();
        _input.requestFocus();
        _input.setSelectionStart(0);
        _input.setSelectionEnd(Optional.fromNullable(_input.getText()).or("").length());
      }

      @Override
      public void mouseEntered(MouseEvent mouseEvent) {
        _value.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      }
    });

    _value.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
    _valuePanel.add(_value, MigBoxLayout.FLEXIBLE);
    if (decoration == Decoration.BUTTON) {
      JButton button = createButton(
          new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
              // The callback sees the committed label value, not text still unsaved in the field.
              setValue(callback.pressed(getValue()));
            }
          }
      );
      _valuePanel.add(button, MigBoxLayout.FIX_X);
    }

    _input.setOpaque(false);
    _input.setForeground(Color.WHITE);
    _input.setBackground(UiConstants.COLOR_CODE_PANE_INSERT_BACKGROUND);
    _input.setEditable(true);
    _input.setText(value);

    _input.setFont(UiConstants.CODE_FONT);
    _input.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent keyEvent) {
        super.keyReleased(keyEvent);
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
          reifyValue();
        }
      }
    });

    _input.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent focusEvent) {
        super.focusLost(focusEvent);
        reifyValue();
      }
    });

    _input.setBorder(BorderFactory.createCompoundBorder(
        _input.getBorder(),
        BorderFactory.createEmptyBorder(4, 4, 4, 1)));

    add(_property, BorderLayout.WEST);
    add(_valuePanel, BorderLayout.CENTER);
  }

  private static JButton createButton(ActionListener actionListener) {
    PropertyInputButton button = new PropertyInputButton(IMG_FOLDER);
    button.addActionListener(actionListener);
    return button;
  }

  /**
   * Commits any text in the field, so callers can read an up-to-date getValue before the field
   * loses focus on its own.
   */
  public void forceFocusLost() {
    reifyValue();
  }

  public void setValue(String value) {
    _value.setText(quote(unquote(value)));
    _input.setText(unquote(value));
  }

  private void reifyValue() {
    // The text is unquoted before it is quoted, so a value typed with its own quotes, such as
    // 'abc', shows as 'abc' rather than ''abc''.
    _value.setText(quote(unquote(_input.getText())));
    _valuePanel.remove(_input);
    _valuePanel.add(_value, MigBoxLayout.FLEXIBLE, 0);
    _valuePanel.revalidate();
    _valuePanel.repaint();
  }

  public String getValue() {
    return unquote(_value.getText());
  }

  private static String unquote(String text) {
    String unquoted = text.trim();
    // Trims, then strips at most one leading and one trailing quote: "  'abc' " gives abc. A lone
    // ' gives an empty string, because the leading strip removes it before the trailing check. The
    // text must be non-null, since trim is called on it.
    unquoted = unquoted.startsWith("'") ? unquoted.substring(1, unquoted.length()) : unquoted;
    unquoted = unquoted.endsWith("'") ? unquoted.substring(0, unquoted.length() - 1) : unquoted;
    return unquoted;
  }

  private static String quote(String unquoted) {
    return "'" + unquoted + "'";
  }
}
