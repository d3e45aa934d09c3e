package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;

/**
 * A Maven repository that kits and the Gradle plugin are fetched from. Equality is the URL and the
 * Gradle form.
 */
public class Repository
{
    /**
     * How the repository is written into build.gradle: a maven block with a URL, the jcenter()
     * shortcut, or a maven block whose URL and credentials come from gradle.properties.
     */
    public enum Type
    {
        MAVEN,
        JCENTER,
        PROPERTIES
    }

    /** gradle.properties names the credentials of an authenticated repository are kept under. */
    public static final String URL_PROPERTY = "AUTHENTICATED_MAVEN_URL";
    public static final String USERNAME_PROPERTY = "AUTHENTICATED_MAVEN_USERNAME";
    public static final String PASSWORD_PROPERTY = "AUTHENTICATED_MAVEN_PASSWORD";

    private final Type _type;
    private final String _url;
    private final Optional<String> _username;
    private final Optional<String> _password;

    public static Repository createPublicRepository(String url)
    {
        return new Repository(Type.MAVEN, url, Optional.<String>absent(), Optional.<String>absent());
    }

    public Repository(Type type, String url, Optional<String> username, Optional<String> password)
    {
        _type = type;
        _url = url;
        _username = username;
        _password = password;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getUsername()
    {
        return _username.orNull();
    }

    public String getPassword()
    {
        return _password.orNull();
    }

    public boolean isAuthenticated()
    {
        return _username.isPresent();
    }

    /**
     * The text that identifies this repository in build.gradle; a file holding it already declares
     * the repository.
     */
    public String getGradleMarker()
    {
        switch (_type)
        {
            case JCENTER:
                return "jcenter()";
            case PROPERTIES:
                return URL_PROPERTY;
            default:
                return _url;
        }
    }

    /**
     * The repository's declaration inside a repositories block, each line indented by indent.
     */
    public String getGradleDeclaration(String indent, String newLine)
    {
        switch (_type)
        {
            case JCENTER:
                return indent + "jcenter()";
            case PROPERTIES:
                return indent + "maven {" + newLine
                    + indent + "    url " + URL_PROPERTY + newLine
                    + indent + "    credentials {" + newLine
                    + indent + "        username " + USERNAME_PROPERTY + newLine
                    + indent + "        password " + PASSWORD_PROPERTY + newLine
                    + indent + "    }" + newLine
                    + indent + "}";
            default:
                return indent + "maven { url '" + _url + "' }";
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Repository))
        {
            return false;
        }
        Repository that = (Repository)o;
        return _type == that._type && _url.equals(that._url);
    }

    @Override
    public int hashCode()
    {
        return 31 * _type.hashCode() + _url.hashCode();
    }

    @Override
    public String toString()
    {
        return "Repository{" + _type + " " + _url + "}";
    }
}
