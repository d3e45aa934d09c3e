/*
 * Builds a CodeChange that adds Stripe imports and a sample token-creation snippet to an
 * activity's source. The snippet embeds the account's publishable key when an account with Stripe
 * key data is present. Otherwise it embeds a message asking the user to insert a key, so the
 * sample is produced either way.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitAccount;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;

public class StripeCodeBlockFactory {
    /**
     * This text goes into the snippet's string literal in place of a key when none is available.
     */
    private final static String NO_API_KEY_MESSAGE = "Please insert your Stripe API Key here.";

    public static CodeChange getStripeManualCodeDirections(
        String viewClass, Optional<KitAccount> account) {
        List<CodeChange.BlockChange> newBlock = new LinkedList<CodeChange.BlockChange>();

        // inject imports
        newBlock.add(
            CodeBlockUtils.injectAfter(
                "import android.app.Activity;",
                viewClass,
                "import android.widget.Toast;\n"+
                "import com.stripe.android.model.*;\n"+
                "import com.stripe.android.*;"));

        // if there is no account, or if account has no stripe kit data,
        // add dummy code as a guide for users to add their own api key
        newBlock.add(
            CodeBlockUtils.injectAfter(
                "setContentView(R.layout.activity_sample);",
                viewClass,
                getStripeCreateTokenCodes(account)));

        return
            new CodeChange(
                "View Class",
                new StubCode(viewClass),
                newBlock);
    }

    /**
     * The has() check on the Stripe kit's key names guards the nested keys lookup, so an account
     * without Stripe data falls back to the message.
     */
    private static String getStripeCreateTokenCodes(Optional<KitAccount> account) {
        String apiKey;

        // if an account is present and the account object contains stripe kit data
        if ( account.isPresent() && account.get().has(OnboardingConstants.STRIPE_KIT.getAccountKeyNames()) ) {
            // retrieve api key
            apiKey = account.get().keys.get("primary").get("publishable");
        } else {
             apiKey = NO_API_KEY_MESSAGE;
        }

        // Depths 2, 3 and 4 match the statement, callback-method and callback-body levels of the
        // generated code.
        StringBuilder code = new StringBuilder();
        String blockIndent = "    ";

        code.append(CodeBlockUtils.indentString(2, blockIndent, "//This API key is from https://manage.stripe.com/account/apikeys\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "final String publishableApiKey = \""+apiKey+"\";\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "Card card = new Card(\"4242424242424242\", 12, 2019, \"123\");\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "Stripe stripe = new Stripe();\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "stripe.createToken(card, publishableApiKey, new TokenCallback() {\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "public void onSuccess(Token token) {\n"));
        // The success and error handlers each show a long Toast; the error one shows the
        // exception's localized message.
        code.append(CodeBlockUtils.indentString(4, blockIndent, "Toast.makeText(getApplication(), \"Welcome to Stripe\", Toast.LENGTH_LONG).show();\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "}\n\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "public void onError(Exception error) {\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "Toast.makeText(MainActivity.this,error.getLocalizedMessage(),Toast.LENGTH_LONG).show();\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "}\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "});\n"));
  
        return code.toString();
    }
}
