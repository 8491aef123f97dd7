/*
 * A pure interface with no state; any implementer must also supply d.
 */
package o5;

/**
 * Adds one long-returning accessor d to jcifs.internal.fscc.FileSystemInformation.
 */
public interface AllocInfo extends jcifs.internal.fscc.FileSystemInformation {
  long d();
}
