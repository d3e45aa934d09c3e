/*
 * Groups kits under one switch label, each kit tagged and marked to onboard or not. It exposes the
 * tags, the kits and the onboardable kits as lazy views in the order given.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;

public class KitGroup
{
	public static class Descriptor
	{
		public enum OnboardDirective { ONBOARD, DO_NOT_ONBOARD };

		public final Kit kit;
		public final String tag;
		public final OnboardDirective onboardDirective;

		public Descriptor(Kit kit, String tag, OnboardDirective onboardDirective)
		{
			this.kit = kit;
			this.tag = tag;
			this.onboardDirective = onboardDirective;
		}
	}

	public final String switchText;

	private List<Descriptor> _descriptors;

	public KitGroup(String switchText, Descriptor... descriptors)
	{
		this.switchText = switchText;
		// Arrays.asList keeps the varargs array as backing storage, so the list has a fixed size.
		this._descriptors = Arrays.asList(descriptors);
	}

	public Iterable<String> tags()
	{
		// The view re-reads _descriptors on every iteration rather than copying the tags.
		return Iterables.transform(_descriptors, new Function<Descriptor, String>()
		{
			public String apply(Descriptor descriptor)
			{
				return descriptor.tag;
			}
		});
	}

	public Iterable<Kit> kits()
	{
		return Iterables.transform(_descriptors, new Function<Descriptor, Kit>()
		{
			public Kit apply(Descriptor descriptor)
			{
				return descriptor.kit;
			}
		});
	}

    /**
     * Filters then maps each time it is iterated. With descriptors A marked ONBOARD and B marked
     * DO_NOT_ONBOARD, kits() yields A then B, while this yields only A.
     */
    public Iterable<Kit> onboardableKits()
    {
        return Iterables.transform(Iterables.filter(_descriptors, new Predicate<Descriptor>()
            {
                @Override
                public boolean apply(Descriptor descriptor)
                {
                    return descriptor.onboardDirective == Descriptor.OnboardDirective.ONBOARD;
                }
            }), new Function<Descriptor, Kit>()
            {
                public Kit apply(Descriptor descriptor)
                {
                    return descriptor.kit;
                }
            });
    }
}
