/*
 * Label that shows the Gravatar image for an email address, starting from a cached image or a
 * placeholder. A static cache, keyed by email, size and disabled flag, is shared by all labels. A
 * fixed pool of ten threads fetches any missing image, stores it in the cache, then sets it on the
 * label on the event thread. Disabled images are drawn at 40% opacity and cached apart from
 * enabled ones. Labels created before a fetch finishes each start their own fetch.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Label showing the Gravatar image for an email address, fetched in the background and cached
 */
public class GravatarImageLabel extends JLabel
{
    /**
     * Equality compares all three fields with a case-sensitive email, so "A@x" and "a@x" are
     * separate entries even though both fetch the same hash.
     */
    private static class GravatarCacheKey
    {
        public final String email;
        public final int size;
        public final boolean disabled;

        public GravatarCacheKey(String email, int size, boolean disabled)
        {
            this.email = email;
            this.size = size;
            this.disabled = disabled;
        }

        @Override public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            GravatarCacheKey that = (GravatarCacheKey) o;

            if(disabled != that.disabled) return false;
            if(size != that.size) return false;
            if(!email.equals(that.email)) return false;

            return true;
        }

        @Override public int hashCode()
        {
            int result = email.hashCode();
            result = 31 * result + size;
            result = 31 * result + (disabled ? 1 : 0);
            return result;
        }
    }

    private static final BufferedImage IMG_USER =  Resources.createImage("resources/images/image.user.inactive.png");
    /**
     * A concurrent map because worker threads write entries while the event thread reads them.
     */
    private static final Map<GravatarCacheKey, BufferedImage> IMAGE_CACHE = new ConcurrentHashMap<>();
    private static final ThreadFactory IMAGE_FETCH_THREAD_FACTORY = new ThreadFactory()
    {
        private int _count = 0;

        @Override
        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, "Crashlytics Gravatar Fetcher " + ++_count);
        }
    };

    /**
     * At most ten fetches run at once; further requests wait in the pool's queue.
     */
    private static final Executor IMAGE_FETCH_EXECUTOR = Executors.newFixedThreadPool(10, IMAGE_FETCH_THREAD_FACTORY);

    private static final String GRAVATAR_URL = "http://www.gravatar.com/avatar/";
    /**
     * d=404 makes the service answer 404 instead of a default image when none exists, which
     * ImageIO reports as IIOException; s= requests the pixel size.
     */
    private static final String PARAMS = "?d=404&s=";

    public GravatarImageLabel(String email, int size)
    {
        this(email, size, false);
    }

    public GravatarImageLabel(String email, int size, boolean disabled)
    {
        // The icon comes from a static helper because it must be ready before super runs.
        super(getInitialIconFor(email, size, disabled), SwingConstants.CENTER);
        if(!IMAGE_CACHE.containsKey(new GravatarCacheKey(email, size, disabled)))
        {
            getImageFromGravatar(email, size, disabled);
        }
    }

    private static ImageIcon getInitialIconFor(String email, int size, boolean disabled)
    {
        BufferedImage img = IMAGE_CACHE.get(new GravatarCacheKey(email, size, disabled));
        return img != null ? new ImageIcon(img) : new ImageIcon(IMG_USER);
    }

    private void getImageFromGravatar(final String email, final int size, final boolean disabled)
    {
        IMAGE_FETCH_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The service identifies an address by the MD5 hex of the trimmed, lowercased
                    // email.
                    final String md5 = DigestUtils.md5Hex(email.trim().toLowerCase());
                    URL url = new URL(GRAVATAR_URL + md5 + PARAMS + size);
                    BufferedImage image = ImageIO.read(url);
                    if(disabled)
                    {
                        // Copies the image onto an ARGB canvas at 0.4 alpha so the disabled
                        // variant looks faded.
                        BufferedImage transparent = new BufferedImage(image.getWidth(),
                                image.getHeight(), BufferedImage.TYPE_INT_ARGB) ;
                        Graphics2D g2d =(Graphics2D) transparent.getGraphics();
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                        g2d.drawImage(image, 0, 0, null);
                        image = transparent;
                    }
                    if(image != null)
                    {
                        // Cached under the untrimmed email as given, matching the key the
                        // constructor checks.
                        IMAGE_CACHE.put(new GravatarCacheKey(email, size, disabled), image);
                        final ImageIcon icon = new ImageIcon(image);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override public void run()
                            {
                                // The icon is set through invokeLater because Swing components
                                // must only change on the event thread.
                                GravatarImageLabel.this.setIcon(icon);
                            }
                        });
                    }
                }
                catch(IIOException e)
                {
                    // no op - expected behavior for anyone who doesn't have a gravatar registered
                }
                catch(Exception e)
                {
                    // Any other failure is logged with the email, and the label keeps its
                    // placeholder.
                    DeveloperTools.logE("Could not get Gravatar for email: " + email, e);
                }
            }
        });
    }
}
