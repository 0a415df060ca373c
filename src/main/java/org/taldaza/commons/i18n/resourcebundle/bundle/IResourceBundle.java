/*
 * Read view of a properties bundle: key, values, active state and load error.
 */
package org.taldaza.commons.i18n.resourcebundle.bundle;

import java.util.Properties;

public interface IResourceBundle {

    String key();

    boolean isActive();

    String getString(String key);

    Properties getProperties();

    Throwable getError();
}
