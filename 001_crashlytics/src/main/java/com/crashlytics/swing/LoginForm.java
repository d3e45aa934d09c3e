/*
 * A centered username/password form that reports to a LoginFormListener. After each keystroke it
 * reports whether both fields have text. Enter in the username field moves focus to the password
 * field, and Enter in the password field submits. A submit with both fields filled disables them
 * and passes the values to the listener; notifyFormHandled re-enables them and reports the fill
 * state again. A one-shot timer focuses the username field 725 ms after construction.
 */
package com.crashlytics.swing;

import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class LoginForm extends JPanel {
  public static final int FIELD_PADDING = 11;
  private static final int FIELD_HEIGHT = 33;
  /**
   * 33 * 2 + 11 * 2 = 88: two field heights plus two padding gaps.
   */
  public static final int HEIGHT = FIELD_HEIGHT * 2 + FIELD_PADDING * 2;

  private final LoginFormListener _listener;
  private JTextField _usernameField;
  private JTextField _passwordField;

  private static final int USERNAME_FOCUS_DELAY_MS = 725;

  public LoginForm(
      LoginFormListener listener,
      String usernameHintText,
      String passwordHintText,
      int fieldWidth) {
    // FIELD_PADDING is the FlowLayout vertical gap, with no horizontal gap.
    super(new FlowLayout(FlowLayout.CENTER, 0, FIELD_PADDING));
    setOpaque(false);

    _listener = listener;

    KeyListener updateListener = new KeyAdapter() {
      @Override public void keyTyped(final KeyEvent e) {
        // we have to invoke later so that the updated field text shows up
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            onFormUpdated();
          }
        });
      }
    };

    // Tab follows the order in which the fields are added: username, then password.
    setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());

    _usernameField = new HintedTextField(usernameHintText, UiConstants.COLOR_HINT_TEXT,
        UiConstants.FORM_HINT_FONT, JTextField.LEFT);
    _usernameField.setPreferredSize(new Dimension(fieldWidth, FIELD_HEIGHT));
    _usernameField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        _passwordField.requestFocusInWindow();
      }
    });

    _passwordField = new HintedPasswordField(passwordHintText, UiConstants.COLOR_HINT_TEXT,
        UiConstants.FORM_HINT_FONT, JTextField.LEFT);
    _passwordField.setPreferredSize(new Dimension(fieldWidth, FIELD_HEIGHT));
    _passwordField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        submitForm();
      }
    });

    // Both fields share the font and the update listener; the order of adds sets the on-screen
    // order and the focus order.
    for (JTextField field : Arrays.asList(_usernameField, _passwordField)) {
      field.setFont(UiConstants.FORM_FONT);
      field.addKeyListener(updateListener);
      add(field);
    }

    // Swing Timer, so the focus request runs on the event dispatch thread; setRepeats(false) makes
    // it fire once.
    Timer timer = new Timer(USERNAME_FOCUS_DELAY_MS, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        _usernameField.requestFocus();
      }
    });

    timer.setRepeats(false);
    timer.start();
  }

  public boolean bothFieldsHaveText() {
    // Only zero-length text counts as empty; whitespace counts as text.
    return !_usernameField.getText().isEmpty() && !_passwordField.getText().isEmpty();
  }

  public void submitForm() {
    // An incomplete form does nothing: no fields are disabled and the listener is not called.
    if (bothFieldsHaveText()) {
      _usernameField.setEnabled(false);
      _passwordField.setEnabled(false);

      // Both fields stay disabled until notifyFormHandled is called.
      _listener.onFormCompleted(_usernameField.getText(), _passwordField.getText());
    }
  }

  public void notifyFormHandled() {
    // Reports the current fill state before re-enabling the fields.
    onFormUpdated();
    _usernameField.setEnabled(true);
    _passwordField.setEnabled(true);
  }

  private void onFormUpdated() {
    _listener.notifyFormUpdated(bothFieldsHaveText());
  }

  public interface LoginFormListener {
    public void notifyFormUpdated(boolean bothFieldsFilled);
    public void onFormCompleted(String username, String password);
  }
}
