/*
 * Describes one installable library: its Maven coordinates and repository, an optional version,
 * display text and images, how it is initialized, its packaging, key names and flags. Static
 * factories fill in defaults for legacy, third-party and standard kits, and cloneWithDetails
 * copies a kit while taking coordinates, version, name, description and a dashboard link from
 * service data. From these values it renders Gradle dependency lines, which require a version.
 * Equality and hashing use group and artifact only, so kits with different ids but the same
 * coordinates count as one in sets and maps.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Optional;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.semver.Version;

public class Kit
{
    /**
     * Shared instance; compare keeps no state, so one object serves all callers.
     */
    public static final VersionComparator COMPARATOR = new VersionComparator();

    /**
     * True only when the flag is YES; legacy kits are always NO.
     */
    public boolean needsFabricBase()
	{
		return NeedsFabricBase.YES.equals(_needsFabricBase);
	}

    public static enum Packaging
    {
        JAR,
        AAR;
    }

    public static enum NeedsFabricBase
    {
        YES,
        NO;
    }

    public static enum HasProguardConfig
    {
        YES,
        NO;
    }

    public static enum HasAutomaticAccountProvisioning
    {
        YES,
        NO;
    }

    /**
     * _id is the backend identifier. Every factory builds the service id as group.artifact, but
     * cloneWithDetails can replace the coordinates while keeping the old service id.
     */
    private final String _id;
	private final String _kitServiceId;
	private final String _groupId;
	private final String _artifactId;
    private final Optional<String> _version;
    private final Repository _repository;
	private final String _prettyName;
    private final Optional<KitInitialization> _kitInitialization;
    private final Optional<FabricKitInitialization> _fabricKitInitialization;
	private final Packaging _packaging;
	private final HasProguardConfig _hasProguardConfiguration;
	private final Optional<String> _termsKey;
	private final Optional<String> _imagePath;
	private final Optional<String> _fullImagePath;
	private final String _description;
	private final List<KeyName> _keyNames;
	private final HasAutomaticAccountProvisioning _hasAutomaticAccountProvisioning;
	private final Optional<URL> _keyProvisioningDashboardUrl;
	private final NeedsFabricBase _needsFabricBase;

	/**
	 * The only field changed after construction, through registerAsKitGroup.
	 */
	private Optional<KitGroup> _kitGroup;
	private Set<BuildProperty> _buildProperties;
	private Optional<DocumentationDescriptor> _documentationDescriptor;

    /**
     * Legacy kits get the given name as their id, a fixed version and the legacy repository. They
     * carry a FabricKitInitialization and no KitInitialization, with JAR packaging, every flag set
     * to NO, an empty description, no key names and no build properties.
     */
    public static Kit createLegacyKit(String name,
                                      String groupId,
                                      String artifactId,
                                      String version,
                                      FabricKitInitialization fabricKitInitialization,
                                      String displayName,
                                      Optional<String> imageResourceLocation)
    {
        return new Kit(
            name,
            groupId + '.' + artifactId,
            groupId,
            artifactId,
            Optional.of(version),
            OnboardingConstants.LEGACY_CRASHLYTICS_REPOSITORY,
            displayName,
            Optional.of(fabricKitInitialization),
            Optional.<KitInitialization>absent(),
            Optional.<String>absent(),
            imageResourceLocation,
            Optional.<String>absent(),
            "",
            Packaging.JAR,
            HasProguardConfig.NO,
            HasAutomaticAccountProvisioning.NO,
            NeedsFabricBase.NO,
            Collections.<KeyName>emptyList(),
            Optional.<KitGroup>absent(),
            BuildProperty.none(),
            Optional.<DocumentationDescriptor>absent(),
			Optional.<URL>absent()
        );
    }

    /**
     * Third-party kits use group.artifact as both ids and start with no version.
     * getGradleDependencyString therefore throws IllegalStateException until a versioned copy is
     * made, for example by cloneWithDetails.
     */
    public static Kit createThirdPartyKit(String groupId,
                                          String artifactId,
                                          Repository repository,
                                          String prettyName,
                                          Optional<KitInitialization> kitInitialization,
                                          Optional<String> termsKey,
                                          Optional<String> smallImagePath,
                                          Optional<String> largeImagePath,
                                          Packaging packaging,
										  HasProguardConfig hasProguardConfiguration,
                                          HasAutomaticAccountProvisioning hasAutomaticAccountProvisioning,
                                          NeedsFabricBase needsFabricBase,
                                          List<KeyName> keyNames)
    {
        return new Kit(
            groupId + '.' + artifactId,
            groupId + '.' + artifactId,
            groupId,
            artifactId,
            Optional.<String>absent(),
            repository,
            prettyName,
            Optional.<FabricKitInitialization>absent(),
            kitInitialization,
            termsKey,
            smallImagePath,
            largeImagePath,
            "",
            packaging,
			hasProguardConfiguration,
            hasAutomaticAccountProvisioning,
            needsFabricBase,
            keyNames,
            Optional.<KitGroup>absent(),
            BuildProperty.none(),
            Optional.<DocumentationDescriptor>absent(),
			Optional.<URL>absent()
        );
    }

	/**
	 * Each field comes from kit, with these exceptions. Version, name and description come from
	 * kitDetail, and so does the dashboard URL when it is not null. Group, artifact and repository
	 * come from kitDetail.mavenArtifact when it is not null. Optional.of throws
	 * NullPointerException if latestReleaseIdentifier is null. The key name list and build
	 * property set are shared by reference, and the kit group is copied as it stands now, so a
	 * later registerAsKitGroup on either kit does not reach the other.
	 */
	public static Kit cloneWithDetails(Kit kit, KitDetail kitDetail)
	{
		return new Kit(
            kit._id,
            kit._kitServiceId,
            kitDetail.mavenArtifact == null ? kit._groupId : kitDetail.mavenArtifact.groupId,
            kitDetail.mavenArtifact == null ? kit._artifactId : kitDetail.mavenArtifact.artifactId,
			Optional.of(kitDetail.latestReleaseIdentifier),
            kitDetail.mavenArtifact == null ? kit._repository : Repository.createPublicRepository(kitDetail.mavenArtifact.repository),
			kitDetail.name,
            kit._fabricKitInitialization,
            kit._kitInitialization,
			kit._termsKey,
			kit._imagePath,
			kit._fullImagePath,
			kitDetail.description,
            kit._packaging,
            kit._hasProguardConfiguration,
            kit._hasAutomaticAccountProvisioning,
            kit._needsFabricBase,
			kit._keyNames,
			kit._kitGroup,
            kit._buildProperties,
            kit._documentationDescriptor,
			Optional.fromNullable(kitDetail.keyProvisioningDashboardUrl)
        );
	}

	/**
	 * Standard kits always use the Fabric repository and have no version, with the service id
	 * built as group.artifact.
	 */
	public static Kit createStandardKit(String id,
                                        String groupId,
										String artifactId,
										String prettyName,
                                        Optional<FabricKitInitialization> fabricKitInitialization,
                                        Optional<KitInitialization> kitInitialization,
										Optional<String> termsKey,
										Optional<String> smallImagePath,
										Optional<String> largeImagePath,
										String description,
										Packaging packaging,
										HasProguardConfig hasProguardConfiguration,
										HasAutomaticAccountProvisioning hasAutomaticAccountProvisioning,
										NeedsFabricBase needsFabricBase,
										List<KeyName> keyNames,
										Optional<KitGroup> kitGroup,
										Set<BuildProperty> buildProperties,
										Optional<DocumentationDescriptor> documentationDescriptor,
										Optional<URL> keyProvisioningDashboardUrl)
	{
		return new Kit(
			id,
            groupId + '.' + artifactId,
			groupId,
			artifactId,
			Optional.<String>absent(),
            OnboardingConstants.FABRIC_REPOSITORY,
			prettyName,
            fabricKitInitialization,
            kitInitialization,
			termsKey,
			smallImagePath,
			largeImagePath,
			description,
            packaging,
			hasProguardConfiguration,
			hasAutomaticAccountProvisioning,
			needsFabricBase,
			keyNames,
			kitGroup,
			buildProperties,
			documentationDescriptor,
			keyProvisioningDashboardUrl
        );
	}

	/**
	 * Stores every argument as given, with no null checks or copies; smallImagePath and
	 * largeImagePath become the image path and the full image path.
	 */
	public Kit(String id,
               String kitServiceId,
               String groupId,
               String artifactId,
               Optional<String> version,
               Repository repository,
               String prettyName,
               Optional<FabricKitInitialization> fabricKitInitialization,
               Optional<KitInitialization> kitInitialization,
               Optional<String> termsKey,
               Optional<String> smallImagePath,
               Optional<String> largeImagePath,
               String description,
               Packaging packaging,
			   HasProguardConfig hasProguardConfiguration,
               HasAutomaticAccountProvisioning hasAutomaticAccountProvisioning,
               NeedsFabricBase needsFabricBase,
               List<KeyName> keyNames,
               Optional<KitGroup> kitGroup,
               Set<BuildProperty> buildProperties,
			   Optional<DocumentationDescriptor> documentationDescriptor,
               Optional<URL> keyProvisioningDashboardUrl)
	{
		_id = id;
		_kitServiceId = kitServiceId;
		_groupId = groupId;
		_artifactId = artifactId;
        _version = version;
        _repository = repository;
		_prettyName = prettyName;
        _fabricKitInitialization = fabricKitInitialization;
        _kitInitialization = kitInitialization;
        _termsKey = termsKey;
		_imagePath = smallImagePath;
		_fullImagePath = largeImagePath;
		_description = description;
        _packaging = packaging;
		_hasProguardConfiguration = hasProguardConfiguration;
        _hasAutomaticAccountProvisioning = hasAutomaticAccountProvisioning;
        _needsFabricBase = needsFabricBase;
        _keyNames = keyNames;
		_kitGroup = kitGroup;
		_buildProperties = buildProperties;
		_documentationDescriptor = documentationDescriptor;
		_keyProvisioningDashboardUrl = keyProvisioningDashboardUrl;
	}

	public String getBackendIdentifier()
	{
		return _id;
	}

	public String getKitServiceId()
	{
		return _kitServiceId;
	}

	/**
	 * Joins group and artifact with a dot, so com.example and kit give com.example.kit. Unlike
	 * getKitServiceId, this follows coordinates replaced by cloneWithDetails.
	 */
	public String getPackageName()
	{
		return _groupId + "." + _artifactId;
	}

	public String getGroupId()
	{
		return _groupId;
	}

	public String getArtifactId()
	{
		return _artifactId;
	}

	public Optional<String> getVersion()
	{
		return _version;
	}

    public Repository getRepository()
    {
        return _repository;
    }

	public String getPrettyName()
	{
		return _prettyName;
	}

    public Optional<FabricKitInitialization> getFabricKitInitialization()
    {
        return _fabricKitInitialization;
    }

    public Optional<KitInitialization> getKitInitialization()
    {
        return _kitInitialization;
    }

    /**
     * Returns an empty string when no terms key was given.
     */
    public String getTermsKey()
    {
        return _termsKey.or("");
    }

    public Optional<String> getImagePath()
	{
		return _imagePath;
	}

	public Optional<String> getFullImagePath()
	{
		return _fullImagePath;
	}

	public String getDescription()
	{
		return _description;
	}

    public boolean isUsingAutomaticAccountProvisioning()
    {
        return HasAutomaticAccountProvisioning.YES.equals(_hasAutomaticAccountProvisioning);
    }

	public Optional<KitGroup> getKitGroup()
	{
		return _kitGroup;
	}

	/**
	 * Replaces any earlier group; equality and hashing ignore the group.
	 */
	public void registerAsKitGroup(KitGroup group)
	{
		_kitGroup = Optional.of(group);
	}

	public Set<BuildProperty> getBuildProperties()
	{
		return _buildProperties;
	}

	public Optional<DocumentationDescriptor> getDocumentationDescriptor()
	{
		return _documentationDescriptor;
	}

    public boolean isAar()
    {
        return Packaging.AAR.equals(_packaging);
    }

    public List<KeyName> getAccountKeyNames()
    {
        return _keyNames;
    }

	/**
	 * Example: group com.example, artifact kit and version 1.0 packaged as a JAR give compile
	 * 'com.example:kit:1.0'. As an AAR they give compile('com.example:kit:1.0@aar') { followed by
	 * a line indented by GradleUtils.getTabs(1) holding transitive = true; and then a closing
	 * brace, with the lines joined by newLine. Throws IllegalStateException when no version is
	 * set.
	 */
	public String getGradleDependencyString(String newLine)
	{
		String bareDependency = getBareGradleDependencyString();
		return wrap(bareDependency, newLine, isAar());
	}

	public Optional<URL> getKeyProvisioningDashboardUrl()
	{
		return _keyProvisioningDashboardUrl;
	}

	/**
	 * Where to read more about the kit: the link of its documentation, if it has any.
	 */
	public Optional<String> getLearnMoreUrl()
	{
		// Reads the descriptor's link field; the result is absent whenever no descriptor was
		// given, as in every legacy and third-party kit.
		return _documentationDescriptor.isPresent()
			? Optional.of(_documentationDescriptor.get().link)
			: Optional.<String>absent();
	}

	/**
	 * Optional features offered while onboarding the kit. None of the catalogue's kits offers any;
	 * their features come as tutorials from the kit feature service instead.
	 */
	public List<Feature> getFeatures()
	{
		// Collections.emptyList is immutable, so callers cannot add features to the result.
		return Collections.emptyList();
	}

	/**
	 * Only AAR dependencies get the block form that sets transitive = true; JAR dependencies stay
	 * on a single line.
	 */
	private static String wrap(String bareGradleDependency, String newLine, boolean isAar)
	{
		if(isAar == false)
		{
			return "compile '" + bareGradleDependency + "'";
		}
		else
		{
			return "compile('" + bareGradleDependency + "') {" + newLine +
				GradleUtils.getTabs(1) + "transitive = true;" + newLine +
				"}";
		}
	}

	/**
	 * The version is required here; getUnversionedBareGradleDependencyString gives group:artifact
	 * without it.
	 */
	private String getBareGradleDependencyString()
	{
		if(_version.isPresent() == false)
		{
			throw new IllegalStateException("Kit did not have a version: " + _prettyName);
		}

		return getUnversionedBareGradleDependencyString() + ":" + _version.get() + (isAar() ? "@aar" : "");
	}

	public String getUnversionedBareGradleDependencyString()
	{
		return _groupId + ":" + _artifactId;
	}

	/**
	 * Applies the same test as equals, but typed and without the null and type checks, so a null
	 * other throws NullPointerException.
	 */
	public boolean isSameArtifact(Kit other)
	{
		return getArtifactId().equals(other.getArtifactId()) && getGroupId().equals(other.getGroupId());
	}

	public boolean isProguardConfigurationPresent()
	{
		return HasProguardConfig.YES.equals(_hasProguardConfiguration);
	}

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        // instanceof, unlike the getClass check in BuildProperty, lets a subclass instance compare
        // equal to a Kit with the same coordinates.
        if(o == null || !(o instanceof Kit))
        {
            return false;
        }

        Kit kit = (Kit)o;

        return _artifactId.equals(kit._artifactId) &&
            _groupId.equals(kit._groupId);

    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: 31 times the group's hash plus the artifact's hash, ignoring id
        // and version.
        int result = _groupId.hashCode();
        result = 31 * result + _artifactId.hashCode();
        return result;
    }

	@Override
	public String toString()
	{
		// Only the id is printed, so two kits that print alike may still differ in coordinates.
		return "Kit{" +
			"_id='" + _id + '\'' +
			'}';
	}

	/**
	 * True when at least one key name was given.
	 */
	public boolean hasAccountKeys()
	{
		return !getAccountKeyNames().isEmpty();
	}

	/**
	 * Compares semantic versions through org.semver, so 1.10.0 sorts after 1.9.0, where plain
	 * string order would put it first.
	 */
	public static class VersionComparator implements Comparator<String>
	{
	    public int compare(String v1, String v2)
	    {
	        Version version1 = Version.parse(v1);
	        Version version2 = Version.parse(v2);

	        return version1.compareTo(version2);
	    }
	}
}
