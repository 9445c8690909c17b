package com.ralnevio.facesdk.model.results.matchfaces;

/**
 * The answer of a match faces request.
 */
public class MatchFacesResponse {
}
