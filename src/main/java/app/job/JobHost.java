/*
 * Marker interface for objects that host jobs; it declares no methods.
 */
package app.job;

public interface JobHost {
}
