/*
 * Value object that names a static call by its class, its method and the enclosing method it
 * belongs in. It is used as a map key so that the same call is found again. className is derived
 * by dropping the package.
 */
package com.crashlytics.tools.android.onboard.dsl;

/**
 * A static call, Class.method(...), made inside a given method of the class being changed, such
 * as Fabric.with(...) inside onCreate. Equal invocations name the same call.
 */
public class NestedMethodInvocation
{
    public final String fullyQualifiedClass;
    public final String className;
    public final String methodName;
    public final String parentMethod;

    public NestedMethodInvocation(String fullyQualifiedClass, String methodName, String parentMethod)
    {
        this.fullyQualifiedClass = fullyQualifiedClass;
        // "io.fabric.sdk.android.Fabric" gives "Fabric"; a name without a dot gives lastIndexOf
        // -1, so the whole string is kept.
        this.className = fullyQualifiedClass.substring(fullyQualifiedClass.lastIndexOf('.') + 1);
        this.methodName = methodName;
        this.parentMethod = parentMethod;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof NestedMethodInvocation))
        {
            return false;
        }
        NestedMethodInvocation that = (NestedMethodInvocation)o;
        // className is left out because it is derived from fullyQualifiedClass. The same call in
        // two parent methods counts as two invocations.
        return fullyQualifiedClass.equals(that.fullyQualifiedClass) && methodName.equals(that.methodName)
            && parentMethod.equals(that.parentMethod);
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal invocations hash alike.
        return (fullyQualifiedClass.hashCode() * 31 + methodName.hashCode()) * 31 + parentMethod.hashCode();
    }

    @Override
    public String toString()
    {
        // E.g. "onCreate: Fabric.with(...)".
        return parentMethod + ": " + className + "." + methodName + "(...)";
    }
}
