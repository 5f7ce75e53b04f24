// Host stand-in: the base of the host's message classes. NLS fills their static fields.
package com.ibm.collaboration.realtime.ui;

import org.eclipse.osgi.util.NLS;

public abstract class RtcMessages extends NLS {
}
