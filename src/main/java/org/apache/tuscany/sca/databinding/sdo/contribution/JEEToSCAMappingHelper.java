/*
 * The register and deregister methods fill four maps, and getDeployableCompositeClassLoader
 * resolves a loader against them only at call time. The three registrations may therefore come in
 * any order. A JEE loader resolves only after registerJEEClassLoader, registerJEEEarFileName and
 * registerSCAClassLoader have all run with matching ear and composite names. A weak set of the
 * registered SCA loaders lets a loader that is already an SCA loader resolve to itself. Example: L
 * registered for "app.ear", "app.ear" tied to "C", and "C" tied to S makes the lookup return S for
 * L, S for S, and null for any unregistered loader.
 */
package org.apache.tuscany.sca.databinding.sdo.contribution;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide singleton that maps a JEE class loader to an SCA class loader through a chain of
 * lookups: JEE loader to ear file name, ear file name to deployable composite name, and composite
 * name to SCA loader. Writers and the lookup are synchronized on the instance.
 */
@AlreadyInstrumented
public class JEEToSCAMappingHelper
{
    static final long serialVersionUID = -7577322286345274479L;

    // Registered before the singleton is created so the constructor can trace
    private static final TraceComponent tc = Tr.register(JEEToSCAMappingHelper.class, null, null);

    /**
     * The class name is both the java.util.logging logger name and the source class passed to its
     * entering, exiting and logp calls.
     */
    private static final String className = JEEToSCAMappingHelper.class.getName();

    private static final Logger logger = Logger.getLogger(className);

    /**
     * Used as a set of SCA loaders: only a key's presence matters and each value is an empty
     * array. Weak keys let a loader drop out once it is no longer reachable elsewhere, unlike the
     * three strong maps below.
     */
    private Map<ClassLoader, byte[]> deployableCompositeClassLoaders;

    /**
     * One SCA loader per composite name; registering the same name again replaces the loader.
     */
    private Map<String, ClassLoader> deployableCompositeName2scaClassLoader;

    /**
     * Keyed by ear file name, so each ear leads to exactly one composite name and a later
     * registration for the same ear wins. No method here removes entries from it.
     */
    private Map<String, String> earFileName2deployableCompositeName;

    /**
     * Holds strong references to JEE loaders until deregisterJEEClassLoader removes them.
     */
    private Map<ClassLoader, String> jeeClassLoader2earFileName;

    private static JEEToSCAMappingHelper instance;

    static
    {
        // The singleton is built eagerly during class initialization, so getInstance needs no lock
        // and always returns this same object.
        instance = new JEEToSCAMappingHelper();
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "<clinit>");
        }
    }

    private JEEToSCAMappingHelper()
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "<init>", new Object[] {});
        }
        this.deployableCompositeClassLoaders = new WeakHashMap<ClassLoader, byte[]>();
        this.deployableCompositeName2scaClassLoader = new HashMap<String, ClassLoader>();
        this.earFileName2deployableCompositeName = new HashMap<String, String>();
        this.jeeClassLoader2earFileName = new HashMap<ClassLoader, String>();
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "<init>", this);
        }
    }

    public static JEEToSCAMappingHelper getInstance()
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "getInstance", new Object[] {});
        }
        JEEToSCAMappingHelper returnObj = instance;
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "getInstance", returnObj);
        }
        return returnObj;
    }

    /**
     * Records the loader under the composite name and in the set of known SCA loaders. If a name
     * is registered twice, the first loader stays in the set even though the name now points to
     * the second.
     */
    public synchronized void registerSCAClassLoader(String deployableCompositeName, ClassLoader scaClassLoaderObj)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "registerSCAClassLoader", new Object[] { deployableCompositeName, scaClassLoaderObj });
        }
        this.deployableCompositeName2scaClassLoader.put(deployableCompositeName, scaClassLoaderObj);
        // A non-null value is required, because the lookup treats a null get() result as "not an
        // SCA loader".
        this.deployableCompositeClassLoaders.put(scaClassLoaderObj, new byte[0]);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "registerSCAClassLoader");
        }
    }

    public synchronized void registerJEEEarFileName(String deployableCompositeName, String earFileName)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "registerJEEEarFileName", new Object[] { deployableCompositeName, earFileName });
        }
        // The parameters are stored in reverse order: the ear name is the key and the composite
        // name the value.
        this.earFileName2deployableCompositeName.put(earFileName, deployableCompositeName);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "registerJEEEarFileName");
        }
    }

    public synchronized void deregisterSCAClassLoader(String deployableCompositeName, ClassLoader scaClassLoaderObj)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "deregisterSCAClassLoader", new Object[] { deployableCompositeName, scaClassLoaderObj });
        }
        // The set entry is located through the loader currently mapped to the name. This must
        // happen before the name mapping is removed on the next line, or that loader could no
        // longer be found.
        this.deployableCompositeClassLoaders.remove(this.deployableCompositeName2scaClassLoader.get(deployableCompositeName));
        this.deployableCompositeName2scaClassLoader.remove(deployableCompositeName);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "deregisterSCAClassLoader");
        }
    }

    public synchronized void registerJEEClassLoader(String earFileName, ClassLoader jeeClassLoaderObj)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "registerJEEClassLoader", new Object[] { earFileName, jeeClassLoaderObj });
        }
        // A second registration of the same loader replaces its ear name.
        this.jeeClassLoader2earFileName.put(jeeClassLoaderObj, earFileName);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "registerJEEClassLoader");
        }
    }

    public synchronized void deregisterJEEClassLoader(String earFileName, ClassLoader jeeClassLoaderObj)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "deregisterJEEClassLoader", new Object[] { earFileName, jeeClassLoaderObj });
        }
        // Only the loader is used as the key; the ear name argument plays no part in the removal.
        this.jeeClassLoader2earFileName.remove(jeeClassLoaderObj);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.exit(tc, "deregisterJEEClassLoader");
        }
    }

    /**
     * The checks run in a fixed order. A loader already known as an SCA loader is returned as is.
     * Otherwise the loader is mapped to its ear name, then to a composite name, then to an SCA
     * loader. A missing ear or composite link gives null, while a missing SCA loader throws.
     */
    public synchronized ClassLoader getDeployableCompositeClassLoader(ClassLoader classLoader)
    {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
        {
            Tr.entry(tc, "getDeployableCompositeClassLoader", new Object[] { classLoader });
        }
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getDeployableCompositeClassLoader", new Object[] { classLoader });
        }

        ClassLoader returnClassLoader = null;
        // If the classloader is already an SCA classloader, just return the input classloader
        if (this.deployableCompositeClassLoaders.get(classLoader) != null)
        {
            returnClassLoader = classLoader;
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, "getDeployableCompositeClassLoader", returnClassLoader);
            }
            if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
            {
                Tr.exit(tc, "getDeployableCompositeClassLoader", returnClassLoader);
            }
            return returnClassLoader;
        }
        String earFileName = this.jeeClassLoader2earFileName.get(classLoader);
        if (earFileName != null)
        {
            String deployableCompositeName = this.earFileName2deployableCompositeName.get(earFileName);
            if (deployableCompositeName != null)
            {
                // Find the corresponding SCA class loader
                returnClassLoader = this.deployableCompositeName2scaClassLoader.get(deployableCompositeName);
                // Reached only when both earlier links exist, so a null here means the composite
                // was named for an ear but its SCA loader is not, or is no longer, registered.
                if (returnClassLoader != null)
                {
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.exiting(className, "getDeployableCompositeClassLoader", returnClassLoader);
                    }
                    if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
                    {
                        Tr.exit(tc, "getDeployableCompositeClassLoader", returnClassLoader);
                    }
                    return returnClassLoader;
                } else
                {
                    // Unlike the two null-returning branches, this inconsistent state is reported
                    // to the caller as an IllegalStateException.
                    IllegalStateException exObj = new IllegalStateException("Couldn't find classloader for deployable composite  : "
                                                                            + deployableCompositeName);
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.exiting(className, "getDeployableCompositeClassLoader", returnClassLoader);
                    }
                    throw exObj;
                }
            } else
            {
                // The ear is known but no composite has been registered for it, so the caller gets
                // null rather than an exception.
                if (logger.isLoggable(Level.FINER))
                {
                    logger.logp(Level.FINER,
                                className,
                                "getDeployableCompositeClassLoader",
                                "The deployableCompositeName is null");
                    logger.exiting(className, "getDeployableCompositeClassLoader", deployableCompositeName);
                }
                if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
                {
                    Tr.exit(tc, "getDeployableCompositeClassLoader", null);
                }
                return null;
            }
        } else
        {
            // The loader was never registered through registerJEEClassLoader, or was deregistered,
            // so there is nothing to map and null is returned.
            if (logger.isLoggable(Level.FINER))
            {
                logger.logp(Level.FINER,
                            className,
                            "getDeployableCompositeClassLoader",
                            "The earFileName is null");
                logger.exiting(className, "getDeployableCompositeClassLoader", earFileName);
            }
            if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled())
            {
                Tr.exit(tc, "getDeployableCompositeClassLoader", null);
            }
            return null;
        }
    }
}
