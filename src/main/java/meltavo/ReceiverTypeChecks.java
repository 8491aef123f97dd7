/*
 * Tells the two session kinds apart by their implementing class. Each check returns false for null
 * and for any other class.
 */
package meltavo;

import castsession.CastSessionSource;

public abstract class ReceiverTypeChecks {

    public static boolean isCastSession(CastSessionSource source) {
        return source instanceof castsessionimpl.CastSession;
    }

    public static boolean isMirrorSession(CastSessionSource source) {
        return source instanceof castsessionimpl.MirrorSession;
    }

}
