/*
 * Builds the AWS onboarding edits for an Android project. It makes one Gradle compile line per SDK
 * module, a newline-joined list of the same module coordinates for kit properties, and a
 * CodeChange that injects AWS imports and a Cognito sync sample into an activity's source. The
 * Gradle and properties paths share one module list, so both always name the same sixteen modules
 * at the same SDK version. The sample code is put together line by line with fixed nesting depths.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AwsBlockCodeFactory {
    /**
     * These module names set the order of both the Gradle insertions and the properties text;
     * adding one here adds it to both outputs.
     */
    private static final String[] AWS_DEPENDENCIES = {
        "aws-android-sdk-autoscaling",
        "aws-android-sdk-cloudwatch",
        "aws-android-sdk-cognito",
        "aws-android-sdk-ddb",
        "aws-android-sdk-ddb-mapper",
        "aws-android-sdk-ec2",
        "aws-android-sdk-elb",
        "aws-android-sdk-kinesis",
        "aws-android-sdk-lambda",
        "aws-android-sdk-machinelearning",
        "aws-android-sdk-mobileanalytics",
        "aws-android-sdk-s3",
        "aws-android-sdk-sdb",
        "aws-android-sdk-ses",
        "aws-android-sdk-sns",
        "aws-android-sdk-sqs"
    };

    /**
     * These lines are joined with line feeds and placed after the Activity import. java.util.List
     * is included because the generated onSuccess callback takes a raw List.
     */
    private static final String[] AWS_IMPORTS = {
        "import com.amazonaws.auth.CognitoCachingCredentialsProvider;",
        "import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;",
        "import com.amazonaws.mobileconnectors.cognito.Dataset;",
        "import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;",
        "import com.amazonaws.regions.Regions;",
        "import java.util.List;",
    };

    /**
     * Every insertion uses the same anchor position and carries its own leading newLine, so each
     * dependency lands on its own line, indented one level. For version X the s3 entry becomes
     * compile 'com.amazonaws:aws-android-sdk-s3:X'.
     */
    public static CodeChange.BlockChange[] getGradleOnboardingChanges(
        int anchorPosition,
        String newLine,
        String awsSdkVersion) {
        ArrayList<CodeChange.BlockChange> transitions = new ArrayList<CodeChange.BlockChange>();
        for(String dependency : AWS_DEPENDENCIES) {
            String dependencyDeclaration = String.format("compile 'com.amazonaws:%s:%s'", dependency, awsSdkVersion);
            transitions.add(
                new CodeChange.Insertion(
                    anchorPosition,
                    newLine + GradleUtils.indentString(dependencyDeclaration, 1, newLine),
                    HasChange.ChangePriority.NEW));
        }
        return transitions.toArray(new CodeChange.BlockChange[transitions.size()]);
    }

    /**
     * Produces one group:artifact:version line per module, joined by newLine with no trailing
     * separator. For version X, com.amazonaws:aws-android-sdk-sqs:X is the last of sixteen lines.
     */
    public static String getKitPropertiesChanges(
        String newLine,
        final String awsSdkVersion) {
        return
            Joiner.on(newLine).join(
                Iterables.transform(
                    Arrays.asList(AWS_DEPENDENCIES),
                    new Function<String, String>() {
                        @Override
                        public String apply(String dependency) {
                            return String.format("com.amazonaws:%s:%s", dependency, awsSdkVersion);
                        }
                    }));
    }

    /**
     * Both injections target the given view-class text: the imports go after the Activity import,
     * and the sample goes after the setContentView call for activity_sample.
     */
    public static CodeChange getManualCodeDirections(
        String viewClass) {
        List<CodeChange.BlockChange> newBlock = new LinkedList<CodeChange.BlockChange>();

        // inject imports
        newBlock.add(
            CodeBlockUtils.injectAfter(
                "import android.app.Activity;",
                viewClass,
                Joiner.on("\n").join(AWS_IMPORTS)));

        // inject cognito sync method calls
        newBlock.add(
            CodeBlockUtils.injectAfter(
                "setContentView(R.layout.activity_sample);",
                viewClass,
                getCognitoSyncCodeDirections()));

        return
            new CodeChange(
                "View Class",
                new StubCode(viewClass),
                newBlock);
    }

    /**
     * Each line is indented by passing its nesting depth with a four-space unit: 2 for statements,
     * 3 for the callback's members, and 4 for constructor arguments and the handler body.
     */
    private static String getCognitoSyncCodeDirections() {
        StringBuilder code = new StringBuilder();

        String blockIndent = "    ";

        code.append(CodeBlockUtils.indentString(2, blockIndent, "CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "this,\n"));
        // This is placeholder text the user must replace with their own pool id.
        code.append(CodeBlockUtils.indentString(4, blockIndent, "\"Insert your Identity Pool ID here\",\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "Regions.US_EAST_1\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, ");\n\n"));

        code.append(CodeBlockUtils.indentString(2, blockIndent, "CognitoSyncManager syncClient = new CognitoSyncManager(\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "this,\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "Regions.US_EAST_1,\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "credentialsProvider);\n\n"));

        code.append(CodeBlockUtils.indentString(2, blockIndent, "Dataset dataset = syncClient.openOrCreateDataset(\"myDataset\");\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "dataset.put(\"myKey\", \"myValue\");\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "dataset.synchronize(new DefaultSyncCallback() {\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "@Override\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "public void onSuccess(Dataset dataset, List newRecords) {\n"));
        code.append(CodeBlockUtils.indentString(4, blockIndent, "//Your handler code here\n"));
        code.append(CodeBlockUtils.indentString(3, blockIndent, "}\n"));
        code.append(CodeBlockUtils.indentString(2, blockIndent, "});\n"));

        return code.toString();
    }
}
