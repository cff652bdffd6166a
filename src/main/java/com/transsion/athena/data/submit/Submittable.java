package com.transsion.athena.data.submit;

/**
 * Marker interface for submitters
 */
public interface Submittable {
}
