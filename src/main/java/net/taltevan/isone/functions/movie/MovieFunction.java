/*
 * Declares an empty class in the movie functions package, with no members.
 */
package net.taltevan.isone.functions.movie;

public class MovieFunction {
}
